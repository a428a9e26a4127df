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
import com.renroza.salesdiary.util.MathHelper;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatplan.BeatPlanService;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.partnercreate.PartnerVerticalMapAdapter;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.utils.OEDate;
import org.json.JSONException;
import android.widget.Spinner;
import com.renroza.salesdiary.main.MainActivity;
import android.text.Editable;
import android.text.TextWatcher;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.retailer.ProgramTypeDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import android.util.Patterns;
import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import com.renroza.salesdiary.RetailerAudit.RetailAuditAddImageFragment;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import android.widget.CompoundButton;
import androidx.activity.OnBackPressedCallback;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.google.android.gms.maps.OnMapReadyCallback;
import android.graphics.Color;
import android.os.AsyncTask;
import com.renroza.salesdiary.base.support.OEDialog;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import in.renroza.base.utils.DrawerItem;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Fragment for the first stage of lead creation. The static fields carry form state between
 * instances and into the static createLead(), so they must be reset before a new lead starts and
 * after one is saved.
 */
/**
 * These static fields hold form state across screens and fragment instances. updateLead reads
 * them, then resets them so the next lead does not inherit them.
 */
/**
 * Lead creation fragment. Its static popup handles requests for entities that already exist, and
 * it reports picked locations through LocationPickerListener.
 */
/**
 * This fragment is stage one of lead creation. Which fields appear, which are mandatory and how
 * they are prefilled all come from the partner-type config applied in renderUI.
 */
/**
 * First stage of the lead form: entry fields, verified-source locking and mandatory/format
 * validation. It implements LocationPicker.LocationPickerListener so a picked location can fill
 * latVal and longVal.
 */
/**
 * First stage of creating or editing a lead. It collects the basic fields and optionally runs a
 * server duplicate check. It then opens the questionnaire or saves the lead directly.
 */
public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener {
    /**
     * Static, so it outlives any one fragment. Each successful submit path clears it so the next
     * lead starts empty.
     */
    /**
     * This list is static, so it is shared by every instance of this fragment. In the edit flow it
     * is read from the record only while it is empty.
     */
    /**
     * Static fields are shared by all instances of this fragment and keep their values while the
     * process lives. A new form starts with whatever the previous one left here unless they are
     * reset.
     */
    /**
     * Static, so the mappings are shared by every instance of this fragment. createMapping appends
     * to this list and the OK button replaces it.
     */
    static List<OEDataRow> verticalMappingList = new ArrayList<>();
    /**
     * Static fields are shared by every instance and outlive the fragment. They are reset where a
     * new choice starts: lead_type in onCreateView, and the verification fields on each partner
     * type pick.
     */
    static String lead_type = "";
    static String selectedEntity = "";
    static JSONObject gstDetails = new JSONObject();
    static JSONObject panDetails = new JSONObject();
    /**
     * These flags default to true. renderUI sets them false only when the config asks for OTP or
     * for GST or PAN verification.
     */
    /**
     * Start true and are set back to true on each partner type pick.
     */
    static boolean mobileOTPVerified = true;
    /**
     * These start as true, so GST and PAN do not block before any verification has run.
     */
    static boolean gstVerified = true;
    static boolean panVerified = true;
    /**
     * This flag is true only between a successful GST check filling the PAN and the next PAN or
     * GST change.
     */
    static boolean updatedViaGST = false;
    /**
     * Each holder is "update" when the config requires verification of that value, and "" when it
     * does not.
     */
    static String otpVerify = "";
    static String gstVerifyHolder = "";
    static String panVerifyHolder = "";
    /**
     * This starts as an empty row, so every hasField check fails and nothing is prefilled until a
     * record is assigned.
     */
    /**
     * Static and shared like the mapping list. createMapping and the popup read its "param_json"
     * field as a JSON object.
     */
    static OEDataRow existingRetailerRow = new OEDataRow();
    String config;
    // POTENTIAL
    EditText name, description, phone, mobile, email, ref, addressLine, state, zone, area, areaZone, pinCode, potential, creditLimit, creditDays;
    TextView title, potentialLabel, leadType, nameLabel, mobileLabel, phoneLabel, emailLabel, refLabel, addressLabel ,paymentLabel;
    Button mapVertical;
    TextView proofImageLabel,idProof2Label,idProof3Label,influencerImageLabel, influencerTypeHeading, beatHeading, classTypeLabel, priorityTypeLabel, programTypeLabel, gstLabel, panLabel, upiLabel, tanLabel, parentOutletLabel, gstImageText;
    EditText gst, pan, upi, tan;
    EditText idProofNumber, idProof2Number, idProof3Number;
    LinearLayout tanLayout,tanMandatoryLayout, influencerTypeLayout, leadTypeLayout, priorityTypeLayout, beatSelectLayout, classLayout, classMandatoryLayout, beatMandatoryLayout, creditDetailsLayout, territorySelectLayout, programMandatoryLayout, programTypeLayout, parentOutletMandatoryLayout, parentOutletLayout, idProofSelectionLayout,idProof2SelectionLayout,idProof3SelectionLayout, idProofMandatoryLayout, idProof2MandatoryLayout, idProof3MandatoryLayout, gstMandatoryLayout, gstLayout, panMandatoryLayout, panLayout, upiLayout, upiMandatoryLayout, priorityMandatoryLayout, potentialLayout, potentialMandatoryLayout,proofImageMandatoryLayout ,proof2ImageMandatoryLayout,proof3ImageMandatoryLayout, verticalMappingParentLayout, verticalMapsLayout, vmMandatoryLayout, leadImageMandatoryLayout, leadImageLayout, nameLayout, mobileLayout, phoneLayout, refLayout, emailLayout, addressLayout, nameMandatoryLayout, mobileMandatoryLayout, phoneMandatoryLayout, refMandatoryLayout, emailMandatoryLayout, addressMandatoryLayout, descriptionLayout, paymentModeLayout, paymentMandatoryLayout, addGstPhotoButton, addPanPhotoButton;
    // Vertical Maps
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
    /**
     * 0 means no location picked yet; the validation relies on this.
     */
    double latVal = 0, longVal = 0;
    boolean verifedSource = false;
    JSONArray configObj = null;
    Bundle bundle;
    String otpForVerification = "";
    TextView otpTextView;
    boolean editFlow = false, proceed = false;
    /**
     * These bitmaps are static, so picked images outlive any one fragment instance. renderUI
     * reapplies each non-null one over the stored image.
     */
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

    /**
     * Builds and shows the beat and vertical mapping popup for outletID. When source is
     * "lead_create" (any case), Submit saves an extend_outlet_vertical change request at once. Any
     * other source first asks the server for a duplicate check and acts on the returned code.
     * source and reason must be non-null because both are compared with equalsIgnoreCase. Any
     * exception while building the popup ends in a toast.
     */
    public static void raiseBeatMappingCRPopup(final Context mContext, final String partnername, final int outletID,
                                               String reason, String source, JSONArray mappingsJson){
        try {
            final AppScope scope = new AppScope(mContext);
            // A one-element array lets the listeners replace the list (see the reset after saving
            // links) while the captured reference stays final.
            final List<OEDataRow>[] verticalMap = new List [] {new ArrayList<OEDataRow>()};
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.mapping_request_popup, null);
            final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Stays 0 until a real beat is chosen. The spinner placeholder has id 0, so choosing
            // it again makes Submit reject the beat.
            final int[] beatPlanID = {0};

            ArrayList<OEDataRow> result = new ArrayList<OEDataRow>();

            ImageView cls = (ImageView) popupView.findViewById(R.id.closePopUp);
            TextView reas = (TextView) popupView.findViewById(R.id.reason);
            final String[] errorMsg = {""};
            Button rm = (Button) popupView.findViewById(R.id.submitRequest);
            Button rejectBtn = (Button) popupView.findViewById(R.id.cancel );

            if (source.equalsIgnoreCase("lead_create")){
                rm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject requestObj = new JSONObject();
                        // Reset on every click so an earlier failure does not block a corrected
                        // retry.
                        errorMsg[0] = "";
                        try {
                            // The beat is checked first. When it is invalid, the mapping check is
                            // skipped, so only the beat message is shown.
                            if (beatPlanID[0] > 0){
                                requestObj.put("beat_id", beatPlanID[0]);
                            } else {
                                errorMsg[0] = "Invalid Beat. Kindly select a valid Beat.";
                            }
                            requestObj.put("partner_name", partnername);
                            if (errorMsg[0].equalsIgnoreCase("")) {
                                if (verticalMap[0].size() > 0) {
                                    JSONArray vmArray = new JSONArray();
                                    for (OEDataRow row : verticalMap[0]) {
                                        // Rows with supplier_id 0 are the "Not Set" placeholders
                                        // seeded below. They are skipped, and when every row is
                                        // one, the "select at least one" message is shown.
                                        if (row.getInt("supplier_id") > 0) {
                                            JSONObject vmValsObj = new JSONObject();
                                            vmValsObj.put("supplier_id", row.getInt("supplier_id"));
                                            vmValsObj.put("bg_id", row.getInt("vertical_id"));
                                            vmValsObj.put("salesman", row.getString("salesman"));
                                            vmValsObj.put("salesman_id", row.getInt("salesman_id"));

                                            // potential is optional and is nested under
                                            // config_json only when the row has it.
                                            if (row.hasField("potential")) {
                                                JSONObject valObj = new JSONObject();
                                                valObj.put("potential", row.getString("potential"));
                                                vmValsObj.put("config_json", valObj);
                                            }
                                            vmArray.put(vmValsObj);
                                        }
                                    }
                                    if (vmArray.length() > 0) {
                                        requestObj.put("vm", vmArray);
                                    } else {
                                        errorMsg[0] = "Select atleast one vertical supplier mapping.";
                                    }
                                } else {
                                    errorMsg[0] = "Select atleast one vertical supplier mapping.";
                                }
                            }
                            if (errorMsg[0].equalsIgnoreCase("")) {
                                OEValues newRequest = new OEValues();
                                newRequest.put("req_date", OEDate.getDate());
                                newRequest.put("comments", "Vertical mapping conflict.");
                                newRequest.put("status", "draft");
                                newRequest.put("request_type", "extend_outlet_vertical");
                                newRequest.put("request_label", "Extend Vertical Mapping");
                                newRequest.put("outlet_id", outletID);
                                newRequest.put("user_id", OEUser.current(mContext).getUserId());
                                newRequest.put("partner_type", "user");
                                newRequest.put("create_uid", OEUser.current(mContext).getUserId());
                                newRequest.put("val1", reason);
                                // val1 holds the reason passed in, and val2 holds the JSON payload
                                // built above.
                                newRequest.put("val2", requestObj);
                                new OutletChangeRequestDB(mContext).create(newRequest);

                                Toast.makeText(mContext, "Request Confirmed!", Toast.LENGTH_SHORT).show();
                                popupWindow.dismiss();
                                // Removes the dim set when the popup opened. The dismiss listener
                                // also does this.
                                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                // setPackage limits the broadcast to this app's own receivers.
                                Intent msgintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                msgintent.setPackage(mContext.getPackageName());
                                msgintent.putExtra("status", "request_finished");
                                mContext.sendBroadcast(msgintent);
                                PerformAsyncTask(mContext, "Syncing Requests", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        try {
                                            OutletChangeRequestDB crRel = new OutletChangeRequestDB(mContext);
                                            // Sync failures are only logged, so the completion
                                            // callable still broadcasts change_request_updated.
                                            crRel.performSyncData(mContext, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        Intent msgintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                        msgintent.setPackage(mContext.getPackageName());
                                        msgintent.putExtra("status", "change_request_updated");
                                        mContext.sendBroadcast(msgintent);
                                        return null;
                                    }
                                });
                                verticalMappingList.clear();
                                new AppScope(mContext).main().startHomeFragment();
                            } else {
                                Toast.makeText(mContext, errorMsg[0], Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                rm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        errorMsg[0] = "";
                        JSONObject requestObj = new JSONObject();
                        // Both default to empty when the retailer row is missing or lacks the
                        // field.
                        String cust_gst = "", cust_pan = "";
                        try {
                            OEDataRow customer = new RetailerDB(mContext).select(outletID);
                            if (customer != null){
                                if (customer.hasField("gst_id")){
                                    cust_gst = customer.getString("gst_id");
                                }
                                if (customer.hasField("pan")){
                                    cust_pan = customer.getString("pan");
                                }
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        try {
                            requestObj.put("partner_id", outletID);
                            requestObj.put("type", "retailer");
                            requestObj.put("partner_name", partnername);
                            requestObj.put("gst_id", cust_gst);
                            requestObj.put("pan", cust_pan);

                            // non_vertical is sent only while this feature is installed.
                            if (ModulesConfig.IsInstalled("feature_mobile_duplicate_check", mContext)){
                                requestObj.put("non_vertical", true);
                            }

                            if (beatPlanID[0] > 0){
                                requestObj.put("beat_id", beatPlanID[0]);
                            } else {
                                errorMsg[0] = "Invalid Beat. Kindly select a valid Beat.";
                            }
                            if (errorMsg[0].equalsIgnoreCase("")) {
                                if (verticalMap[0].size() > 0) {
                                    JSONArray vmArray = new JSONArray();
                                    for (OEDataRow row : verticalMap[0]) {
                                        JSONObject vmValsObj = new JSONObject();
                                        // This payload uses dist_id under "verticals" and adds the
                                        // current user as sman_id and sman_name. The lead_create
                                        // path sends supplier_id under "vm" instead. Rows without
                                        // a supplier are left out of both.
                                        if (row.getInt("supplier_id") > 0){
                                            vmValsObj.put("dist_id", row.getInt("supplier_id"));
                                            vmValsObj.put("bg_id", row.getInt("vertical_id"));
                                            vmValsObj.put("salesman", row.getString("salesman"));
                                            vmValsObj.put("salesman_id", row.getInt("salesman_id"));
                                            vmValsObj.put("sman_id", OEUser.current(mContext).getUserId());
                                            vmValsObj.put("sman_name", OEUser.current(mContext).getUsername());
                                            vmArray.put(vmValsObj);
                                        }
                                    }
                                    // The category is taken from the first row's vertical only,
                                    // and is sent only when it is non-empty.
                                    if (ModulesConfig.IsInstalled("feature_vertical_categ_dup_check", mContext)){
                                        OEDataRow verticalType = null;
                                        if (verticalMap[0].size() > 0){
                                            verticalType = new BeatPlanTypeDB(mContext).select
                                                    (verticalMap[0].get(0).getInt("vertical_id"));
                                        }
                                        if (verticalType != null && verticalType.hasField("category")
                                            && !verticalType.getString("category").equalsIgnoreCase("")){
                                            requestObj.put("category", verticalType.getString("category"));
                                        }
                                    }
                                    if (vmArray.length() > 0) {
                                        requestObj.put("verticals", vmArray);
                                    } else {
                                        errorMsg[0] = "Select atleast one vertical supplier mapping.";
                                    }
                                } else {
                                    errorMsg[0] = "Select atleast one vertical supplier mapping.";
                                }
                            }

                            if (errorMsg[0].equalsIgnoreCase("")) {
                                // These locals shadow the fields of the same names. The first
                                // callable writes them and the completion callable reads them, so
                                // the arrays carry the result between the two.
                                final boolean[] proceed = new boolean[1];
                                final String[] duplicateReason = new String[1];
                                final int[] duplicateErrorCode = new int[1];
                                final int[] duplicateRetailerID = new int[1];
                                PerformAsyncTask(mContext, "Checking for duplicate", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        OdooSyncResponse response = new OdooSyncResponse();
                                        RetailerDB retailerDB = new RetailerDB(mContext);
                                        // The server answer must parse as a JSON object with
                                        // "message" and "code". A missing key throws inside the
                                        // callable before any of the shared arrays below are read.
                                        response = retailerDB.callMethod("partner_duplicate_check_v2", requestObj,
                                                response);
                                        JSONObject dupCheckResults = new JSONObject(response.get().result.toString());
                                        proceed[0] = false;
                                        duplicateReason[0] = dupCheckResults.getString("message");
                                        duplicateErrorCode[0] = dupCheckResults.getInt("code");
                                        JSONArray resultArray = new JSONArray();
                                        // Code 201 sets proceed and skips "data". For any other
                                        // code, "data" must be present or the callable throws.
                                        // duplicateRetailerID stays 0 when the array is empty or
                                        // its first entry has no partner_id.
                                        if (duplicateErrorCode[0] == 201) {
                                            proceed[0] = true;
                                        } else {
                                            resultArray = dupCheckResults.getJSONArray("data");
                                        }
                                        JSONObject json = null;
                                        if (resultArray.length() > 0) {
                                            json = resultArray.getJSONObject(0);
                                            if (json != null && json.has("partner_id")) {
                                                duplicateRetailerID[0] = json.getInt("partner_id");
                                            }
                                        }
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // Only codes 301 and 401 act, and only while
                                        // feature_duplicate_entity_to_beat is installed. Every
                                        // other code, including 201, and either of these with the
                                        // feature off, ends in the "Invalid Response" dialog.
                                        if (duplicateErrorCode[0] == 301 && ModulesConfig.IsInstalled
                                                ("feature_duplicate_entity_to_beat", mContext)) {
                                            ShowCustomAlertDialog(mContext, "Entity Exists!", duplicateReason[0]
                                                    + "\n\nCan not create a new Entity. \n\n Do you want to add this " +
                                                            "Entity to your beat?", false, "YES",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                            // Read when YES is pressed, so it holds the
                                                            // partner_id from the duplicate check.
                                                            final int retailerID = duplicateRetailerID[0];
                                                            try {
                                                                // Checked again because the spinner can change
                                                                // between Submit and the dialog answer.
                                                                // performCurrentBeatSync below relies on a positive
                                                                // id.
                                                                if (beatPlanID[0] > 0) {
                                                                    PerformAsyncTask(mContext, "Updating . . . ", new Callable<String>() {
                                                                        int lastretailerseq = 0;

                                                                        @Override
                                                                        public String call() throws Exception {
                                                                            OEValues values = new OEValues();
                                                                            values.put("retailer_id", outletID);
                                                                            values.put("beat_plan_id", beatPlanID[0]);


                                                                            boolean isSequnceIncrement = true;
                                                                            BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(mContext);
                                                                            // Finds the most recent beat_orders row from today
                                                                            // for this beat plan, and that retailer's sequence
                                                                            // in the same plan. The left join plus coalesce
                                                                            // gives 0 when the visited retailer has no
                                                                            // beat_plan_retailer row, so 0 means "no usable
                                                                            // position" either way. OEDate.getDay() must return
                                                                            // the same yyyy-mm-dd form that strftime produces,
                                                                            // or nothing ever matches.
                                                                            String ontimeinquery = "select coalesce(bpr.sequence, 0) as next_sequence from beat_orders bo left join beat_plan_retailer bpr on bpr.retailer_id = bo" +
                                                                                    ".retailer_id and bpr.beat_plan_id = " +
                                                                                    beatPlanID[0] + " where " +
                                                                                    " strftime('%Y-%m-%d', bo.device_time) ='" + OEDate.getDay() + "' and bo" +
                                                                                    ".beat_plan_id = " + beatPlanID[0] +
                                                                                    " order by bo.device_time desc limit 1";

                                                                            Cursor lastVisitCursor = new BeatScheduleDB(mContext).RawQuery(ontimeinquery);
                                                                            //check sequence through beat order first
                                                                            if (lastVisitCursor.moveToFirst()) {
                                                                                // sequence of the last retailer visited today in this beat, 0 when it has none
                                                                                lastretailerseq = lastVisitCursor.getInt(0);
                                                                            }

                                                                            //if sequence is already valid, then no need to check for beat_plan_retailer biggest sequence
                                                                            if (lastretailerseq == 0) {
                                                                                //get sequence through beat_plan_retailer if we have valid one
                                                                                if (beatPlanRetailerDB.selectRaw("beat_plan_id=" + beatPlanID[0]).size() > 0) {
                                                                                    // With no usable visit today, the new entry is
                                                                                    // appended after the plan's biggest sequence and no
                                                                                    // existing rows are shifted. For example, with
                                                                                    // sequences 1 to 5 it gets 6. When the plan has no
                                                                                    // rows at all, lastretailerseq stays 0, the
                                                                                    // increment stays on and the entry gets 1.
                                                                                    isSequnceIncrement = false;
                                                                                    lastretailerseq = beatPlanRetailerDB.getBiggest("sequence", "beat_plan_id=" + beatPlanID[0]);
                                                                                }
                                                                            }

                                                                            // The new entry goes right after lastretailerseq and
                                                                            // is created UN_SYNCED, so it is uploaded with the
                                                                            // shifted rows.
                                                                            values.put("sequence", lastretailerseq + 1);
                                                                            new BeatPlanRetailerDB(mContext).create(values, OEDatabase.SYNC_STATUS.UN_SYNCED);

                                                                            if (isSequnceIncrement) {
                                                                                // Runs only when the position came from today's
                                                                                // visit, to open a gap after the visited retailer.
                                                                                // For example, a visit at sequence 3 gives the new
                                                                                // entry 4, and rows at 4 and 5 move to 5 and 6. Rows
                                                                                // for retailerID are excluded, and shifted rows also
                                                                                // get sync_status changed so the new order is sent
                                                                                // up.
                                                                                beatPlanRetailerDB.ExecuteQuery("update beat_plan_retailer set sequence=sequence + 1 , sync_status = 1 where retailer_id != " + retailerID + " and beat_plan_id = " + beatPlanID[0] + " and sequence >= " + (lastretailerseq + 1));
                                                                            }
                                                                            // Only rows that have a supplier are saved as local
                                                                            // distributor links for the existing entity. A row's
                                                                            // potential goes into config_json.
                                                                            if (verticalMap[0].size() > 0) {
                                                                                for (OEDataRow distretMap : verticalMap[0]) {
                                                                                    if (distretMap.getInt("supplier_id") > 0) {
                                                                                        OEValues vmVals = new OEValues();
                                                                                        vmVals.put("customer_id", retailerID);
                                                                                        vmVals.put("supplier_id", distretMap.getInt("supplier_id"));
                                                                                        vmVals.put("bg_id", distretMap.getInt("vertical_id"));
                                                                                        if (distretMap.hasField("potential")) {
                                                                                            JSONObject valObj = new JSONObject();
                                                                                            valObj.put("potential", distretMap.getString
                                                                                                    ("potential"));
                                                                                            vmVals.put("config_json", valObj);
                                                                                        }
                                                                                        new DistributorRetailerRelDB(mContext).create(vmVals);
                                                                                    }
                                                                                }
                                                                            }
                                                                            // Replaced after saving so a second run cannot
                                                                            // recreate the same links.
                                                                            verticalMap[0] = new ArrayList<OEDataRow>();
                                                                            new BeatOrdersDB(mContext).CreateBeatActivity("Create", retailerID,
                                                                                    beatPlanID[0], 0, "CRUD", false, 0);

                                                                            RetailerService.PerformUpload(mContext);

                                                                            if (beatPlanID[0] > 0) {
                                                                                BeatPlanService.performCurrentBeatSync(mContext, beatPlanID[0], 0);
                                                                            }
                                                                            return null;
                                                                        }
                                                                    }, new Callable<String>() {
                                                                        @Override
                                                                        public String call() {
                                                                            // Completion order: close the popup, step back,
                                                                            // broadcast retailer_sync success, clear the shared
                                                                            // list, then open home.
                                                                            popupWindow.dismiss();
                                                                            new AppScope(mContext).main().onBackPressed();
                                                                            Intent msgintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                                            msgintent.setPackage(mContext.getPackageName());
                                                                            msgintent.putExtra("status", "Retailer Added Successfully");
                                                                            msgintent.putExtra("retailer_sync", "success");
                                                                            mContext.sendBroadcast(msgintent);
                                                                            verticalMappingList.clear();
                                                                            new AppScope(mContext).main().startHomeFragment();
                                                                            return null;
                                                                        }
                                                                    });
                                                                } else {
                                                                    Toast.makeText(mContext, "Select a valid Beat Plan.", Toast.LENGTH_LONG).show();
                                                                }
                                                            } catch (Exception e2) {
                                                                try {
                                                                    e2.printStackTrace();
                                                                    Toast.makeText(mContext, "Some Error Occured", Toast.LENGTH_LONG).show();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    },
                                                    "Cancel", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                        } else if (duplicateErrorCode[0] == 401 && ModulesConfig.IsInstalled
                                                ("feature_duplicate_entity_to_beat", mContext)) {
                                            // This request stores the server's message as val1,
                                            // not the reason passed in. "verticals" is swapped for
                                            // a "vm" array in the supplier_id form used by the
                                            // lead_create path. salesman_id is copied only when a
                                            // row has it. "vm" is left out when no row has a
                                            // supplier, and the request is still saved.
                                            ShowAlertDialog(mContext, "Entity Exists!", duplicateReason[0]
                                                    + "\n\nCan not create a new Entity. \n\n Do you want to raise a request " +
                                                            "to map it to your beat?", "Raise Request",
                                                    new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                    try {
                                                        OEValues newRequest = new OEValues();
                                                        newRequest.put("req_date", OEDate.getDate());
                                                        newRequest.put("comments", "Extend vertical mapping.");
                                                        newRequest.put("status", "draft");
                                                        newRequest.put("request_type", "extend_outlet_vertical");
                                                        newRequest.put("request_label", "Extend Vertical Mapping");
                                                        newRequest.put("outlet_id", outletID);
                                                        newRequest.put("user_id", OEUser.current(mContext).getUserId());
                                                        newRequest.put("partner_type", "user");
                                                        newRequest.put("create_uid", OEUser.current(mContext).getUserId());
                                                        newRequest.put("val1", duplicateReason[0]);
                                                        if (verticalMap[0].size() > 0) {
                                                            if (requestObj.has("verticals")) {
                                                                requestObj.remove("verticals");
                                                            }
                                                            JSONArray vmArray = new JSONArray();
                                                            for (OEDataRow row : verticalMap[0]) {
                                                                if (row.getInt("supplier_id") > 0) {
                                                                    JSONObject vmValsObj = new JSONObject();
                                                                    vmValsObj.put("supplier_id", row.getInt("supplier_id"));
                                                                    vmValsObj.put("bg_id", row.getInt("vertical_id"));
                                                                    if (row.hasField("salesman_id")) {
                                                                        vmValsObj.put("salesman_id", row.getInt("salesman_id"));
                                                                    }

                                                                    if (row.hasField("potential")) {
                                                                        JSONObject valObj = new JSONObject();
                                                                        valObj.put("potential", row.getString("potential"));
                                                                        vmValsObj.put("config_json", valObj);
                                                                    }
                                                                    vmArray.put(vmValsObj);
                                                                }
                                                            }
                                                            if (vmArray.length() > 0) {
                                                                requestObj.put("vm", vmArray);
                                                            }
                                                        }
                                                        newRequest.put("val2", requestObj);
                                                        new OutletChangeRequestDB(mContext).create(newRequest);

                                                        Toast.makeText(mContext, "Request Confirmed!", Toast.LENGTH_SHORT).show();
                                                        popupWindow.dismiss();
                                                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                                        Intent msgintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                        msgintent.setPackage(mContext.getPackageName());
                                                        msgintent.putExtra("status", "request_finished");
                                                        mContext.sendBroadcast(msgintent);
                                                        PerformAsyncTask(mContext, "Syncing Requests", new Callable<String>() {
                                                            @Override
                                                            public String call() throws Exception {
                                                                try {
                                                                    OutletChangeRequestDB crRel = new OutletChangeRequestDB(mContext);
                                                                    crRel.performSyncData(mContext, false);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                return null;
                                                            }
                                                        }, new Callable<String>() {
                                                            @Override
                                                            public String call() throws Exception {
                                                                Intent msgintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                                msgintent.setPackage(mContext.getPackageName());
                                                                msgintent.putExtra("status", "change_request_updated");
                                                                mContext.sendBroadcast(msgintent);
                                                                // Here the list is cleared and home is opened only
                                                                // from the completion callable, after the sync step
                                                                // has run.
                                                                verticalMappingList.clear();
                                                                new AppScope(mContext).main().startHomeFragment();
                                                                return null;
                                                            }
                                                        });
                                                    } catch (Exception e){
                                                        e.printStackTrace();
                                                        Toast.makeText(mContext, "Something went wrong raising a request. Kindly contact support team.",
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }, "Cancel", new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                }
                                            });
                                        } else {
                                            ShowAlertDialog(mContext, "Invalid Response",
                                                    "Kindly retry or contact support team . . .");
                                        }
                                        return null;
                                    }
                                });
                            } else {
                                Toast.makeText(mContext, errorMsg[0], Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The reason line is hidden when the text is empty.
            if (!reason.equalsIgnoreCase("")){
                reas.setText(reason);
                reas.setVisibility(View.VISIBLE);
            } else {
                reas.setVisibility(View.GONE);
            }

            // The same array as beatPlanID, so spinner choices are seen by the Submit handlers.
            final int[] beatPlanID1 = beatPlanID;
            ModifiedSearchableSpinner beatView = (ModifiedSearchableSpinner) popupView.findViewById(R.id.beatSelectionSpinner);
            List<SpinnerObject> objs = new ArrayList<>();
            // The placeholder sits at index 0, so spinner positions map directly to indexes in
            // objs.
            objs.add(new SpinnerObject(0, "Select a Beat."));
            // Only active beats whose salesman is a team member are listed. The member list's
            // toString is stripped of brackets to form the IN list. For example, [5, 7] becomes
            // "5, 7".
            for (OEDataRow row : new BeatPlanDB(mContext).selectRaw("beat_plan_active = 'true' and salesman_id in " +
                    "(" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") +
                    ")" )) {
                objs.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }

            ArrayAdapter beatAdap = new ArrayAdapter(mContext, R.layout.spinner_item_newui, objs);
            beatView.setAdapter(beatAdap);
            beatView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    beatPlanID1[0] = (int) objs.get(i).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            RecyclerView vListView = (RecyclerView) popupView.findViewById(R.id.verticals_list);
            final PartnerVerticalMapAdapter vmRelAdapter = new PartnerVerticalMapAdapter(result, mContext, false);
            vListView.setAdapter(vmRelAdapter);
            vListView.setHasFixedSize(true);
            vListView.setNestedScrollingEnabled(false);
            vmRelAdapter.notifyDataSetChanged();
            vListView.setLayoutManager(new LinearLayoutManager(mContext));

            // Rows are seeded only when the adapter has none. They come from mappingsJson
            // (dist_id, bg_id and sman_id keys) when given. Otherwise there is one "Not Set" row
            // per vertical type, with the current user as salesman, and Submit skips those rows
            // until a supplier is set.
            if (vmRelAdapter.getVerticalMaps().size() == 0) {
                if (mappingsJson != null && mappingsJson.length() > 0){
                    for (int j = 0; j < mappingsJson.length(); j ++){
                        OEDataRow prow = new OEDataRow();
                        prow.put("supplier_id", mappingsJson.getJSONObject(j).getInt("dist_id"));
                        prow.put("supplier", mappingsJson.getJSONObject(j).getString("dist_name"));
                        prow.put("vertical_id", mappingsJson.getJSONObject(j).getInt("bg_id"));
                        prow.put("vertical", mappingsJson.getJSONObject(j).getString("bg_name"));
                        prow.put("salesman_id", mappingsJson.getJSONObject(j).getInt("sman_id"));
                        prow.put("sname", mappingsJson.getJSONObject(j).getString("sman_name"));
                        verticalMap[0].add(prow);
                    }
                } else {
                    try {
                        for (OEDataRow row : new PartnerTypeDB(mContext).getVerticalTypes()) {
                            OEDataRow prow = new OEDataRow();
                            prow.put("supplier_id", 0);
                            prow.put("supplier", "Not Set");
                            prow.put("vertical_id", row.getInt("id"));
                            prow.put("vertical", row.getString("name"));
                            prow.put("salesman_id", OEUser.current(mContext).getUserId());
                            prow.put("sname", OEUser.current(mContext).getUsername());
                            verticalMap[0].add(prow);
                        }
                    } catch (Exception e){
                        // A failure here is only logged, so the list may be partial or empty, and
                        // Submit then shows the "select at least one" message.
                        e.printStackTrace();
                    }
                }
                vmRelAdapter.setData(verticalMap[0]);
            }

            final PopupWindow dismissWindow = popupWindow;
            cls.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    dismissWindow.dismiss();
                }
            });
            rejectBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    dismissWindow.dismiss();
                }
            });

            // Focusable so the popup takes input and the back key dismisses it.
            popupWindow.setFocusable(true);
            // Dims the main frame (220 of 255) while the popup is up. Every close path sets it
            // back to 0.
            scope.main().mainframe.getForeground().setAlpha(220);
            final AppScope scopecopy = scope;
            // Posted so the popup is shown once the drawer layout can anchor it, not during the
            // current call.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(scopecopy.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
            // Covers dismissals that bypass the buttons, such as the back key, so the dim is
            // always cleared.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });
        } catch (Exception e){
            // Covers JSON errors in mappingsJson too. The popup is then not shown.
            e.printStackTrace();
            Toast.makeText(mContext, "Error showing the popup. Kindly check with support team.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a popup for picking an active beat plan of the user's team, then adds the retailer to
     * that plan, records the vertical mappings and a beat activity, and starts the upload and beat
     * sync.
     */
    private static void showBeatSelectionPopup(final Context mContext, final int retailerID) throws Exception {
        final LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.beat_selector_popup,
                null);
        final Spinner spnBeat = layout.findViewById(R.id.spn_beat);
        final PopupWindow popUp = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final List beatsList = new ArrayList();
        // A one-element array so the anonymous listeners can update the chosen plan id; a plain
        // local would have to be effectively final.
        final int[] beat_plan_id = {0};
        // Placeholder entry with id 0; the add button treats any id not above 0 as no selection.
        beatsList.add(new SpinnerObject(0, "Select a Beat."));
        // The members list is turned into an IN list by stripping the brackets from its text form,
        // e.g. [3, 7] becomes "3, 7".
        for (OEDataRow row : new BeatPlanDB(mContext).selectRaw("beat_plan_active = 'true' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ")")) {
            SpinnerObject spinnerData = new SpinnerObject(row.getInt("id"), row.getString("name"));
            beatsList.add(spinnerData);
        }
        ArrayAdapter salesmanArrayAdapter = new ArrayAdapter(mContext, R.layout.spinner_item_newui, beatsList);
        spnBeat.setAdapter(salesmanArrayAdapter);
        Button btnAddtoReport = layout.findViewById(R.id.btn_add_distributor_to_report);
        spnBeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions follow beatsList order, with the placeholder at position 0.
                beat_plan_id[0] = (Integer) ((SpinnerObject) beatsList.get(position)).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        btnAddtoReport.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                /*Add the retailer to the selected Beat Plan and create the activity*/
                try {
                    if (beat_plan_id[0] > 0) {
                        Context context = mContext;
                        BaseFragment.PerformAsyncTask(context, "Updating . . . ", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                /*Map this Retailer to the respective Beat Plan*/

                                OEValues beatPlanRetailerValues = new OEValues();
                                beatPlanRetailerValues.put("retailer_id", retailerID);
                                beatPlanRetailerValues.put("beat_plan_id", beat_plan_id[0]);
                                /*
                                 * Work out the sequence number for the new retailer
                                 * */
                                BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(mContext);
                                int nextBeatSequenceOfPlan = 0;
                                boolean appendToEnd = false;
                                {/*Find the sequence from the orders as priority*/
                                    // Finds the sequence of the retailer ordered most recently
                                    // today in this plan, so the new retailer is placed right
                                    // after the point the salesman has reached. Coalesce gives 0
                                    // when that retailer has no row in this plan.
                                    String lastSequenceNumberOfBeatOrdersQry = "select coalesce(bpr.sequence, 0) as next_sequence " +
                                            "from beat_orders bo " +
                                            "left join beat_plan_retailer bpr " +
                                            "on bpr.retailer_id = bo.retailer_id " +
                                            "and bpr.beat_plan_id = " + beat_plan_id[0] + " " +
                                            "where " +
                                            " strftime('%Y-%m-%d', bo.device_time) ='" + OEDate.getDay() + "' " +
                                            "and bo.beat_plan_id = " + beat_plan_id[0] + " " +
                                            "order by bo.device_time desc " +
                                            "limit 1";
                                    Cursor lastSequenceOfBeatOrders = new BeatScheduleDB(mContext).RawQuery(lastSequenceNumberOfBeatOrdersQry);
                                    // No order today in this plan leaves the sequence at 0, which
                                    // triggers the fallback below.
                                    if (lastSequenceOfBeatOrders.moveToFirst()) {
                                        nextBeatSequenceOfPlan = lastSequenceOfBeatOrders.getInt(0);
                                    }
                                    /*If sequence from order not found then find based on any retailer present in beat plan retailer*/
                                    if (nextBeatSequenceOfPlan == 0) {
                                        // The size check keeps an empty plan at 0 with appendToEnd
                                        // false, so its first retailer gets sequence 1.
                                        if (beatPlanRetailerDB.selectRaw("beat_plan_id=" + beat_plan_id[0]).size() > 0) {
                                            // With no order to anchor on, the retailer goes after
                                            // the largest sequence, so nothing needs shifting.
                                            nextBeatSequenceOfPlan = beatPlanRetailerDB.getBiggest("sequence", "beat_plan_id=" + beat_plan_id[0]);
                                            appendToEnd = true;
                                        }
                                    }
                                }
                                // Example: if the last ordered retailer is at 4, the new one gets
                                // 5 and rows at 5 or above move up by one.
                                nextBeatSequenceOfPlan = nextBeatSequenceOfPlan + 1;
                                beatPlanRetailerValues.put("sequence", nextBeatSequenceOfPlan);
                                BeatPlanRetailerDB bprDB = new BeatPlanRetailerDB(mContext);
                                bprDB.create(beatPlanRetailerValues, OEDatabase.SYNC_STATUS.UN_SYNCED);
                                /*Shift the following retailers unless the new one was placed at the end*/
                                if (!appendToEnd) {
                                    // Excludes the new retailer so its own row, already at the
                                    // target sequence, is not shifted with the rest. It also sets
                                    // sync_status to 1 on every shifted row.
                                    beatPlanRetailerDB.ExecuteQuery("update beat_plan_retailer set sequence=sequence + 1 , sync_status = 1 where retailer_id != " + retailerID + " and beat_plan_id = " + beat_plan_id[0] + " and sequence >= " + nextBeatSequenceOfPlan);
                                }

                                // Only mappings with a supplier above 0 become distributor
                                // relations. A potential value, when present, is stored as JSON in
                                // config_json.
                                if (verticalMappingList.size() > 0) {
                                    for (OEDataRow data : verticalMappingList) {
                                        if (data.getInt("supplier_id") > 0) {
                                            OEValues values = new OEValues();
                                            values.put("customer_id", retailerID);
                                            values.put("salesman_id", OEUser.current(mContext).getUserId());
                                            values.put("supplier_id", data.getInt("supplier_id"));
                                            values.put("bg_id", data.getInt("vertical_id"));
                                            if(data.hasField("potential")){
                                                JSONObject jsonObject=new JSONObject();
                                                jsonObject.put("potential",data.getString("potential"));
                                                values.put("config_json",jsonObject);
                                            }
                                            new DistributorRetailerRelDB(mContext).create(values);
                                        }
                                    }
                                }
                                // The list is static and shared, so it is reset after use to stop
                                // the same mappings from being applied to the next retailer.
                                verticalMappingList = new ArrayList<>();

                                new BeatOrdersDB(mContext).CreateBeatActivity("Create", retailerID, beat_plan_id[0], 0, "CRUD", false, 0);
                                RetailerService.PerformUpload(mContext);
                                if (beat_plan_id[0] > 0) {
                                    BeatPlanService.performCurrentBeatSync(mContext, beat_plan_id[0], 0);
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() {
                                // Scoped to this package so only this app receives the completion
                                // broadcast.
                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                intent.setPackage(mContext.getPackageName());
                                intent.putExtra("status", "Retailer Added Successfully");
                                intent.putExtra("retailer_sync", "success");
                                mContext.sendBroadcast(intent);
                                verticalMappingList.clear();
                                new AppScope(mContext).main().startHomeFragment();
                                return null;
                            }
                        });
                    } else {
                        Toast.makeText(mContext, "Select a valid Beat Plan.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Some Error Occured", Toast.LENGTH_LONG).show();
                }
                // The popup closes as soon as the task is started or the input is rejected,
                // whatever the outcome.
                popUp.dismiss();
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        Button btnAddtoReportCancel = layout.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btnAddtoReportCancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popUp.dismiss();
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        popUp.setOutsideTouchable(true);
        // Focusable lets the spinner take input, and together with outside-touchable it lets a tap
        // outside close the popup.
        popUp.setFocusable(true);
        final MainActivity main = new AppScope(mContext).main();
        // Dims the main frame behind the popup (220 of 255). Every close path resets it to 0.
        main.mainframe.getForeground().setAlpha(220);
        popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Posted so the popup is shown only once the drawer layout can anchor it.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popUp.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /*
     * Works out which input rows to show, which are mandatory and how each field is pre-filled,
     * based on the configuration found for the given partner type.
     */
    private void renderUI(String partnerType, boolean update) {
        /* Hide the territory selection when updating */
        if (update) {
            // The territory row is only hidden here for updates. This method never makes it
            // visible again.
            territorySelectLayout.setVisibility(View.GONE);
        }

        /* Load layout configuration json for specified partner type*/
        if (!partnerType.equalsIgnoreCase("")) {
            // An unrecognised partner type leaves the key as "", which no config is expected to
            // contain. Note that "sale" maps to "sales_create".
            String partnerTypeConst = "";
            if (partnerType.equalsIgnoreCase("project"))
                partnerTypeConst = "project_create";
            else if (partnerType.equalsIgnoreCase("influencer"))
                partnerTypeConst = "influencer_create";
            else if (partnerType.equalsIgnoreCase("retailer"))
                partnerTypeConst = "retailer_create";
            else if (partnerType.equalsIgnoreCase("supplier"))
                partnerTypeConst = "supplier_create";
            else if (partnerType.equalsIgnoreCase("others"))
                partnerTypeConst = "others_create";
            else if (partnerType.equalsIgnoreCase("sale"))
                partnerTypeConst = "sales_create";

            try {
                boolean gotConfigFromEntity = false;
                // The selected entity's own config_json is preferred. The app-wide config is used
                // only when the entity row lacks the key.
                if (selectedEntityID > 0) {
                    PartnerTypeDB partnerTypeDB = new PartnerTypeDB(mContext);
                    OEDataRow partnerTypeRow = partnerTypeDB.select(selectedEntityID);
                    if (partnerTypeRow.hasField("config_json")) {
                        String config_json = partnerTypeRow.getString("config_json");
                        JSONObject jsonObjectConfig = new JSONObject(config_json);
                        if (jsonObjectConfig.has(partnerTypeConst)) {
                            config = jsonObjectConfig.getString(partnerTypeConst);
                            gotConfigFromEntity = true;
                        }
                    }
                }


                // This falls back to the first ApplicationDB row. If that table is empty, get(0)
                // throws and the catch below leaves config unchanged.
                if (!gotConfigFromEntity) {
                    ApplicationDB appDB = new ApplicationDB(mContext);
                    OEDataRow appRow = appDB.select().get(0);
                    if (appRow.hasField("config_json")) {
                        String config_json = appRow.getString("config_json");
                        JSONObject jsonObjectConfig = new JSONObject(config_json);
                        if (jsonObjectConfig.has(partnerTypeConst)) {
                            config = jsonObjectConfig.getString(partnerTypeConst);
                        }
                    }
                }

            } catch (Exception ex) {
                // Any failure while reading either config source leaves config holding whatever it
                // had before.
                ex.printStackTrace();

            }

            // config is a field and is not reset at the start of this method. If neither the
            // entity config nor the app config has the key, a value from an earlier call is parsed
            // again. A null config clears configObj for every lead type except "sale", which keeps
            // whatever configObj already held.
            if (config == null) {
                if (!lead_type.equalsIgnoreCase("sale"))
                    configObj = null;
            } else {
                try {
                    // A config that is not a JSON array leaves configObj unchanged.
                    configObj = new JSONArray(config);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        // Every row and mandatory marker is hidden first, so only the fields named in the config
        // become visible. Rows the config omits stay hidden.
        if (configObj != null) {
            nameLayout.setVisibility(View.GONE);
            refLayout.setVisibility(View.GONE);
            tanLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            descriptionLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            leadImageLayout.setVisibility(View.GONE);
            idProofLayout.setVisibility(View.GONE);
            idProof2Layout.setVisibility(View.GONE);
            idProof3Layout.setVisibility(View.GONE);
            proofImageLayout.setVisibility(View.GONE);
            proof2ImageLayout.setVisibility(View.GONE);
            proof3ImageLayout.setVisibility(View.GONE);
            gstLayout.setVisibility(View.GONE);
            panLayout.setVisibility(View.GONE);
            upiLayout.setVisibility(View.GONE);
            classLayout.setVisibility(View.GONE);
            priorityTypeLayout.setVisibility(View.GONE);
            programTypeLayout.setVisibility(View.GONE);
            potentialLayout.setVisibility(View.GONE);
            paymentModeLayout.setVisibility(View.GONE);
            verticalMappingParentLayout.setVisibility(View.GONE);
            beatSelectLayout.setVisibility(View.GONE);
            parentOutletLayout.setVisibility(View.GONE);
            nameMandatoryLayout.setVisibility(View.GONE);
            refMandatoryLayout.setVisibility(View.GONE);
            tanMandatoryLayout.setVisibility(View.GONE);
            mobileMandatoryLayout.setVisibility(View.GONE);
            phoneMandatoryLayout.setVisibility(View.GONE);
            emailMandatoryLayout.setVisibility(View.GONE);
            addressMandatoryLayout.setVisibility(View.GONE);
            leadImageMandatoryLayout.setVisibility(View.GONE);
            idProofMandatoryLayout.setVisibility(View.GONE);
            idProof2MandatoryLayout.setVisibility(View.GONE);
            idProof3MandatoryLayout.setVisibility(View.GONE);
            proofImageMandatoryLayout.setVisibility(View.GONE);
            proof2ImageMandatoryLayout.setVisibility(View.GONE);
            proof3ImageMandatoryLayout.setVisibility(View.GONE);
            idProofSelectionLayout.setVisibility(View.GONE);
            idProof2SelectionLayout.setVisibility(View.GONE);
            idProof3SelectionLayout.setVisibility(View.GONE);
            gstMandatoryLayout.setVisibility(View.GONE);
            panMandatoryLayout.setVisibility(View.GONE);
            upiMandatoryLayout.setVisibility(View.GONE);
            classMandatoryLayout.setVisibility(View.GONE);
            priorityMandatoryLayout.setVisibility(View.GONE);
            programMandatoryLayout.setVisibility(View.GONE);
            parentOutletMandatoryLayout.setVisibility(View.GONE);
            potentialMandatoryLayout.setVisibility(View.GONE);
            paymentMandatoryLayout.setVisibility(View.GONE);
            beatMandatoryLayout.setVisibility(View.GONE);
            vmMandatoryLayout.setVisibility(View.GONE);

            // If param_json is absent or does not parse, both objects stay empty and every
            // entity_vals prefill below is skipped.
            JSONObject paramJson = new JSONObject();
            JSONObject entityValsJson = new JSONObject();
            if (existingRetailerRow.hasField("param_json")) {
                try {
                    String param_json = existingRetailerRow.getString("param_json");
                    paramJson = new JSONObject(param_json);
                    if (paramJson.has("entity_vals"))
                        entityValsJson = paramJson.getJSONObject("entity_vals");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // mandatoryItems is rebuilt on every render, in config order. The proof spinners may
            // add their own field later, when a proof is selected.
            mandatoryItems.clear();
            // Each config entry is handled inside its own try, so a malformed entry abandons only
            // the rest of that entry, including showing the description row. The loop then moves
            // on to the next entry.
            for (int i = 0; i < configObj.length(); i++) {
                try {
                    JSONObject configJson = configObj.getJSONObject(i);
                    // Entries without "field" are ignored entirely and do not show the description
                    // row.
                    if (configJson.has("field")) {
                        if (configJson.getString("field").equalsIgnoreCase("name")) {
                            nameLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                nameLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                nameMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }
                            // Edit flow fills from the stored record. A new lead takes the value
                            // from the fragment arguments, if present.
                            if (editFlow) {
                                if (existingRetailerRow.hasField("name")) {
                                    name.setText(existingRetailerRow.getString("name"));
                                }
                            } else {
                                if (bundle.containsKey("name")) {
                                    name.setText(bundle.getString("name"));
                                }
                            }

                        } else if (configJson.getString("field").equalsIgnoreCase("ref")) {

                            refLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                refLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                refMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }

                            // ref is prefilled only when editing, from the record's contact_name.
                            if (editFlow) {
                                if (existingRetailerRow.hasField("contact_name")) {
                                    ref.setText(existingRetailerRow.getString("contact_name"));
                                }
                            }


                        } else if (configJson.getString("field").equalsIgnoreCase("tan")) {
                            tanLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                tanLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                tanMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }
                            if (editFlow) {
                                if (entityValsJson.has("tan")) {
                                    tan.setText(entityValsJson.getString("tan"));
                                }
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("beat")) {
                            // The beat row is shown only for retailers not opened from a beat
                            // schedule. The mandatory marker and the mandatoryItems entry are
                            // still added when the row is hidden.
                            if (!called_from.equalsIgnoreCase("beat_schedule") && partnerType.equalsIgnoreCase("retailer"))
                                beatSelectLayout.setVisibility(View.VISIBLE);
                            else
                                beatSelectLayout.setVisibility(View.GONE);
                            if (configJson.has("label"))
                                beatHeading.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                beatMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }
                            if (editFlow) {
                                if (entityValsJson.has("beat_plan_id")) {
                                    // The counter is bumped before each comparison and decremented
                                    // on a match, which gives a zero-based position. A match on
                                    // the third item gives 3 - 1 = 2. The loop stops at the first
                                    // match. When nothing matches, the selection is left as it
                                    // was.
                                    int itemIndex_ = 0;
                                    for (SpinnerObject so : beats) {
                                        itemIndex_++;
                                        // getId() is cast to Integer and compared with an int, so
                                        // the comparison is numeric after unboxing.
                                        if ((Integer) so.getId() == entityValsJson.getInt("beat_plan_id")) {
                                            itemIndex_--;
                                            beatSpinner.setSelection(itemIndex_);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("mobile")) {
                            mobileLayout.setVisibility(View.VISIBLE);
                            // The same-number box is checked whenever the mobile row is shown,
                            // before any prefill.
                            samePhoneNumber.setChecked(true);
                            if (configJson.has("label"))
                                mobileLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                mobileMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }

                            // With "otp" on, the number starts unverified and every later change
                            // resets it and relabels the link.
                            if (configJson.has("otp") && configJson.getBoolean("otp")) {
                                otpTextView.setVisibility(View.VISIBLE);
                                mobileOTPVerified = false;
                                otpVerify = "update";
                                mobile.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        // Every setText on the mobile field fires this watcher,
                                        // including the prefills below and the clearing done by
                                        // the GST and parent-outlet handlers. So any programmatic
                                        // fill leaves the number unverified until the edit-flow
                                        // value is applied afterwards.
                                        mobileOTPVerified = false;
                                        otpVerify = "update";
                                        otpTextView.setText("Verify OTP");
                                        otpTextView.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                    }
                                });
                            } else {
                                // Without "otp", the mobile number always counts as verified, even
                                // after edits.
                                otpTextView.setVisibility(View.GONE);
                                mobileOTPVerified = true;
                                otpVerify = "";
                                mobile.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        mobileOTPVerified = true;
                                        otpVerify = "";
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                    }
                                });
                            }

                            // "show_otp" shows the link regardless of "otp". It is applied after
                            // the otp branch so it can override the GONE set there.
                            if (configJson.has("show_otp") && configJson.getBoolean("show_otp")) {
                                otpTextView.setVisibility(View.VISIBLE);
                            }

                            if (editFlow) {
                                if (existingRetailerRow.hasField("mobile")) {
                                    mobile.setText(existingRetailerRow.getString("mobile"));
                                }
                                // The phone number is prefilled from the record even though this
                                // method never makes the phone row visible.
                                if (existingRetailerRow.hasField("phone")) {
                                    phone.setText(existingRetailerRow.getString("phone"));
                                }

                                // This must run after mobile.setText above. That call has already
                                // fired the watcher and set mobileOTPVerified to false, so the
                                // stored otp_verified flag is applied last and wins.
                                if (entityValsJson.has("otp_verified")) {
                                    mobileOTPVerified = entityValsJson.getBoolean("otp_verified");
                                    otpVerify = "update";
                                    if (mobileOTPVerified) {
                                        otpTextView.setVisibility(View.GONE);
                                    } else {
                                        otpTextView.setVisibility(View.VISIBLE);
                                    }
                                }


                            } else {
                                if (bundle.containsKey("mobile")) {
                                    mobile.setText(bundle.getString("mobile"));
                                }
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("email")) {
                            emailLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                emailLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                emailMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }
                            if (editFlow) {
                                if (existingRetailerRow.hasField("email_from")) {
                                    email.setText(existingRetailerRow.getString("email_from"));
                                }
                            } else {
                                if (bundle.containsKey("email")) {
                                    email.setText(bundle.getString("email"));
                                }
                            }

                        } else if (configJson.getString("field").equalsIgnoreCase("address")) {
                            addressLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                addressLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                addressMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }

                            if (editFlow) {
                                if (existingRetailerRow.hasField("street")) {
                                    addressLine.setText(existingRetailerRow.getString("street"));
                                }

                                if (existingRetailerRow.hasField("street2")) {
                                    areaZone.setText(existingRetailerRow.getString("street2"));
                                }
                                if (existingRetailerRow.hasField("area_id")) {
                                    ResAreaDB areaDB = new ResAreaDB(mContext);
                                    OEDataRow areaRow = areaDB.select(existingRetailerRow.getM2ORecord("area_id").getID());
                                    area.setText(areaRow.getString("name"));
                                }
                                OEDataRow zoneRow = null;
                                if (existingRetailerRow.hasField("zone_id")) {
                                    ResZoneDB zoneDB = new ResZoneDB(mContext);
                                    zoneRow = zoneDB.select(existingRetailerRow.getM2ORecord("zone_id").getID());
                                    zone.setText(zoneRow.getString("name"));
                                }
                                // The state comes from the record when set. Otherwise it is taken
                                // from the zone's state, if the zone was found above.
                                OEDataRow stateRow = null;
                                if (existingRetailerRow.hasField("state_id")) {
                                    ResCountryStateDB stateDB = new ResCountryStateDB(mContext);
                                    stateRow = stateDB.select(existingRetailerRow.getM2ORecord("state_id").getID());
                                    state.setText(stateRow.getString("name"));
                                } else {
                                    if (zoneRow != null && zoneRow.hasField("state_id")) {
                                        ResCountryStateDB stateDB = new ResCountryStateDB(mContext);
                                        stateRow = stateDB.select(zoneRow.getM2ORecord("state_id").getID());
                                        state.setText(stateRow.getString("name"));
                                    }
                                }
                                if (existingRetailerRow.hasField("zip")) {
                                    pinCode.setText(existingRetailerRow.getString("zip"));
                                }
                            }

                        } else if (configJson.getString("field").equalsIgnoreCase("entityImage")) {
                            leadImageLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                influencerImageLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                leadImageMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }

                            if (editFlow) {
                                LeadsDB.DisplayImage(mContext, leadImage, existingRetailerRow);
                                leadImage.setVisibility(View.VISIBLE);

                                LeadsDB dbLead = new LeadsDB(mContext);
                                // The local lead row is looked up by the "lead_id" argument to
                                // recover the image's local path.
                                OEDataRow leadRow = dbLead.select(bundle.getInt("lead_id"));
                                if (leadRow.hasField("image_local_path")) {
                                    lead_image_path = leadRow.getString("image_local_path");
                                }
                            }

                            // A bitmap picked in this session is applied after the stored image is
                            // loaded, so the new pick replaces it.
                            if (lead_file_path != null) {
                                leadImage.setImageBitmap(lead_file_path);
                                leadImage.setVisibility(View.VISIBLE);
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("licence")) {
                            // The label is read without a has() check. A licence entry without
                            // "label" throws, and the entire entry is skipped by the catch at the
                            // end of the loop.
                            idProofName.setText(configJson.getString("label"));
                            idProofSelectionLayout.setVisibility(View.VISIBLE);
                            JSONArray proofList = new JSONArray();
                            JSONArray qualifiedProofs = new JSONArray();
                            ApplicationDB appDB = new ApplicationDB(mContext);
                            // The first ApplicationDB row is assumed to exist. get(0) on an empty
                            // result throws, and this entry is skipped.
                            OEDataRow appRow = appDB.select().get(0);
                            // "list" names the array inside the app config_json that holds the
                            // proof choices. A missing key throws and skips this entry.
                            String proofListConst = configJson.getString("list");
                            List<SpinnerObject> proofSpin = new ArrayList<>();
                            if (appRow != null && appRow.hasField("config_json")) {
                                String appConfig = appRow.getString("config_json");
                                JSONObject json = new JSONObject(appConfig);
                                if (json.has(proofListConst)) {
                                    proofList = json.getJSONArray(proofListConst);
                                    for (int j = 0; j < proofList.length(); j++) {
                                        JSONObject proofSetting = proofList.getJSONObject(j);
                                        if (proofSetting.has("entity")) {
                                            // Matching is by substring, so an "entity" value such
                                            // as "retailer,project" qualifies for both types.
                                            // Entries without an "entity" key are never offered.
                                            if (proofSetting.getString("entity").contains("all") || proofSetting.getString("entity").contains(partnerType)) {
                                                // Every proof gets id 0. The spinner position is the
                                                // only link back to qualifiedProofs, which is filled
                                                // in the same order, so both lists must be appended
                                                // together.
                                                proofSpin.add(new SpinnerObject(0, proofList.getJSONObject(j).getString("label")));
                                                qualifiedProofs.put(proofSetting);
                                            }
                                        }
                                    }
                                }
                            }

                            idProofSpinner.setAdapter(new ArrayAdapter(this.mContext, R.layout.spinner_item_newui, proofSpin));
                            idProofSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    try {
                                        // Position i indexes qualifiedProofs directly, relying on
                                        // the spinner list and this array being built in step.
                                        JSONObject proofObj = qualifiedProofs.getJSONObject(i);
                                        idProofLayout.setVisibility(View.VISIBLE);
                                        if (proofObj.has("label"))
                                            idProofLabel.setText(proofObj.getString("label"));
                                        if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                            idProofMandatoryLayout.setVisibility(View.VISIBLE);
                                            // The selection listener can fire repeatedly, so the
                                            // field is added only once to keep mandatoryItems free
                                            // of duplicates.
                                            if (!mandatoryItems.contains(configJson.getString("field"))) {
                                                mandatoryItems.add(configJson.getString("field"));
                                            }
                                        }

                                        if (proofObj.has("image_required") && proofObj.getBoolean("image_required")) {
                                            proofImageLayout.setVisibility(View.VISIBLE);
                                            if (proofObj.has("image_label")) {
                                                proofImageLabel.setText(proofObj.getString("image_label"));
                                                // proofType is set only when the chosen proof needs
                                                // an image and has an image_label. Otherwise it
                                                // keeps its earlier value.
                                                proofType = proofObj.getString("image_label");
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            if (editFlow) {
                                ShelfAnalysisDB proofImageDB = new ShelfAnalysisDB(mContext);
                                // Stored proof lines use rel_field 'license', while the config
                                // field is "licence". Only the first matching row is used.
                                List<OEDataRow> proofImageRows = proofImageDB.selectRaw("rel_field = 'license' and lead_id = " + bundle.getInt("id"));
                                if (proofImageRows.size() > 0) {
                                    for (int j = 0; j < qualifiedProofs.length(); j++) {
                                        JSONObject proofSetting = qualifiedProofs.getJSONObject(j);
                                        // The spinner is moved to every qualified proof whose
                                        // image_label matches the stored image_type, so the last
                                        // match wins. A qualified proof without image_label throws
                                        // here, and the rest of this entry is skipped.
                                        if (proofSetting.getString("image_label").equalsIgnoreCase(proofImageRows.get(0).getString("image_type")))
                                            idProofSpinner.setSelection(j);
                                    }
                                    idProofNumber.setText(proofImageRows.get(0).getString("comment"));
                                    renderImage(proofImage, proofImageRows.get(0));
                                } else {
                                    // With no stored proof line, the number falls back to the
                                    // license value in entity_vals.
                                    if (entityValsJson.has("license")) {
                                        idProofNumber.setText(entityValsJson.getString("license"));
                                    }
                                }
                            }

                            // A newly picked proof image overrides the one loaded from the stored
                            // line.
                            if (proof_file_path != null) {
                                proofImage.setImageBitmap(proof_file_path);
                                proofImage.setVisibility(View.VISIBLE);
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("licence2")) {
                            idProof2Name.setText(configJson.getString("label"));
                            idProof2SelectionLayout.setVisibility(View.VISIBLE);
                            JSONArray proofList = new JSONArray();
                            JSONArray qualifiedProofs = new JSONArray();
                            ApplicationDB appDB = new ApplicationDB(mContext);
                            OEDataRow appRow = appDB.select().get(0);
                            String proofListConst = configJson.getString("list");
                            List<SpinnerObject> proofSpin = new ArrayList<>();
                            if (appRow != null && appRow.hasField("config_json")) {
                                String appConfig = appRow.getString("config_json");
                                JSONObject json = new JSONObject(appConfig);
                                if (json.has(proofListConst)) {
                                    proofList = json.getJSONArray(proofListConst);
                                    for (int j = 0; j < proofList.length(); j++) {
                                        JSONObject proofSetting = proofList.getJSONObject(j);
                                        if (proofSetting.has("entity")) {
                                            if (proofSetting.getString("entity").contains("all") || proofSetting.getString("entity").contains(partnerType)) {
                                                proofSpin.add(new SpinnerObject(0, proofList.getJSONObject(j).getString("label")));
                                                qualifiedProofs.put(proofSetting);
                                            }
                                        }
                                    }
                                }
                            }

                            idProof2Spinner.setAdapter(new ArrayAdapter(this.mContext, R.layout.spinner_item_newui, proofSpin));
                            idProof2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    try {
                                        JSONObject proofObj = qualifiedProofs.getJSONObject(i);
                                        idProof2Layout.setVisibility(View.VISIBLE);
                                        if (proofObj.has("label"))
                                            idProof2Label.setText(proofObj.getString("label"));
                                        if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                            idProof2MandatoryLayout.setVisibility(View.VISIBLE);
                                            if (!mandatoryItems.contains(configJson.getString("field"))) {
                                                mandatoryItems.add(configJson.getString("field"));
                                            }
                                        }

                                        if (proofObj.has("image_required") && proofObj.getBoolean("image_required")) {
                                            proof2ImageLayout.setVisibility(View.VISIBLE);
                                            if (proofObj.has("image_label")) {
                                                proof2ImageLabel.setText(proofObj.getString("image_label"));
                                                // proofType2 keeps its previous value unless the
                                                // selected proof needs an image and has an
                                                // image_label.
                                                proofType2 = proofObj.getString("image_label");
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            if (editFlow) {
                                ShelfAnalysisDB proofImageDB = new ShelfAnalysisDB(mContext);
                                // Rows for the second proof are keyed by rel_field 'license2'.
                                // Only the first row is used.
                                List<OEDataRow> proofImageRows = proofImageDB.selectRaw("rel_field = 'license2' and lead_id = " + bundle.getInt("id"));
                                if (proofImageRows.size() > 0) {
                                    for (int j = 0; j < qualifiedProofs.length(); j++) {
                                        JSONObject proofSetting = qualifiedProofs.getJSONObject(j);
                                        // The last qualified proof whose image_label matches
                                        // image_type wins. One missing image_label throws and ends
                                        // this entry.
                                        if (proofSetting.getString("image_label").equalsIgnoreCase(proofImageRows.get(0).getString("image_type")))
                                            idProof2Spinner.setSelection(j);
                                    }
                                    idProof2Number.setText(proofImageRows.get(0).getString("comment"));
                                    renderImage(proof2Image, proofImageRows.get(0));
                                } else {
                                    if (entityValsJson.has("license2")) {
                                        idProof2Number.setText(entityValsJson.getString("license2"));
                                    }
                                }
                            }

                            // A newly picked second-proof image replaces the stored one.
                            if (proof_file_path2 != null) {
                                proof2Image.setImageBitmap(proof_file_path2);
                                proof2Image.setVisibility(View.VISIBLE);
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("licence3")) {
                            idProof3Name.setText(configJson.getString("label"));
                            idProof3SelectionLayout.setVisibility(View.VISIBLE);
                            JSONArray proofList = new JSONArray();
                            JSONArray qualifiedProofs = new JSONArray();
                            ApplicationDB appDB = new ApplicationDB(mContext);
                            OEDataRow appRow = appDB.select().get(0);
                            String proofListConst = configJson.getString("list");
                            List<SpinnerObject> proofSpin = new ArrayList<>();

                            if (appRow != null && appRow.hasField("config_json")) {
                                String appConfig = appRow.getString("config_json");
                                JSONObject json = new JSONObject(appConfig);
                                if (json.has(proofListConst)) {
                                    proofList = json.getJSONArray(proofListConst);
                                    for (int j = 0; j < proofList.length(); j++) {
                                        JSONObject proofSetting = proofList.getJSONObject(j);
                                        if (proofSetting.has("entity")) {
                                            if (proofSetting.getString("entity").contains("all") || proofSetting.getString("entity").contains(partnerType)) {
                                                proofSpin.add(new SpinnerObject(0, proofList.getJSONObject(j).getString("label")));
                                                qualifiedProofs.put(proofSetting);
                                            }
                                        }
                                    }
                                }
                            }

                            idProof3Spinner.setAdapter(new ArrayAdapter(this.mContext, R.layout.spinner_item_newui, proofSpin));
                            idProof3Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    try {
                                        JSONObject proofObj = qualifiedProofs.getJSONObject(i);
                                        idProof3Layout.setVisibility(View.VISIBLE);
                                        if (proofObj.has("label"))
                                            idProof3Label.setText(proofObj.getString("label"));
                                        if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                            idProof3MandatoryLayout.setVisibility(View.VISIBLE);
                                            if (!mandatoryItems.contains(configJson.getString("field"))) {
                                                mandatoryItems.add(configJson.getString("field"));
                                            }
                                        }

                                        if (proofObj.has("image_required") && proofObj.getBoolean("image_required")) {
                                            proof3ImageLayout.setVisibility(View.VISIBLE);
                                            if (proofObj.has("image_label")) {
                                                proof3ImageLabel.setText(proofObj.getString("image_label"));
                                                // proofType3 changes only when the selected proof
                                                // requires an image with an image_label.
                                                proofType3 = proofObj.getString("image_label");
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            if (editFlow) {
                                ShelfAnalysisDB proofImageDB = new ShelfAnalysisDB(mContext);
                                // Rows for the third proof are keyed by rel_field 'license3'. Only
                                // the first row is used.
                                List<OEDataRow> proofImageRows = proofImageDB.selectRaw("rel_field = 'license3' and lead_id = " + bundle.getInt("id"));
                                if (proofImageRows.size() > 0) {
                                    for (int j = 0; j < qualifiedProofs.length(); j++) {
                                        JSONObject proofSetting = qualifiedProofs.getJSONObject(j);
                                        // The last match wins. A qualified proof without
                                        // image_label throws here.
                                        if (proofSetting.getString("image_label").equalsIgnoreCase(proofImageRows.get(0).getString("image_type")))
                                            idProof3Spinner.setSelection(j);
                                    }
                                    idProof3Number.setText(proofImageRows.get(0).getString("comment"));
                                    renderImage(proof3Image, proofImageRows.get(0));
                                } else {
                                    if (entityValsJson.has("license3")) {
                                        idProof3Number.setText(entityValsJson.getString("license3"));
                                    }
                                }
                            }

                            // A newly picked third-proof image replaces the stored one.
                            if (proof_file_path3 != null) {
                                proof3Image.setImageBitmap(proof_file_path3);
                                proof3Image.setVisibility(View.VISIBLE);
                            }

                        } else if (configJson.getString("field").equalsIgnoreCase("gst_id")) {
                            // The GST entry is kept in gstConfig for use outside this method.
                            gstConfig = configJson;
                            gstLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label")) {
                                gstLabel.setText(configJson.getString("label"));
                                gstImageText.setText("Add " + configJson.getString("label") + " image");
                            }
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                gstMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }

                            // With "verify" on, any GST edit marks it unverified and shows the
                            // verify link again.
                            if (configJson.has("verify") && configJson.getBoolean("verify")) {
                                gst.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        gstVerified = false;
                                        gstVerifyHolder = "update";
                                        gstVerify.setText("Verify GST");
                                        gstVerify.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                                        // If the PAN was filled from this GST, a new GST value
                                        // makes that PAN stale. The PAN is cleared, marked
                                        // unverified and made editable again, undoing the lock
                                        // applied after a successful GST check. pan.setText runs
                                        // while updatedViaGST is still true, so the PAN watcher
                                        // sees the flag and clears it. panVerified is then forced
                                        // back to false by the next line.
                                        if (updatedViaGST) {
                                            pan.setText("");
                                            panVerified = false;
                                            panVerifyHolder = "update";
                                            panVerify.setText("Verify PAN");
                                            panVerify.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                                            updatedViaGST = false;
                                            pan.setFocusable(true);
                                            pan.setFocusableInTouchMode(true);
                                            pan.setEnabled(true);
                                            pan.setCursorVisible(true);
                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                    }
                                });
                                gstVerify.setVisibility(View.VISIBLE);
                                // The GST starts unverified until the check below succeeds or the
                                // edit flow restores a stored flag.
                                gstVerified = false;
                                gstVerifyHolder = "update";
                                gstVerify.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!gst.getText().toString().equalsIgnoreCase("")) {
                                            // A one-element array carries the response from the
                                            // first callable to the second. Captured locals must
                                            // be effectively final, so a plain String could not be
                                            // reassigned. It starts as "" so the second callable
                                            // always has a string to test.
                                            final String[] jsonResponse = {""};
                                            // The first callable only fetches get_gstin_details
                                            // for the entered GST. The second callable reads the
                                            // stored result and updates the form.
                                            final Callable<String> callable = new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    JSONObject paramsObj = new JSONObject();
                                                    paramsObj.put("gst_id", gst.getText().toString());
                                                    OdooSyncResponse reponseObj = new OdooSyncResponse();
                                                    RetailerDB retailerDB = new RetailerDB(mContext);
                                                    reponseObj = retailerDB.callMethod("get_gstin_details", paramsObj, reponseObj);
                                                    jsonResponse[0] = reponseObj.get().result.toString();
                                                    return null;
                                                }
                                            };

                                            final Callable<String> second = new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    String responseString = jsonResponse[0];
                                                    // A result is treated as a failure whenever its text
                                                    // contains "error" anywhere. Otherwise it must parse
                                                    // as a JSON object, or the JSONObject constructor
                                                    // below throws.
                                                    if (responseString.contains("error")) {
                                                        ShowAlertDialog(mContext, "Invalid GST ID", "Please check the GST number entered.");
                                                        // On failure the GST details and the name, ref,
                                                        // mobile and email fields are all cleared. Clearing
                                                        // mobile also fires the mobile watcher.
                                                        gstDetails = new JSONObject();
                                                        name.setText("");
                                                        ref.setText("");
                                                        mobile.setText("");
                                                        email.setText("");
                                                        gstVerified = false;
                                                        gstVerifyHolder = "update";
                                                        gstVerify.setText("Verify GST");
                                                        gstVerify.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                                                    } else {
                                                        gstVerified = true;
                                                        gstVerify.setText("Verified");
                                                        gstVerifyHolder = "update";
                                                        gstVerify.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                                                        JSONObject gstinObj = new JSONObject(responseString);
                                                        if (gstinObj.has("reg_date")) {
                                                            gstDetails.put("reg_date", gstinObj.getString("reg_date"));
                                                        }
                                                        if (gstinObj.has("legal_name")) {
                                                            String legalName = gstinObj.getString("legal_name");
                                                            // Each run of characters other than letters and
                                                            // digits becomes a single space, and the ends are
                                                            // trimmed. For example, "A&B  Traders." becomes "A B
                                                            // Traders".
                                                            String cleanString = legalName.replaceAll("[^a-zA-Z0-9]+", " ");
                                                            cleanString = cleanString.trim();
                                                            gstDetails.put("legal_name", cleanString);
                                                            name.setText(cleanString);
                                                        }
                                                        // When both names are present, the trade name
                                                        // overwrites the legal name just put into the name
                                                        // field. gstDetails keeps the cleaned trade name,
                                                        // while the field gets the string as received.
                                                        if (gstinObj.has("trade_name")) {
                                                            String tradeName = gstinObj.getString("trade_name");
                                                            String cleanString = tradeName.replaceAll("[^a-zA-Z0-9]+", " ");
                                                            cleanString = cleanString.trim();
                                                            gstDetails.put("trade_name", cleanString);
                                                            name.setText(gstinObj.getString("trade_name"));
                                                        }

                                                        if (gstinObj.has("contact_name")) {
                                                            String contactName = gstinObj.getString("contact_name");
                                                            String cleanString = contactName.replaceAll("[^a-zA-Z0-9]+", " ");
                                                            cleanString = cleanString.trim();
                                                            gstDetails.put("contact_name", cleanString);
                                                            ref.setText(gstinObj.getString("contact_name"));
                                                        }

                                                        if (gstinObj.has("contact_phone")) {
                                                            String contactPhone = gstinObj.getString("contact_phone");
                                                            String cleanString = contactPhone.replaceAll("[^a-zA-Z0-9]+", " ");
                                                            cleanString = cleanString.trim();
                                                            gstDetails.put("contact_phone", cleanString);
                                                            mobile.setText(gstinObj.getString("contact_phone"));
                                                        }

                                                        if (gstinObj.has("state")) {
                                                            String state = gstinObj.getString("state");
                                                            String cleanString = state.replaceAll("[^a-zA-Z0-9]+", " ");
                                                            cleanString = cleanString.trim();
                                                            gstDetails.put("state", cleanString);
                                                        }
                                                        if (gstinObj.has("contact_email")) {
                                                            gstDetails.put("contact_email", gstinObj.getString("contact_email"));
                                                            email.setText(gstinObj.getString("contact_email"));
                                                        }

                                                        if (gstinObj.has("city")) {
                                                            String city = gstinObj.getString("city");
                                                            String cleanString = city.replaceAll("[^a-zA-Z0-9]+", " ");
                                                            cleanString = cleanString.trim();
                                                            gstDetails.put("city", cleanString);
                                                        }
                                                        if (gstinObj.has("address")) {
                                                            String address = gstinObj.getString("address");
                                                            String cleanString = address.replaceAll("[^a-zA-Z0-9]+", " ");
                                                            cleanString = cleanString.trim();
                                                            gstDetails.put("address", cleanString);
                                                        }
                                                        if (gstinObj.has("status")) {
                                                            gstDetails.put("status", gstinObj.getString("status"));
                                                        }
                                                        // This is set only on a successful check. A failed
                                                        // check replaces gstDetails with an empty object, so
                                                        // no "verified" key remains.
                                                        gstDetails.put("verified", true);
                                                        //Update the PAN data
                                                        String updated_pan = gst.getText().toString().substring(2, 12);
                                                        // Setting the PAN text fires the PAN watcher while
                                                        // updatedViaGST is still false, so with PAN
                                                        // verification on, the watcher first marks PAN
                                                        // unverified. The lines below then mark it verified
                                                        // again. updatedViaGST is set only after this call,
                                                        // at the end of the block. Moving that flag above
                                                        // this line would make the watcher consume it at
                                                        // once and clear it again.
                                                        pan.setText(updated_pan);
                                                        panVerified = true;
                                                        panVerify.setText("Verified");
                                                        panVerifyHolder = "update";
                                                        panVerify.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                                                        updatedViaGST = true;
                                                        // The PAN field is locked because its value now
                                                        // comes from the verified GST. The GST watcher
                                                        // restores focus, enabled state and cursor when the
                                                        // GST changes.
                                                        pan.setFocusable(false); //This line is to disable focus on the text view
                                                        pan.setEnabled(false);
                                                        pan.setCursorVisible(false);
                                                        pan.setKeyListener(null);
                                                    }
                                                    return null;
                                                }
                                            };
                                            PerformAsyncTask(mContext, "Verifying GST code..", callable, second);
                                        } else {
                                            Toast.makeText(mContext, "Enter GST code to verify.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // Without "verify", GST always counts as verified, whatever is
                                // typed.
                                gst.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        gstVerified = true;
                                        gstVerifyHolder = "";
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                    }
                                });
                                gstVerify.setVisibility(View.GONE);
                                gstVerified = true;
                                gstVerifyHolder = "";
                            }

                            // The photo button is offered only when the config asks for a GST
                            // image.
                            if (configJson.has("image_required") && configJson.getBoolean("image_required")) {
                                addGstPhotoButton.setVisibility(View.VISIBLE);
                                addGstPhotoButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        LeadCreateStage1.this.uploadDocument("gst");
                                    }
                                });
                            }

                            // gst.setText fires the GST watcher, which marks GST unverified. The
                            // stored gst_verified value is therefore read after it, so the saved
                            // state is the one that remains.
                            if (editFlow) {
                                if (entityValsJson.has("gst_id")) {
                                    gst.setText(entityValsJson.getString("gst_id"));
                                }

                                if (configJson.has("verify") && configJson.getBoolean("verify")) {
                                    if (entityValsJson.has("gst_verified")) {
                                        gstVerified = entityValsJson.getBoolean("gst_verified");
                                    } else {
                                        gstVerified = false;
                                    }

                                    gstVerifyHolder = "update";
                                    if (gstVerified) {
                                        gstVerify.setVisibility(View.GONE);
                                    } else {
                                        gstVerify.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    gstVerified = true;
                                    gstVerifyHolder = "";
                                    gstVerify.setVisibility(View.GONE);
                                }

                                //Load the stored GST image
                                ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(mContext);
                                // The stored GST image is looked up by rel_field 'gst' and the
                                // "id" argument. Only the first row is shown.
                                List<OEDataRow> shelfRows = shelfAnalysisDB.selectRaw("rel_field = 'gst' and lead_id = " + bundle.getInt("id"));
                                if (shelfRows.size() > 0) {
                                    renderImage(gstImage, shelfRows.get(0));
                                }
                            }

                            // A GST bitmap picked in this session replaces the stored one.
                            if (gst_file_path != null) {
                                gstImage.setImageBitmap(gst_file_path);
                                gstImage.setVisibility(View.VISIBLE);
                            }


                        } else if (configJson.getString("field").equalsIgnoreCase("pan")) {
                            // The PAN entry is kept in panConfig for use outside this method.
                            panConfig = configJson;
                            panLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                panLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                panMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }
                            if (configJson.has("verify") && configJson.getBoolean("verify")) {
                                pan.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        // updatedViaGST is true only right after the PAN was
                                        // filled from a verified GST. The first change seen in
                                        // that state keeps PAN verified and clears the flag, so
                                        // only later edits mark PAN unverified again. The GST
                                        // watcher depends on this: it clears the PAN while the
                                        // flag is still true, and only then resets panVerified to
                                        // false.
                                        if (updatedViaGST) {
                                            panVerified = true;
                                            panVerify.setText("Verified");
                                            panVerifyHolder = "update";
                                            panVerify.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                                            updatedViaGST = false;
                                        } else {
                                            panVerified = false;
                                            panVerify.setText("Verify PAN");
                                            panVerifyHolder = "update";
                                            panVerify.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                    }
                                });
                                panVerify.setVisibility(View.VISIBLE);
                                // The PAN starts unverified until checked, filled from a verified
                                // GST, or restored from the record.
                                panVerified = false;
                                panVerifyHolder = "update";
                                panVerify.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!pan.getText().toString().equalsIgnoreCase("")) {
                                            final String[] jsonResponse = {""};
                                            // The first callable fetches get_pan_details for the
                                            // entered PAN. The second callable reads
                                            // jsonResponse[0] and applies it.
                                            final Callable<String> callable = new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    JSONObject paramsObj = new JSONObject();
                                                    paramsObj.put("pan", pan.getText().toString());
                                                    OdooSyncResponse reponseObj = new OdooSyncResponse();
                                                    RetailerDB retailerDB = new RetailerDB(mContext);
                                                    reponseObj = retailerDB.callMethod("get_pan_details", paramsObj, reponseObj);
                                                    jsonResponse[0] = reponseObj.get().result.toString();
                                                    return null;
                                                }
                                            };

                                            final Callable<String> second = new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    String responseString = jsonResponse[0];
                                                    // Any response text containing "error" counts as a
                                                    // failure. Unlike the GST check, a failure clears
                                                    // only panDetails and the verified state, and leaves
                                                    // name and ref as they are.
                                                    if (responseString.contains("error")) {
                                                        ShowAlertDialog(mContext, "Invalid PAN ID", "Please check the PAN number entered.");
                                                        panDetails = new JSONObject();
                                                        panVerified = false;
                                                        panVerifyHolder = "update";
                                                        panVerify.setText("Verify PAN");
                                                        panVerify.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                                                    } else {
                                                        panVerified = true;
                                                        panVerify.setText("Verified");
                                                        panVerifyHolder = "update";
                                                        panVerify.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                                                        JSONObject panObj = new JSONObject(responseString);
                                                        // comp_name and contact_name overwrite the name and
                                                        // ref fields only when present in the response.
                                                        if (panObj.has("comp_name")) {
                                                            name.setText(panObj.getString("comp_name"));
                                                        }
                                                        if (panObj.has("contact_name")) {
                                                            ref.setText(panObj.getString("contact_name"));
                                                        }
                                                    }
                                                    return null;
                                                }
                                            };
                                            PerformAsyncTask(mContext, "Verifying PAN Number..", callable, second);
                                        } else {
                                            Toast.makeText(mContext, "Enter PAN code to verify.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // Without "verify", PAN always counts as verified.
                                pan.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                        panVerified = true;
                                        panVerifyHolder = "";
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                    }
                                });
                                panVerify.setVisibility(View.GONE);
                                panVerified = true;
                                panVerifyHolder = "";
                            }

                            if (configJson.has("image_required") && configJson.getBoolean("image_required")) {
                                addPanPhotoButton.setVisibility(View.VISIBLE);
                                addPanPhotoButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        LeadCreateStage1.this.uploadDocument("pan");
                                    }
                                });
                            }

                            // As with GST, pan.setText fires the PAN watcher first. The stored
                            // pan_verified value is applied afterwards so it wins.
                            if (editFlow) {
                                if (entityValsJson.has("pan")) {
                                    pan.setText(entityValsJson.getString("pan"));
                                }

                                if (configJson.has("verify") && configJson.getBoolean("verify")) {
                                    if (entityValsJson.has("pan_verified")) {
                                        panVerified = entityValsJson.getBoolean("pan_verified");
                                    } else {
                                        panVerified = false;
                                    }
                                    panVerifyHolder = "update";
                                    if (panVerified) {
                                        panVerify.setVisibility(View.GONE);
                                    } else {
                                        panVerify.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    panVerified = true;
                                    panVerifyHolder = "";
                                    panVerify.setVisibility(View.GONE);
                                }
                                //Load the stored PAN image
                                ShelfAnalysisDB shelfAnalysisDB = new ShelfAnalysisDB(mContext);
                                // The stored PAN image is looked up by rel_field 'pan'. Only the
                                // first row is shown.
                                List<OEDataRow> shelfRows = shelfAnalysisDB.selectRaw("rel_field = 'pan' and lead_id = " + bundle.getInt("id"));
                                if (shelfRows.size() > 0) {
                                    renderImage(panImage, shelfRows.get(0));
                                }
                            }
                            // A PAN bitmap picked in this session replaces the stored one.
                            if (pan_file_path != null) {
                                panImage.setImageBitmap(pan_file_path);
                                panImage.setVisibility(View.VISIBLE);
                            }


                        } else if (configJson.getString("field").equalsIgnoreCase("upi_id")) {
                            upiLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                upiLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                upiMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }
                            if (editFlow) {
                                if (entityValsJson.has("upi_id")) {
                                    upi.setText(entityValsJson.getString("upi_id"));
                                }
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("class_type")) {
                            List<SpinnerObject> classtypes = new ArrayList<>();
                            try {
                                // The placeholder takes position 0, and class names get ids 1 and
                                // up, so each id equals its spinner position.
                                classtypes.add(new SpinnerObject(0, "Select a Type."));
                                ApplicationDB appDB = new ApplicationDB(mContext);
                                OEDataRow appRow = appDB.select().get(0);
                                if (appRow.hasField("config_json")) {
                                    JSONObject jsonObject = appRow.getJSON("config_json");
                                    if (jsonObject.has("class")) {
                                        JSONArray classJson = jsonObject.getJSONArray("class");
                                        if (classJson.length() > 0) {
                                            for (int typeIndex = 0; typeIndex < classJson.length(); typeIndex++) {
                                                classtypes.add(new SpinnerObject(typeIndex + 1, classJson.getString(typeIndex)));
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // The placeholder guarantees at least one item, so the adapter is
                            // always set.
                            if (classtypes.size() > 0) {
                                classTypeSpinner.setAdapter(new ArrayAdapter(this.mContext, R.layout.spinner_item_newui, classtypes));
                            }

                            classTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Position 0 is the placeholder and clears the selection.
                                    if (i > 0)
                                        selectedClass = classtypes.get(i).getValue();
                                    else selectedClass = "";
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });


                            classLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                classTypeLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                classMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }
                            if (editFlow) {
                                if (entityValsJson.has("class_type")) {
                                    // This uses the same zero-based position counting as the beat
                                    // lookup, but without a break. If two class names match
                                    // case-insensitively, the last one is selected.
                                    int typeIndex_ = 0;
                                    for (SpinnerObject so : classtypes) {
                                        typeIndex_++;
                                        if (so.getValue().equalsIgnoreCase(entityValsJson.getString("class_type"))) {
                                            typeIndex_--;
                                            classTypeSpinner.setSelection(typeIndex_);
                                        }

                                    }
                                }
                            }
                            // selectedClass is a field set by the listener below, so a class
                            // picked during an earlier render is selected again when the form is
                            // redrawn. This runs after the edit-flow selection and takes
                            // precedence over it.
                            if (!selectedClass.equalsIgnoreCase("")) {
                                int typeIndex_ = 0;
                                for (SpinnerObject so : classtypes) {
                                    typeIndex_++;
                                    if (so.getValue().equalsIgnoreCase(selectedClass)) {
                                        typeIndex_--;
                                        classTypeSpinner.setSelection(typeIndex_);
                                    }

                                }
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("priority")) {
                            List<SpinnerObject> priorities = new ArrayList<>();
                            try {
                                // This list is fixed, so the position equals the stored priority
                                // number: 1 Hot, 2 Warm, 3 Cold. A stored 0 selects the
                                // placeholder.
                                priorities.add(new SpinnerObject(0, "Select a Priority."));
                                priorities.add(new SpinnerObject(1, "Hot"));
                                priorities.add(new SpinnerObject(2, "Warm"));
                                priorities.add(new SpinnerObject(3, "Cold"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (priorities.size() > 0) {
                                priorityTypeSpinner.setAdapter(new ArrayAdapter(this.mContext, R.layout.spinner_item_newui, priorities));
                            }

                            priorityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    if (i > 0)
                                        selectedPriority = priorities.get(i).getValue();
                                    else selectedPriority = "";
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });


                            priorityTypeLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                priorityTypeLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                priorityMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }
                            if (editFlow) {
                                if (existingRetailerRow.hasField("priority")) {
                                    // The stored priority integer is used directly as the spinner
                                    // position, relying on the fixed order above.
                                    priorityTypeSpinner.setSelection(existingRetailerRow.getInt("priority"));
                                }
                            }
                            // This restores a priority picked in an earlier render. It overrides
                            // the stored priority applied just above.
                            if (!selectedPriority.equalsIgnoreCase("")) {
                                int typeIndex_ = 0;
                                for (SpinnerObject so : priorities) {
                                    typeIndex_++;
                                    if (so.getValue().equalsIgnoreCase(selectedPriority)) {
                                        typeIndex_--;
                                        priorityTypeSpinner.setSelection(typeIndex_);
                                    }

                                }
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("program_type")) {
                            List<SpinnerObject> progTypeCategory = new ArrayList<>();
                            try {
                                progTypeCategory.add(new SpinnerObject(0, "Select a Type."));
                                ProgramTypeDB programTypeDB = new ProgramTypeDB(mContext);
                                // Only program types with active = 'true' are listed after the
                                // placeholder.
                                List<OEDataRow> progTypeRows = programTypeDB.selectRaw("active = 'true'");
                                for (OEDataRow progTypeRow : progTypeRows) {
                                    progTypeCategory.add(new SpinnerObject(progTypeRow.getInt("id"), progTypeRow.getString("name")));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                programMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }

                            if (progTypeCategory.size() > 0) {
                                programTypeSpinner.setAdapter(new ArrayAdapter(this.mContext, R.layout.spinner_item_newui, progTypeCategory));
                            }

                            programTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // The placeholder has id 0, so selectedProgType is 0 when no
                                    // type is chosen.
                                    selectedProgType = (Integer) progTypeCategory.get(i).getId();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            programTypeLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                programTypeLabel.setText(configJson.getString("label"));
                            if (editFlow) {
                                if (entityValsJson.has("program_type")) {
                                    int typeIndex_ = 0;
                                    for (SpinnerObject so : progTypeCategory) {
                                        typeIndex_++;
                                        // getId() is compared with equals against a boxed int, so
                                        // the stored program type must match an id from the active
                                        // list.
                                        if (so.getId().equals(entityValsJson.getInt("program_type"))) {
                                            typeIndex_--;
                                            programTypeSpinner.setSelection(typeIndex_);
                                        }

                                    }
                                }
                            }
                            // selectedProgType survives between renders. A program type picked
                            // earlier is reselected here, after and over the edit-flow value.
                            if (selectedProgType > 0) {
                                int typeIndex_ = 0;
                                for (SpinnerObject so : progTypeCategory) {
                                    typeIndex_++;
                                    if (so.getId().equals(selectedProgType)) {
                                        typeIndex_--;
                                        programTypeSpinner.setSelection(typeIndex_);
                                    }

                                }
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("parent_id")) {
                            List<SpinnerObject> parentOutlets = new ArrayList<>();
                            if (configJson.has("label"))
                                parentOutletLabel.setText(configJson.getString("label"));
                            else
                                parentOutletLabel.setText("Parent Outlet");

                            // Only active chains are listed, filtered by partner type and by
                            // entity type, with rows of type 0 or null always included. For
                            // example, partner type "retailer" with entity 5 gives: active =
                            // 'true' and partner_type = 'retailer' and (retailer_type = 5 or
                            // retailer_type = 0 or retailer_type is null). Single quotes in the
                            // partner type are doubled so the literal stays closed.
                            String queryString = "active = 'true'";
                            try {
                                if (!partnerType.equalsIgnoreCase(""))
                                    queryString += " and partner_type = '" + partnerType.replace("'", "''") + "'";
                                if (selectedEntityID > 0)
                                    queryString += " and (retailer_type = " + selectedEntityID + " or retailer_type = 0 or retailer_type is null)";
                                else queryString += " and (retailer_type = 0 or retailer_type is null)";
                                // The placeholder text is built from the label set just above, so
                                // the label has to be assigned first.
                                parentOutlets.add(new SpinnerObject(0, "Select a " + parentOutletLabel.getText() + "."));
                                ResPartnerChainDB storeDB = new ResPartnerChainDB(mContext);
                                List<OEDataRow> listItems = storeDB.selectRaw(queryString);
                                for (OEDataRow listItem : listItems)
                                    parentOutlets.add(new SpinnerObject(listItem.getInt("id"), listItem.getString("name")));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                parentOutletMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }

                            if (parentOutlets.size() > 0) {
                                parentOutletSpinner.setAdapter(new ArrayAdapter(this.mContext, R.layout.spinner_item_newui, parentOutlets));
                            }

                            parentOutletSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Picking a parent copies its GST, PAN, mobile, phone and
                                    // email into the form, and blanks any that the parent lacks.
                                    // Each setText fires that field's watcher, so the verification
                                    // flags are reset. The placeholder has id 0 and leaves the
                                    // fields untouched.
                                    selectedParentID = (Integer) parentOutlets.get(i).getId();
                                    if (selectedParentID > 0) {
                                        try {
                                            ResPartnerChainDB partnerDB = new ResPartnerChainDB(mContext);
                                            OEDataRow chainRow = partnerDB.select(selectedParentID);
                                            if (chainRow != null) {
                                                if (chainRow.hasField("gst_id") && !chainRow.getString("gst_id").equalsIgnoreCase("")) {
                                                    gst.setText(chainRow.getString("gst_id"));
                                                } else {
                                                    gst.setText("");
                                                }

                                                if (chainRow.hasField("pan") && !chainRow.getString("pan").equalsIgnoreCase("")) {
                                                    pan.setText(chainRow.getString("pan"));
                                                } else {
                                                    pan.setText("");
                                                }

                                                if (chainRow.hasField("mobile") && !chainRow.getString("mobile").equalsIgnoreCase("")) {
                                                    mobile.setText(chainRow.getString("mobile"));
                                                } else {
                                                    mobile.setText("");
                                                }

                                                if (chainRow.hasField("phone") && !chainRow.getString("phone").equalsIgnoreCase("")) {
                                                    phone.setText(chainRow.getString("phone"));
                                                } else {
                                                    phone.setText("");
                                                }

                                                if (chainRow.hasField("email") && !chainRow.getString("email").equalsIgnoreCase("")) {
                                                    email.setText(chainRow.getString("email"));
                                                } else {
                                                    email.setText("");
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // A lookup failure here is rethrown unchecked rather
                                            // than logged.
                                            throw new RuntimeException(ex);
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            parentOutletLayout.setVisibility(View.VISIBLE);

                            if (editFlow) {
                                if (entityValsJson.has("parent_outlet")) {
                                    int typeIndex_ = 0;
                                    for (SpinnerObject so : parentOutlets) {
                                        typeIndex_++;
                                        if (so.getId().equals(entityValsJson.getInt("parent_outlet"))) {
                                            typeIndex_--;
                                            parentOutletSpinner.setSelection(typeIndex_);
                                        }

                                    }
                                }
                            }

                            // This reselects a parent picked in an earlier render, taking
                            // precedence over the stored parent_outlet.
                            if (selectedParentID > 0) {
                                int typeIndex_ = 0;
                                for (SpinnerObject so : parentOutlets) {
                                    typeIndex_++;
                                    if (so.getId().equals(selectedParentID)) {
                                        typeIndex_--;
                                        parentOutletSpinner.setSelection(typeIndex_);
                                    }
                                }
                            }

                        } else if (configJson.getString("field").equalsIgnoreCase("target")) {
                            potentialLayout.setVisibility(View.VISIBLE);
                            if (configJson.has("label"))
                                potentialLabel.setText(configJson.getString("label"));

                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                potentialMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }

                            if (editFlow) {
                                if (existingRetailerRow.hasField("planned_revenue")) {
                                    potential.setText(existingRetailerRow.getString("planned_revenue"));
                                }
                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("payment_mode")) {
                            paymentModeLayout.setVisibility(View.VISIBLE);
                            // Cash is checked by default. A stored "credit" payment mode switches
                            // to credit, and any other stored value leaves cash checked.
                            cash.setChecked(true);
                            if (configJson.has("label"))
                                paymentLabel.setText(configJson.getString("label"));
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                paymentMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }
                            if (editFlow) {
                                if (entityValsJson.has("payment_mode")) {
                                    if (entityValsJson.getString("payment_mode").equalsIgnoreCase("cash"))
                                        cash.setChecked(true);
                                    else if (entityValsJson.getString("payment_mode").equalsIgnoreCase("credit"))
                                        credit.setChecked(true);
                                }

                                // The credit limit and credit days are prefilled whenever present,
                                // whichever payment mode is stored.
                                if (entityValsJson.has("credit_limit"))
                                    creditLimit.setText(entityValsJson.getString("credit_limit"));
                                if (entityValsJson.has("cl_days"))
                                    creditDays.setText(entityValsJson.getString("cl_days"));

                            }
                        } else if (configJson.getString("field").equalsIgnoreCase("verticalMapping")) {
                            verticalMappingParentLayout.setVisibility(View.VISIBLE);
                            mapVertical.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showVerticalMappingPopup(mContext);
                                }
                            });
                            if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                vmMandatoryLayout.setVisibility(View.VISIBLE);
                                mandatoryItems.add(configJson.getString("field"));
                            }
                            List<OEDataRow> verticalMaps = new ArrayList<>();
                            // Stored verticals are read from param_json only in the edit flow and
                            // only while the static list is empty. A list already held in
                            // verticalMappingList is shown as is and is never rebuilt from the
                            // record here.
                            if (editFlow && paramJson.has("verticals") && verticalMappingList.size() == 0) {
                                JSONArray verticalLineArray = paramJson.getJSONArray("verticals");
                                for (int j = 0; j < verticalLineArray.length(); j++) {
                                    JSONObject verticalLine = verticalLineArray.getJSONObject(j);
                                    OEDataRow verticalRow = new OEDataRow();
                                    // Lines without supplier_id get id 0 and the label "Not Set",
                                    // which keeps them out of the drawn list.
                                    if (!verticalLine.has("supplier_id")) {
                                        verticalRow.put("supplier_id", 0);
                                        verticalRow.put("supplier", "Not Set");
                                    } else {
                                        verticalRow.put("supplier_id", verticalLine.getInt("supplier_id"));
                                        DistributorDB distributorDB = new DistributorDB(mContext);
                                        // If the distributor is not found, no "supplier" key is
                                        // set, and the row is drawn with an empty supplier name.
                                        OEDataRow distributorRow = distributorDB.select(verticalLine.getInt("supplier_id"));
                                        if (distributorRow != null && distributorRow.hasField("name")) {
                                            verticalRow.put("supplier", distributorRow.getString("name"));
                                        }
                                    }

                                    if (verticalLine.has("salesman_id"))
                                        verticalRow.put("salesman_id", verticalLine.getInt("salesman_id"));

                                    if (verticalLine.has("config_json")) {
                                        String vstring = verticalLine.getString("config_json");
                                        // The potential is read from a JSON string nested in the
                                        // line's config_json. It is 0 when the string or key is
                                        // absent.
                                        JSONObject vjson = new JSONObject(vstring);
                                        if (vjson.has("potential"))
                                            verticalRow.put("potential", vjson.getInt("potential"));
                                        else verticalRow.put("potential", 0);
                                    } else {
                                        verticalRow.put("potential", 0);
                                    }


                                    // Without bg_id, the vertical is stored as id 0 with an empty
                                    // name.
                                    if (verticalLine.has("bg_id")) {
                                        verticalRow.put("vertical_id", verticalLine.getInt("bg_id"));
                                        BeatPlanTypeDB bptDB = new BeatPlanTypeDB(mContext);
                                        OEDataRow bptRow = bptDB.select(verticalLine.getInt("bg_id"));
                                        if (bptRow != null && bptRow.hasField("name")) {
                                            verticalRow.put("vertical", bptRow.getString("name"));
                                        }
                                    } else {
                                        verticalRow.put("vertical_id", 0);
                                        verticalRow.put("vertical", "");
                                    }
                                    verticalMaps.add(verticalRow);
                                }
                                // The static list is replaced with the rows built from param_json,
                                // so later renders take the else branch and reuse them.
                                verticalMappingList = verticalMaps;
                            } else {
                                verticalMaps = verticalMappingList;
                            }

                            if (verticalMaps.size() > 0) {
                                noVerticalsMapped.setVisibility(View.GONE);
                                // Old rows are removed before redrawing so that repeated renders
                                // do not stack duplicates. This happens only when there is at
                                // least one map to draw.
                                verticalMapsLayout.removeAllViews();
                                for (OEDataRow verticalMap : verticalMaps) {

                                    // Only rows with a supplier id above 0 are drawn. Stored lines
                                    // without supplier_id get id 0 and "Not Set", and so are kept
                                    // in the list but never shown.
                                    if (verticalMap.hasField("supplier_id") && verticalMap.getInt("supplier_id") > 0) {
                                        LayoutInflater mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        LinearLayout verticalMapLayout = (LinearLayout) mInflater.inflate(R.layout.vertical_map_list_item, null);
                                        TextView supplier = (TextView) verticalMapLayout.findViewById(R.id.supplierName),
                                                vertical = (TextView) verticalMapLayout.findViewById(R.id.verticalName),
                                                vpotential = (TextView) verticalMapLayout.findViewById(R.id.potential),
                                                user = (TextView) verticalMapLayout.findViewById(R.id.userName);

                                        // Rows without a salesman show "NA".
                                        if (!verticalMap.hasField("salesman_id")) {
                                            user.setText("NA");
                                        } else {
                                            try {
                                                ResUsersDB userDB = new ResUsersDB(mContext);
                                                OEDataRow userRow = userDB.select(verticalMap.getInt("salesman_id"));
                                                if (userRow != null) {
                                                    user.setText(userRow.getString("user_name"));
                                                } else {
                                                    user.setText("NA");
                                                }
                                            } catch (Exception e) {
                                                user.setText("NA");
                                                // A failed user lookup is rethrown unchecked after
                                                // setting "NA".
                                                throw new RuntimeException(e);
                                            }
                                        }
                                        if (verticalMap.hasField("supplier"))
                                            supplier.setText(verticalMap.getString("supplier"));
                                        if (verticalMap.hasField("vertical"))
                                            vertical.setText(verticalMap.getString("vertical"));
                                        if (verticalMap.hasField("potential"))
                                            vpotential.setText(verticalMap.getString("potential"));
                                        else vpotential.setText("0");

                                        verticalMapsLayout.addView(verticalMapLayout);
                                    }
                                }
                            }
                        }

                        // Every entry that has a field, handled or not, also shows the description row
                        descriptionLayout.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Verified fields are updated only in the edit flow, after every entry has been
            // handled, so the final field values are seen. Any failure is rethrown unchecked.
            if (editFlow) {
                try {
                    updateVerfiedFields(existingRetailerRow);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            // With no config, every configurable row is hidden. Only the influencer type row is
            // shown, and only for sale leads.
            nameLayout.setVisibility(View.GONE);
            if (lead_type.equalsIgnoreCase("sale"))
                influencerTypeLayout.setVisibility(View.VISIBLE);
            else
                influencerTypeLayout.setVisibility(View.GONE);
            refLayout.setVisibility(View.GONE);
            tanLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            descriptionLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            leadImageLayout.setVisibility(View.GONE);
            idProofLayout.setVisibility(View.GONE);
            idProof2Layout.setVisibility(View.GONE);
            idProof3Layout.setVisibility(View.GONE);
            proofImageLayout.setVisibility(View.GONE);
            proof2ImageLayout.setVisibility(View.GONE);
            proof3ImageLayout.setVisibility(View.GONE);
            gstLayout.setVisibility(View.GONE);
            panLayout.setVisibility(View.GONE);
            upiLayout.setVisibility(View.GONE);
            classLayout.setVisibility(View.GONE);
            programTypeLayout.setVisibility(View.GONE);
            potentialLayout.setVisibility(View.GONE);
            parentOutletLayout.setVisibility(View.GONE);
            priorityTypeLayout.setVisibility(View.GONE);
            paymentModeLayout.setVisibility(View.GONE);
            verticalMappingParentLayout.setVisibility(View.GONE);
            nameMandatoryLayout.setVisibility(View.GONE);
            refMandatoryLayout.setVisibility(View.GONE);
            tanMandatoryLayout.setVisibility(View.GONE);
            mobileMandatoryLayout.setVisibility(View.GONE);
            phoneMandatoryLayout.setVisibility(View.GONE);
            emailMandatoryLayout.setVisibility(View.GONE);
            addressMandatoryLayout.setVisibility(View.GONE);
            leadImageMandatoryLayout.setVisibility(View.GONE);
            idProofMandatoryLayout.setVisibility(View.GONE);
            idProof2MandatoryLayout.setVisibility(View.GONE);
            idProof3MandatoryLayout.setVisibility(View.GONE);
            proofImageMandatoryLayout.setVisibility(View.GONE);
            proof2ImageMandatoryLayout.setVisibility(View.GONE);
            proof3ImageMandatoryLayout.setVisibility(View.GONE);
            idProofSelectionLayout.setVisibility(View.GONE);
            idProof2SelectionLayout.setVisibility(View.GONE);
            idProof3SelectionLayout.setVisibility(View.GONE);
            gstMandatoryLayout.setVisibility(View.GONE);
            panMandatoryLayout.setVisibility(View.GONE);
            upiMandatoryLayout.setVisibility(View.GONE);
            classMandatoryLayout.setVisibility(View.GONE);
            priorityMandatoryLayout.setVisibility(View.GONE);
            programMandatoryLayout.setVisibility(View.GONE);
            parentOutletMandatoryLayout.setVisibility(View.GONE);
            potentialMandatoryLayout.setVisibility(View.GONE);
            paymentMandatoryLayout.setVisibility(View.GONE);
        }
    }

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

    private void uploadDocument(final String type) {
        FileHelper.imageCaptureIntent(mContext);
        new AppScope(mContext).main().setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap = null;
                    if (requestCode == Crop.REQUEST_PICK) {
                        CameraHelper.beginCrop(mContext, data.getData(), 2);
                    } else if (requestCode == 1) {
                        File croppedPhotoFile = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (croppedPhotoFile.exists()) {
                            CameraHelper.beginCrop(mContext, Uri.fromFile(croppedPhotoFile), 1);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        bitmap = CameraHelper.handleCrop(data, 360);
                        if (bitmap != null) {
                            String file_name = "pc" + "_" + new Date().getTime() + ".jpg";
                            FileHelper.StoreImage(mContext, bitmap, file_name);
                            if (type.equalsIgnoreCase("entity_image")) {
                                lead_image_path = file_name;
                                lead_file_path = bitmap;

                                leadImage.setImageBitmap(lead_file_path);
                                leadImage.setVisibility(View.VISIBLE);
                            } else if (type.equalsIgnoreCase("proof_image")) {
                                proof_file_path = bitmap;

                                proofImage.setImageBitmap(proof_file_path);
                                proofImage.setVisibility(View.VISIBLE);
                            } else if (type.equalsIgnoreCase("proof2_image")) {
                                proof_file_path2 = bitmap;

                                proof2Image.setImageBitmap(proof_file_path2);
                                proof2Image.setVisibility(View.VISIBLE);
                            } else if (type.equalsIgnoreCase("proof3_image")) {
                                proof_file_path3 = bitmap;

                                proof3Image.setImageBitmap(proof_file_path3);
                                proof3Image.setVisibility(View.VISIBLE);
                            } else if (type.equalsIgnoreCase("gst")) {
                                gst_file_path = bitmap;

                                gstImage.setImageBitmap(gst_file_path);
                                gstImage.setVisibility(View.VISIBLE);
                            } else if (type.equalsIgnoreCase("pan")) {
                                pan_file_path = bitmap;

                                panImage.setImageBitmap(pan_file_path);
                                panImage.setVisibility(View.VISIBLE);
                            }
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
    }

    private void onMapViewLoaded(GoogleMap googleMap) {
        if (googleMap != null && mapsSupported) {
            final double finalLatitude = latVal;
            final double finalLongitude = longVal;

            if (finalLatitude != 0.0 && finalLongitude != 0.0) {
                try {
                    if (marker == null) {
                        marker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(finalLatitude, finalLongitude))
                                .title(name.getText().toString())
                                .snippet("Click on the map to edit Location."));
                        marker.showInfoWindow();
                    } else {
                        marker.setPosition(new LatLng(finalLatitude, finalLongitude));
                        marker.setTitle(name.getText().toString());
                    }
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(finalLatitude, finalLongitude), 17f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    showLocationPickerDialog(finalLatitude, finalLongitude);
                }
            });

        }
    }

    @Override
    public void onLocationSelected(LatLng latLng) {
        new FetchLocation(getActivity(), latLng.latitude, latLng.longitude, (ImageView)
                getControls().get(db(getActivity()).getLatitudeKey() + "_image"), true).execute();
    }

    public void showLocationPickerDialog(double latitude, double longitude) {
        LocationPicker picker = new LocationPicker(latitude, longitude, false);
        picker.setTargetFragment(this, 498);
        picker.show(getActivity().getSupportFragmentManager(), "LocationPicker");
    }

    private void startOTPVerification(final Context context, final String mobileNumber) {
        if (mobileNumber != null && !mobileNumber.equalsIgnoreCase("")) {
            otpAsyncCall(context, mobileNumber);
        } else {
            Toast.makeText(context, "Kindly Update the Retailer with Valid Mobile Number", Toast.LENGTH_SHORT).show();
        }
    }

    public void otpAsyncCall(Context mContext, final String mobileNumber) {
        final Context ctx = mContext;
        PerformAsyncTask(mContext, "Generating OTP . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    RetailerDB retailerDB = new RetailerDB(ctx);
                    OdooSyncResponse response = new OdooSyncResponse();
                    JSONObject params = new JSONObject();
                    params.put("mobile", mobileNumber);
                    params.put("type", "Lead Verify OTP");
                    response = retailerDB.callMethod("generateCustomOTP", params, response);
                    otpForVerification = response.get().result.getString("otp");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                showVerificationPopup(ctx, mobileNumber);
                return null;
            }
        });
    }

    private void showVerificationPopup(final Context ctx, final String mObile) {
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.otp_verfication_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText first = (EditText) popupView.findViewById(R.id.verification_first);
        final EditText second = (EditText) popupView.findViewById(R.id.verification_second);
        final EditText third = (EditText) popupView.findViewById(R.id.verification_third);
        final EditText fourth = (EditText) popupView.findViewById(R.id.verification_fourth);
        final EditText fifth = (EditText) popupView.findViewById(R.id.verification_fifth);
        final EditText sixth = (EditText) popupView.findViewById(R.id.verification_sixth);

        final TextView mobileTxv = (TextView) popupView.findViewById(R.id.mobile_txv);

        final Button submitButton = (Button) popupView.findViewById(R.id.btn_verification);
        Button resendSMS = (Button) popupView.findViewById(R.id.btn_resend_sms);
        TextView cancelNumPopup = (TextView) popupView.findViewById(R.id.cancelNumButton);


        resendSMS.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                PerformAsyncTask(ctx, "Generating OTP . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            RetailerDB retailerDB = new RetailerDB(mContext);
                            OdooSyncResponse response = new OdooSyncResponse();
                            JSONObject params = new JSONObject();
                            params.put("mobile", mObile);
                            params.put("type", "Lead Verify OTP");
                            response = retailerDB.callMethod("generateCustomOTP", params, response);
                            otpForVerification = response.get().result.getString("otp");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        Toast.makeText(ctx, "OTP Sent", Toast.LENGTH_SHORT).show();
                        return null;
                    }
                });
            }
        });
        if (!mObile.equalsIgnoreCase("")) {
            mobileTxv.setText(mObile);
        } else {
            mobileTxv.setText("Mobile number not found.");
        }

        first.requestFocus();

        first.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (first.getText().length() > 0) {
                    second.requestFocus();
                }
            }
        });
        second.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (second.getText().length() > 0) {
                    third.requestFocus();
                }
            }
        });
        third.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (third.getText().length() > 0) {
                    fourth.requestFocus();
                }
            }
        });
        fourth.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (fourth.getText().length() > 0) {
                    fifth.requestFocus();
                }
            }
        });
        fifth.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (fifth.getText().length() > 0) {
                    sixth.requestFocus();
                }
            }
        });


        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredOtp = first.getText().toString() + second.getText().toString() + third.getText().toString()
                        + fourth.getText().toString() + fifth.getText().toString() + sixth.getText().toString();
                try {
                    if (otpForVerification.equalsIgnoreCase(enteredOtp)) {
                        try {
                            otpTextView.setText("OTP Verified");
                            otpTextView.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
                            mobileOTPVerified = true;

                            otpVerify = "update";
                            new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mobileOTPVerified = false;
                        otpTextView.setText("OTP Unverified");
                        otpVerify = "update";
                        otpTextView.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        Toast.makeText(ctx, "Wrong OTP, Kindly check again", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        submitButton.setOnClickListener(onClickListener);

        cancelNumPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });


        popupWindow.setFocusable(true);
        first.setFocusable(true);
        first.requestFocus();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);

            }
        });

        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    public static String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        String encodedImage = "";
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteFormat = stream.toByteArray();
        encodedImage = Base64.encodeToString(byteFormat, Base64.NO_WRAP);
        return encodedImage;
    }

    private static void uploadLeadsGallery(Context mContext, Bundle data, String base64,
                                           String image_type, long lead_id, String rel_field) throws Exception {
        OEValues values = new OEValues();
        values.put("lead_id", lead_id);
        values.put("datas", base64);
        values.put("name", image_type + "-" + data.getString("name"));
        values.put("create_date", OEDate.getDate());
        values.put("visibility", "");
        values.put("after_datas", "");
        values.put("after_visibility", "");
        values.put("categ_id", 0);
        values.put("image_type", image_type);
        values.put("rel_field", rel_field);
        values.put("comment", data.getString(rel_field));

        List<OEDataRow> rows = new ShelfAnalysisDB(mContext).selectRaw("rel_field"
                + " = '" + rel_field + "' and lead_id = " + lead_id);
        if (rows.size() > 0) {
            new ShelfAnalysisDB(mContext).update(values, rows.get(0).getInt("id"));
        } else {
            new ShelfAnalysisDB(mContext).create(values);
        }
    }

    private void renderImage(ImageView imageView, OEDataRow revisitRow) {
        if (revisitRow != null) {
            imageView.setVisibility(View.VISIBLE);
            if (revisitRow.hasField("datas") && revisitRow.getString("datas") != null
                    && !"".equals(revisitRow.getString("datas"))) {
                String datas = revisitRow.getString("datas");
                imageView.setImageBitmap(Base64Helper.getBitmapImage(mContext, datas));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 0, 0, 0);
            } else if (revisitRow.hasField("id") && revisitRow.getInt("id") > 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(6, 0, 6, 6);
                params.gravity = 17;
                new RetailAuditAddImageFragment.LazyLoad(getActivity(), imageView, params,
                        revisitRow, "datas").execute();
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView.setBackgroundResource(R.drawable.ic_shelf);
                imageView.setPadding(150, 150, 150, 150);
            }
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    private void showVerticalMappingPopup(Context mContext) {
        final LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.vertical_mapping_popup, null);


        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button okButton = (Button) customView.findViewById(R.id.okNumButton);

        // Copy the current mappings for the adapter
        List<OEDataRow> mapList = new ArrayList<>();
        // The adapter gets its own copy, so edits in the popup reach the shared list only when OK
        // reads them back.
        if (verticalMappingList.size()>0) {
            mapList.addAll(verticalMappingList);
        }

        boolean disableVertical = false;
        // Verticals are locked only for a verified source whose "param_json" already lists at
        // least one vertical. A missing or unparsable "param_json" leaves config_json empty, so
        // nothing is locked.
        if (verifedSource) {
            // Check if mapping is available
            JSONObject config_json = new JSONObject();
            if (existingRetailerRow.hasField("param_json")) {
                try {
                    config_json = new JSONObject(existingRetailerRow.getString("param_json"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (config_json.has("verticals")) {
                try {
                    if (config_json.getJSONArray("verticals").length()>0) {
                        disableVertical = true;
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        RecyclerView verticalListView = customView.findViewById(R.id.verticals_list);
        PartnerVerticalMapAdapter pvmaAdapter = new PartnerVerticalMapAdapter(mapList,mContext,disableVertical);
        verticalListView.setAdapter(pvmaAdapter);
        verticalListView.setHasFixedSize(true);
        verticalListView.setNestedScrollingEnabled(false);
        pvmaAdapter.notifyDataSetChanged();
        verticalListView.setLayoutManager(new LinearLayoutManager(mContext));

        // Create Mapping Row
        if (pvmaAdapter.getVerticalMaps().size()==0) {
            createMapping();
            // createMapping appended to the shared list, so here the adapter holds that list
            // itself rather than a copy.
            pvmaAdapter.setData(verticalMappingList);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read the mappings back from the adapter
                verticalMappingList = pvmaAdapter.getVerticalMaps();
                if (verticalMappingList.size()>0) {
                    noVerticalsMapped.setVisibility(View.GONE);  // Hide
                    verticalMapsLayout.removeAllViews();
                    for (OEDataRow m : verticalMappingList) {
                        // Only rows with a supplier chosen are rendered. Default rows keep
                        // supplier_id 0 and are skipped.
                        if (m.hasField("supplier_id") && m.getInt("supplier_id") > 0) {
                            // add to layout
                            // Inflate the layout
                            final LayoutInflater layInflater = (LayoutInflater) mContext
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout customLayout = (LinearLayout) layInflater.inflate(R.layout.vertical_map_list_item, null);

                            TextView supplierName = customLayout.findViewById(R.id.supplierName);
                            TextView verticalName = customLayout.findViewById(R.id.verticalName);
                            // This local shadows the potential field of the fragment.
                            TextView potential = customLayout.findViewById(R.id.potential);
                            TextView userName = customLayout.findViewById(R.id.userName);

                            if (m.hasField("salesman_id")) {

                                try {
                                    ResUsersDB resUserDB = new ResUsersDB(mContext);
                                    OEDataRow selectedUser = resUserDB.select(m.getInt("salesman_id"));
                                    if (selectedUser!=null) {
                                        userName.setText(selectedUser.getString("user_name"));
                                    }else{
                                        userName.setText("NA");
                                    }
                                } catch (Exception e) {
                                    userName.setText("NA");
                                    throw new RuntimeException(e);
                                }

                            } else {
                                userName.setText("NA");
                            }

                            if (m.hasField("supplier")) {
                                supplierName.setText(m.getString("supplier"));
                            }

                            if (m.hasField("vertical")) {
                                verticalName.setText(m.getString("vertical"));
                            }

                            if (m.hasField("potential")) {
                                potential.setText(m.getString("potential"));
                            }else{
                                potential.setText(m.getString("potential"));
                            }

                            verticalMapsLayout.addView(customLayout);
                        }
                    }
                }else{
                    noVerticalsMapped.setVisibility(View.VISIBLE);  // Show
                }

                // Dismiss
                popupWindow.dismiss();
                // The foreground alpha is reset to 0 on OK, on cancel and in the dismiss listener.
                // Every close path undims the main frame, and repeating the reset does no harm.
                AppScope g = new AppScope(mContext);
                g.main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope g = new AppScope(mContext);
                g.main().mainframe.getForeground().setAlpha(0);
            }
        });
        Button cancelButton = (Button) customView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                AppScope g = new AppScope(mContext);
                g.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }

        });


        // Dim
        AppScope g = new AppScope(mContext);
        // Dims the main frame behind the popup. Every close path sets this back to 0.
        g.main().mainframe.getForeground().setAlpha(220);
        // Must be set before the popup is shown to take effect. It lets views inside the popup
        // take focus and input.
        popupWindow.setFocusable(true);
        // Posted so the popup is shown only after the drawer layout is attached. showAtLocation
        // needs that view's window token.
        g.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(
                        new AppScope(mContext).main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL,
                        0, 0);
            }
        });
    }

    /**
     * Builds one default row per vertical type, with supplier_id 0 and supplier "Not Set". In the
     * edit flow, rows whose vertical id matches a "bg_id" in "param_json" take their supplier and
     * potential from there. If getVerticalTypes fails, the outer catch stops any further rows.
     */
    private void createMapping() {
        try {
            PartnerTypeDB partnerTypeDB = new PartnerTypeDB(mContext);
            for (OEDataRow vt : partnerTypeDB.getVerticalTypes()) {
                OEDataRow mapping = new OEDataRow();

                mapping.put("supplier_id",0);
                mapping.put("supplier","Not Set");
                mapping.put("vertical_id",vt.getInt("id"));
                mapping.put("vertical",vt.getString("name"));


                // Check from Existing Partners
                if (editFlow && existingRetailerRow.hasField("param_json")) {
                    try {
                        JSONObject configJs =  new JSONObject(existingRetailerRow.getString("param_json"));
                        if (configJs.has("verticals")) {
                            JSONArray verticals = configJs.getJSONArray("verticals");
                            for (int i = 0; i < verticals.length(); i++) {
                                JSONObject vertical = verticals.getJSONObject(i);
                                // equals compares the boxed ids by value. For example, id 5
                                // matches bg_id 5.
                                if (vt.getInt("id").equals(vertical.getInt("bg_id"))) {
                                    if (vertical.has("supplier_id")) {
                                       mapping.put("supplier_id",vertical.getInt("supplier_id"));
                                        DistributorDB ds = new DistributorDB(mContext);
                                        // The supplier_id is stored even when no distributor row
                                        // is found. In that case the name stays "Not Set".
                                        OEDataRow d = ds.select(vertical.getInt("supplier_id"));
                                        if (d!=null && d.hasField("name")) {
                                            mapping.put("supplier",d.getString("name"));
                                        }
                                    }else{
                                        mapping.put("supplier_id",0);
                                        mapping.put("supplier","Not Set");
                                    }

                                    // Config Json Parsing
                                    if (vertical.has("config_json")) {
                                        JSONObject configJson = new JSONObject(vertical.getString("config_json"));
                                        if (configJson.has("potential")) {
                                            mapping.put("potential",configJson.getInt("potential"));
                                        }else{
                                            mapping.put("potential",0);
                                        }
                                    }else{
                                        mapping.put("potential",0);
                                    }


                                }
                            }
                        }
                    }catch (Exception e) {
                        // A parse error here leaves the row partly filled, but it is still added
                        // below. Unmatched rows get no "potential" field at all.
                        e.printStackTrace();
                    }
                }




                // Appends rather than replaces. Calling this while the shared list already holds
                // rows adds a second set.
                verticalMappingList.add(mapping);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.partner_create_stage_1, container, false);
        scope.main().setTitle(getTitle());

        bundle = getArguments() ;
        // A missing argument bundle becomes an empty one, so the containsKey lookups below never
        // meet null.
        if (bundle == null) { bundle = new Bundle(); }

        // lead_type is static, so it is reset to "" when absent. Otherwise a sale lead opened
        // earlier would make this one a sale lead too.
        if (bundle != null && bundle.containsKey("lead_type")) {
            lead_type = bundle.getString("lead_type");
        } else {
            lead_type = "";
        }

        if (bundle != null && bundle.containsKey("called_from")) {
            called_from = bundle.getString("called_from");
        }

        // A lead_id switches to edit mode, loads the stored lead and takes its coordinates for the
        // map. If loading fails, the previous values remain.
        if (bundle != null && bundle.containsKey("lead_id")) {
            editFlow = true;
            try {
                existingRetailerRow = new LeadsDB(mContext).select(this.bundle.getInt("lead_id"));
                if(existingRetailerRow.hasField("lat") && existingRetailerRow.hasField("lng")){
                    latVal = existingRetailerRow.getDouble("lat");
                    longVal = existingRetailerRow.getDouble("lng");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        influencerTypeHeading = mView.findViewById(R.id.entityTypeHeading);
        title = mView.findViewById(R.id.title);

        if (lead_type.equalsIgnoreCase("sale")) {
            title.setText("Sales Lead");
        } else {
            title.setText(LabelConfigModel.Leads);
        }

        leadTypeLayout = mView.findViewById(R.id.leadTypeLayout);
        influencerTypeLayout = mView.findViewById(R.id.influencerTypeLayout);

        leadTypeLayout.setVisibility(View.VISIBLE);
        influencerTypeLayout.setVisibility(View.GONE);

        nextButton = mView.findViewById(R.id.nextButton);

        nameLayout = mView.findViewById(R.id.nameLayout);
        refLayout = mView.findViewById(R.id.refLayout);
        tanLayout = mView.findViewById(R.id.tanLayout);
        mobileLayout = mView.findViewById(R.id.mobileLayout);
        otpTextView = mView.findViewById(R.id.otpVerify);
        phoneLayout = mView.findViewById(R.id.phoneLayout);
        emailLayout = mView.findViewById(R.id.emailLayout);
        descriptionLayout = mView.findViewById(R.id.descriptionLayout);

        addressLayout = mView.findViewById(R.id.addressLayout);
        leadImageLayout = mView.findViewById(R.id.influencerImageLayout);
        idProofLayout = mView.findViewById(R.id.idProofLayout);
        idProof2Layout = mView.findViewById(R.id.idProof2Layout);
        idProof3Layout = mView.findViewById(R.id.idProof3Layout);

        idProofSpinner = mView.findViewById(R.id.idProofSpinner);
        idProof2Spinner = mView.findViewById(R.id.idProof2Spinner);
        idProof3Spinner = mView.findViewById(R.id.idProof3Spinner);
        idProofSelectionLayout = mView.findViewById(R.id.idProofSelectionLayout);
        idProof2SelectionLayout = mView.findViewById(R.id.idProof2SelectionLayout);
        idProof3SelectionLayout = mView.findViewById(R.id.idProof3SelectionLayout);

        proofImageLayout = mView.findViewById(R.id.proofImageLayout);
        proof2ImageLayout = mView.findViewById(R.id.proof2ImageLayout);
        proof3ImageLayout = mView.findViewById(R.id.proof3ImageLayout);
        territorySelectLayout = mView.findViewById(R.id.territorySelectLayout);
        beatSelectLayout = mView.findViewById(R.id.beatSelectLayout);
        parentOutletLayout = mView.findViewById(R.id.parentOutletLayout);

        gstLayout = mView.findViewById(R.id.gstLayout);
        gstVerify = mView.findViewById(R.id.gstVerify);
        panVerify = mView.findViewById(R.id.panVerify);
        addGstPhotoButton = mView.findViewById(R.id.addGstPhotoButton);
        addPanPhotoButton = mView.findViewById(R.id.addPanPhotoButton);

        upiLayout = mView.findViewById(R.id.upiLayout);

        classLayout = mView.findViewById(R.id.classTypeLayout);
        priorityTypeLayout = mView.findViewById(R.id.priorityTypeLayout);
        programTypeLayout = mView.findViewById(R.id.programTypeLayout);
        potentialLayout = mView.findViewById(R.id.potentialLayout);
        paymentModeLayout = mView.findViewById(R.id.paymentModeLayout);

        leadType = mView.findViewById(R.id.leadType);
        if (lead_type.equalsIgnoreCase("sale")) {
            leadType.setText("Sale Lead");
        } else {
            leadType.setText(LabelConfigModel.Leads + " Type");
        }

        paymentMode = mView.findViewById(R.id.paymentMode);
        cash = mView.findViewById(R.id.cash);
        credit = mView.findViewById(R.id.credit);

        creditDetailsLayout = mView.findViewById(R.id.creditDetailsLayout);
        creditDetailsLayout.setVisibility(View.GONE);

        // Credit limit and days show only for credit. The mode string is what is sent as
        // payment_mode for retailers.
        paymentMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (id == R.id.cash) {
                    paymentModeSelection = "cash";
                    creditDetailsLayout.setVisibility(View.GONE);
                } else if (id == R.id.credit) {
                    paymentModeSelection = "credit";
                    creditDetailsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        nameMandatoryLayout = mView.findViewById(R.id.nameMandatoryLayout);
        beatMandatoryLayout = mView.findViewById(R.id.beatMandatoryLayout);
        refMandatoryLayout = mView.findViewById(R.id.refMandatoryLayout);
        tanMandatoryLayout = mView.findViewById(R.id.tanMandatoryLayout);
        mobileMandatoryLayout = mView.findViewById(R.id.mobileMandatoryLayout);
        phoneMandatoryLayout = mView.findViewById(R.id.phoneMandatoryLayout);
        emailMandatoryLayout = mView.findViewById(R.id.emailMandatoryLayout);
        addressMandatoryLayout = mView.findViewById(R.id.addressMandatoryLayout);
        leadImageMandatoryLayout = mView.findViewById(R.id.influencerImageMandatoryLayout);
        idProofMandatoryLayout = mView.findViewById(R.id.idProofMandatoryLayout);
        idProof2MandatoryLayout = mView.findViewById(R.id.idProof2MandatoryLayout);
        idProof3MandatoryLayout = mView.findViewById(R.id.idProof3MandatoryLayout);
        gstMandatoryLayout = mView.findViewById(R.id.gstMandatoryLayout);

        proofImageMandatoryLayout = mView.findViewById(R.id.proofImageMandatoryLayout);
        proof2ImageMandatoryLayout = mView.findViewById(R.id.proof2ImageMandatoryLayout);
        proof3ImageMandatoryLayout = mView.findViewById(R.id.proof3ImageMandatoryLayout);
        panMandatoryLayout = mView.findViewById(R.id.panMandatoryLayout);
        upiMandatoryLayout = mView.findViewById(R.id.upiMandatoryLayout);
        classMandatoryLayout = mView.findViewById(R.id.classMandatoryLayout);
        priorityMandatoryLayout = mView.findViewById(R.id.priorityMandatoryLayout);
        programMandatoryLayout = mView.findViewById(R.id.programMandatoryLayout);
        parentOutletMandatoryLayout = mView.findViewById(R.id.parentOutletMandatoryLayout);
        potentialMandatoryLayout = mView.findViewById(R.id.potentialMandatoryLayout);
        paymentMandatoryLayout = mView.findViewById(R.id.paymentMandatoryLayout);

        panLayout = mView.findViewById(R.id.panLayout);

        verticalMappingParentLayout = mView.findViewById(R.id.verticalMappingParentLayout);
        verticalMapsLayout = mView.findViewById(R.id.verticalMapsLayout);
        vmMandatoryLayout = mView.findViewById(R.id.vmMandatoryLayout);
        noVerticalsMapped = mView.findViewById(R.id.noVerticalsMapped);
        mapVertical = mView.findViewById(R.id.mapVertical);

        samePhoneNumber = mView.findViewById(R.id.samePhoneNumber);
        leadImage = mView.findViewById(R.id.influencerImage);

        proofImage = mView.findViewById(R.id.proofImage);
        proof2Image = mView.findViewById(R.id.proof2Image);
        proof3Image = mView.findViewById(R.id.proof3Image);
        gstImage = mView.findViewById(R.id.gstImage);
        panImage = mView.findViewById(R.id.panImage);

        entityTypeSpinner = mView.findViewById(R.id.entityTypeSpinner);
        classTypeSpinner = mView.findViewById(R.id.classTypeSpinner);
        programTypeSpinner = mView.findViewById(R.id.programTypeSpinner);
        territorySpinner = mView.findViewById(R.id.territorySpinner);
        beatSpinner = mView.findViewById(R.id.beatSpinner);

        leadTypeSpinner = mView.findViewById(R.id.leadTypeSpinner);
        priorityTypeSpinner = mView.findViewById(R.id.priorityTypeSpinner);
        parentOutletSpinner = mView.findViewById(R.id.parentOutletSpinner);

        samePhoneNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sameMobileNumber = isChecked;
            }
        });

        JSONObject jsonVals = new JSONObject();
        JSONObject entityValuesObj = new JSONObject();
        // The stored lead's param_json carries entity_vals, used below to preselect the territory.
        // Bad JSON leaves both objects empty.
        if(existingRetailerRow.hasField("param_json")){
            try{
                jsonVals = new JSONObject(existingRetailerRow.getString("param_json"));
                if(jsonVals.has("entity_vals")){
                    entityValuesObj = jsonVals.getJSONObject("entity_vals");
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        // Index 0 is a placeholder with id 0, so spinner positions match list indexes and id 0
        // means no territory.
        final List<SpinnerObject> territories = new ArrayList<SpinnerObject>();
        boolean singleTerritory = false;
        try{
            territories.add(new SpinnerObject(0, "Select a Territory."));
            // The id list's text form is stripped of brackets to fit the IN clause, e.g. [3, 7]
            // becomes 3, 7. Any failure here leaves only the placeholder in the list.
            List<OEDataRow> territoryRows = new ResTerritoryDB(mContext).selectRaw("active = 'true' and id in ("+new ResTerritoryDB(mContext).getMyTerritoryIDs().toString().replace("[","").replace("]","")+")");
            for (OEDataRow row : territoryRows) {
                territories.add(new SpinnerObject((row.getInt("id")),row.getString("name")));
            }
            // With exactly one territory it is preselected, and singleTerritory is handed to
            // renderUI.
            if(territoryRows.size() == 1){
                selectedTerritory = territoryRows.get(0).getInt("id");
                singleTerritory = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The placeholder is added first, so this holds and the adapter is always set.
        if (territories.size() > 0){
            territorySpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, territories));
        }

        territorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedTerritory = (Integer) territories.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // In edit mode the territory_id stored in param_json picks the spinner row.
        try{
            if (editFlow){
                if (entityValuesObj.has("territory_id")){
                    // The loop stops on the first matching id. With no match the index ends equal
                    // to the list size, e.g. 3 for a 3-entry list.
                    int territoryIndex = 0;
                    int passingValue = entityValuesObj.getInt("territory_id");
                    for (SpinnerObject e:territories) {
                        if (((Integer) e.getId()).intValue() == passingValue){
                            break;
                        }else{
                            territoryIndex++;
                        }
                    }
                    // leave the selection untouched when the territory is not in the list
                    if (territoryIndex < territories.size()) {
                        territorySpinner.setSelection(territoryIndex);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // Placeholder with id 0 at position 0, matching the listener below.
            beats.add(new SpinnerObject(0, "Select a Beat."));
            // Beats come from active beat plans of the user's team members, with the id list
            // formatted as for territories.
            List<OEDataRow> demoBeatRows = new BeatPlanDB(mContext)
                    .selectRaw("beat_plan_active = 'true' and salesman_id in (" + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ")");
            for (OEDataRow row : demoBeatRows) {
                beats.add(new SpinnerObject((row.getInt("id")), row.getString("name")));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if (beats.size() > 0){
            beatSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, beats));
        }

        beatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedBeat = (Integer) beats.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Lead type ids are strings, either the type name or "0" for the first entry, so the
        // lookups below compare getId().toString().
        final List<SpinnerObject> leadTypes = new ArrayList<SpinnerObject>();

        // A sale lead has one fixed entry at position 0 instead of a placeholder.
        if (lead_type.equalsIgnoreCase("sale")) {
            leadTypes.add(new SpinnerObject("0", "Sale Lead"));
        }else{
            leadTypes.add(new SpinnerObject("0", "Select a Type."));
            try {
                // Types come from the lead_create array in the application's config_json. Types
                // outside the five known ones are skipped, and the order follows the config.
                // Without lead_create all five are offered. Without config_json, or with no
                // application row, only the placeholder remains.
                OEDataRow applicationOERow = new ApplicationDB(mContext).select().get(0);
                if (applicationOERow.hasField("config_json")) {
                    JSONObject config_json = new JSONObject(applicationOERow.getString("config_json"));
                    if (config_json.has("lead_create")) {
                        JSONArray configArray = new JSONArray(config_json.getString("lead_create"));
                        for (int i = 0; i < configArray.length(); i++) {
                            JSONObject jsonObject = configArray.getJSONObject(i);
                            if (jsonObject.has("type")) {
                                if (jsonObject.getString("type").equalsIgnoreCase("influencer")) {
                                    leadTypes.add(new SpinnerObject("Influencer", "Influencer"));
                                } else if (jsonObject.getString("type").equalsIgnoreCase("project")) {
                                    leadTypes.add(new SpinnerObject("Project", "Project"));
                                } else if (jsonObject.getString("type").equalsIgnoreCase("retailer")) {
                                    leadTypes.add(new SpinnerObject("Retailer", LabelConfigModel.Retailer));
                                } else if (jsonObject.getString("type").equalsIgnoreCase("supplier")) {
                                    leadTypes.add(new SpinnerObject("Supplier", "Supplier"));
                                } else if (jsonObject.getString("type").equalsIgnoreCase("others")) {
                                    leadTypes.add(new SpinnerObject("Others", "Others"));
                                }
                            }
                        }
                    }else {
                        leadTypes.add(new SpinnerObject("Influencer", "Influencer"));
                        leadTypes.add(new SpinnerObject("Project", "Project"));
                        leadTypes.add(new SpinnerObject("Supplier", "Supplier"));
                        leadTypes.add(new SpinnerObject("Others", "Others"));
                        leadTypes.add(new SpinnerObject("Retailer", LabelConfigModel.Retailer));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        leadTypeSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, leadTypes));
        // Copied to a final local so the listeners can read it.
        final boolean finalSingleTerritory = singleTerritory;
        leadTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // At position 0 a sale lead sets selectedEntity to "sale"; otherwise
                // selectedEntity keeps its earlier value.
                influencerTypeLayout.setVisibility(View.VISIBLE);
                if (position > 0) {
                    // Stored lowercased, e.g. "Retailer" becomes "retailer", which is what
                    // getPartnerTypes and the duplicate check receive.
                    selectedEntity = leadTypes.get(position).getId().toString().toLowerCase();
                    territorySelectLayout.setVisibility(View.VISIBLE);

                    influencerTypeHeading.setText(leadTypes.get(position).getValue() + " Type");
                }else{
                    if (lead_type.equalsIgnoreCase("sale")) {
                        selectedEntity = "sale";
                        influencerTypeHeading.setText("Sale Lead Type");
                        if (lead_type.equalsIgnoreCase("sale")) {
                            territorySelectLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // The partner-type list is rebuilt on every lead type change. Its placeholder is
                // added only when at least one type exists.
                final List<SpinnerObject> entitiesCategory = new ArrayList<SpinnerObject>();
                try {
                    List<OEDataRow> partnerTypeRows = new PartnerTypeDB(mContext).getPartnerTypes(selectedEntity);

                    if (partnerTypeRows.size() > 0) {
                        entitiesCategory.add(new SpinnerObject(0, "Select a Type."));
                        for (OEDataRow row : partnerTypeRows) {
                            entitiesCategory.add(new SpinnerObject((row.getInt("id")), row.getString("name")));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (entitiesCategory.size() > 0){
                    entityTypeSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, entitiesCategory));
                }

                entityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Each partner type pick clears GST details and the OTP and GST
                        // verification state, so nothing verified for the previous type carries
                        // over.
                        BaseRecyclerQuestionnaireFragment.partnerType = "";
                        gstDetails = new JSONObject();
                        mobileOTPVerified = true;
                        gstVerified = true;
                        otpVerify = "";
                        gstVerifyHolder = "";
                        if (position > 0){
                            selectedEntityID = (Integer) entitiesCategory.get(position).getId();
                        }else{
                            selectedEntityID = 0;
                        }
                        // A partner type with a questionnaire makes the button read NEXT and leads
                        // to LeadCreateQuestionaire. Without one it reads SUBMIT and the lead is
                        // saved directly. A failed lookup leaves selectedSurveyID as it was.
                        try {
                            OEDataRow partnerTypeRow = new PartnerTypeDB(mContext).select(selectedEntityID);
                            if (partnerTypeRow != null && partnerTypeRow.hasField("questionnaire_id")) {
                                selectedSurveyID = partnerTypeRow.getM2ORecord("questionnaire_id").getID();
                                nextButton.setText("NEXT");
                            } else {
                                selectedSurveyID = 0;
                                nextButton.setText("SUBMIT");
                            }
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                        renderUI(selectedEntity,finalSingleTerritory);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
                // Preselection order is the stored partner type in edit mode, then a type already
                // chosen earlier, then entity_id from the arguments.
                if(editFlow){
                    int indexValue = 0;
                    int passingValue = existingRetailerRow.getM2ORecord("partner_type_id").getID();
                    for (SpinnerObject e:entitiesCategory) {
                        if (((Integer) e.getId()).intValue() == passingValue){
                            break;
                        }else{
                            indexValue++;
                        }
                    }
                    if (indexValue < entitiesCategory.size()) {
                        entityTypeSpinner.setSelection(indexValue);
                    }
                } else if (selectedEntityID > 0) {
                    int indexValue = 0;
                    int passingValue = selectedEntityID;
                    for (SpinnerObject e:entitiesCategory) {
                        if (((Integer) e.getId()).intValue() == passingValue){
                            break;
                        }else{
                            indexValue++;
                        }
                    }
                    if (indexValue < entitiesCategory.size()) {
                        entityTypeSpinner.setSelection(indexValue);
                    }
                }else if(bundle.containsKey("entity_id")){
                    int indexValue = 0;
                    int passingValue = bundle.getInt("entity_id");
                    for (SpinnerObject e:entitiesCategory) {
                        if (((Integer) e.getId()).intValue() == passingValue){
                            break;
                        }else{
                            indexValue++;
                        }
                    }
                    if (indexValue < entitiesCategory.size()) {
                        entityTypeSpinner.setSelection(indexValue);
                    }
                }
                renderUI(selectedEntity,finalSingleTerritory);

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // In edit mode the lead type is found from the stored partner type's type field. Here
        // selectedEntity takes the id as written, e.g. "Retailer", not the lowercased form the
        // listener sets.
        if(editFlow){
            try{
                OEDataRow entityCategory = new PartnerTypeDB(mContext).select(existingRetailerRow.getM2ORecord("partner_type_id").getID());
                String entityType = entityCategory.getString("type");
                int indexValue = 0;
                for (SpinnerObject e:leadTypes) {
                    if (e.getId().toString().equalsIgnoreCase(entityType)){
                        break;
                    }else{
                        indexValue++;
                    }
                }
                // fall back to the first entry when the type is not listed
                if (indexValue >= leadTypes.size()) {
                    indexValue = 0;
                }
                leadTypeSpinner.setSelection(indexValue);
                selectedEntity = leadTypes.get(indexValue).getId().toString();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Opening from a beat schedule locks the lead type to Retailer. A positive beat_plan_id
        // also fixes the beat and takes the territory from that beat plan.
        if(called_from.equalsIgnoreCase("beat_schedule")){
            int indexValue = 0;
            for (SpinnerObject e:leadTypes) {
                if (e.getId().toString().equalsIgnoreCase("Retailer")){
                    break;
                }else{
                    indexValue++;
                }
            }
            if (indexValue >= leadTypes.size()) {
                indexValue = 0;
            }
            leadTypeSpinner.setSelection(indexValue);
            leadTypeSpinner.setEnabled(false);
            if(bundle.containsKey("beat_plan_id")){
                selectedBeat = bundle.getInt("beat_plan_id");
                if(selectedBeat > 0){
                    try{
                        OEDataRow beatPlan = new BeatPlanDB(mContext).select(selectedBeat);
                        if(beatPlan != null && beatPlan.hasField("territory_id")){
                            selectedTerritory = beatPlan.getM2ORecord("territory_id").getID();
                        }
                    }catch (Exception e){ e.printStackTrace(); }
                }
            }
        }else if(called_from.equalsIgnoreCase("influencer_list")){
            // From the influencer or project list the type is locked. A passed territory_id sets
            // both the field and the spinner.
            int indexValue = 0;
            for (SpinnerObject e:leadTypes) {
                if (e.getId().toString().equalsIgnoreCase("Influencer")){
                    break;
                }else{
                    indexValue++;
                }
            }
            if (indexValue >= leadTypes.size()) {
                indexValue = 0;
            }
            leadTypeSpinner.setSelection(indexValue);
            leadTypeSpinner.setEnabled(false);
            if(bundle.containsKey("territory_id")){
                selectedTerritory = bundle.getInt("territory_id");

                indexValue = 0;
                for (SpinnerObject e:territories) {
                    if (((Integer) e.getId()).intValue() == selectedTerritory){
                        break;
                    }else{
                        indexValue++;
                    }
                }
                if (indexValue < territories.size()) {
                    territorySpinner.setSelection(indexValue);
                }
            }
        }else if(called_from.equalsIgnoreCase("project_list")){
            int indexValue = 0;
            for (SpinnerObject e:leadTypes) {
                if (e.getId().toString().equalsIgnoreCase("Project")){
                    break;
                }else{
                    indexValue++;
                }
            }
            if (indexValue >= leadTypes.size()) {
                indexValue = 0;
            }
            leadTypeSpinner.setSelection(indexValue);
            leadTypeSpinner.setEnabled(false);
            if(bundle.containsKey("territory_id")){
                selectedTerritory = bundle.getInt("territory_id");
                indexValue = 0;
                for (SpinnerObject e:territories) {
                    if (((Integer) e.getId()).intValue() == selectedTerritory){
                        break;
                    }else{
                        indexValue++;
                    }
                }
                if (indexValue < territories.size()) {
                    territorySpinner.setSelection(indexValue);
                }
            }
        }else if(this.bundle.containsKey("lead_type") && this.bundle.getString("lead_type").equalsIgnoreCase("sale")){
            // The sale list's only entry has id "0", so this search runs past the end and the
            // fallback picks position 0.
            int indexValue = 0;
            for (SpinnerObject e:leadTypes) {
                if (e.getId().toString().equalsIgnoreCase(this.bundle.getString("lead_type"))){
                    break;
                }else{
                    indexValue++;
                }
            }
            if (indexValue >= leadTypes.size()) {
                indexValue = 0;
            }
            leadTypeSpinner.setSelection(indexValue);
            leadTypeSpinner.setEnabled(false);
        }

        if(editFlow){
            leadTypeSpinner.setClickable(false);
            leadTypeSpinner.setEnabled(false);
        }else{
            leadTypeSpinner.setClickable(true);
            leadTypeSpinner.setEnabled(true);
        }

        name = mView.findViewById(R.id.name);
        description = mView.findViewById(R.id.description);

        ref = mView.findViewById(R.id.ref);
        tan = mView.findViewById(R.id.tan);
        mobile = mView.findViewById(R.id.mobile);
        phone = mView.findViewById(R.id.phone);
        email = mView.findViewById(R.id.email);

        addressLine = mView.findViewById(R.id.addressLine);
        areaZone = mView.findViewById(R.id.areaZone);
        state = mView.findViewById(R.id.state);
        pinCode = mView.findViewById(R.id.pinCode);
        idProofNumber = mView.findViewById(R.id.idProofNumber);
        idProof2Number = mView.findViewById(R.id.idProof2Number);
        idProof3Number = mView.findViewById(R.id.idProof3Number);

        area = mView.findViewById(R.id.area);
        zone = mView.findViewById(R.id.zone);
        potential = mView.findViewById(R.id.potential);
        gst = mView.findViewById(R.id.gst);
        upi = mView.findViewById(R.id.upi);
        pan = mView.findViewById(R.id.pan);
        creditLimit = mView.findViewById(R.id.creditLimit);
        creditDays = mView.findViewById(R.id.creditDays);


        nameLabel = mView.findViewById(R.id.nameLabel);
        refLabel = mView.findViewById(R.id.refLabel);
        tanLabel = mView.findViewById(R.id.tanLabel);
        beatHeading = mView.findViewById(R.id.beatHeading);
        mobileLabel = mView.findViewById(R.id.mobileLabel);
        emailLabel = mView.findViewById(R.id.emailLabel);
        addressLabel = mView.findViewById(R.id.addressLabel);
        influencerImageLabel = mView.findViewById(R.id.influencerImageLabel);

        idProofLabel = mView.findViewById(R.id.idProofLabel);
        idProof2Label = mView.findViewById(R.id.idProof2Label);
        idProof3Label = mView.findViewById(R.id.idProof3Label);
        proofImageLabel = mView.findViewById(R.id.proofImageLabel);
        proof2ImageLabel = mView.findViewById(R.id.proof2ImageLabel);
        proof3ImageLabel = mView.findViewById(R.id.proof3ImageLabel);

        idProofName = mView.findViewById(R.id.idProofName);
        idProof2Name = mView.findViewById(R.id.idProof2Name);
        idProof3Name = mView.findViewById(R.id.idProof3Name);

        gstLabel = mView.findViewById(R.id.gstLabel);
        gstImageText = mView.findViewById(R.id.gstImageText);
        panLabel = mView.findViewById(R.id.panLabel);
        upiLabel = mView.findViewById(R.id.upiLabel);
        classTypeLabel = mView.findViewById(R.id.classTypeLabel);
        priorityTypeLabel = mView.findViewById(R.id.priorityTypeLabel);
        programTypeLabel = mView.findViewById(R.id.programTypeLabel);
        potentialLabel = mView.findViewById(R.id.potentialLabel);
        parentOutletLabel = mView.findViewById(R.id.parentOutletLabel);
        paymentLabel = mView.findViewById(R.id.paymentModeLabel);

        // Phone is hidden by default and shown only while the same-number box is unticked.
        phoneLayout.setVisibility(View.GONE);
        samePhoneNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    phoneLayout.setVisibility(View.GONE);
                }else{
                    phoneLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The marker is cleared because any earlier one belonged to a previous map
                // instance.
                map = googleMap;
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);
                marker = null;

                try {
                    // Runs only once the map is ready; errors are logged, not thrown.
                    onMapViewLoaded(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each image area passes its own key to uploadDocument.
        leadImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDocument("entity_image");
            }
        });

        proofImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDocument("proof_image");
            }
        });

        proof2ImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDocument("proof2_image");
            }
        });
        proof3ImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDocument("proof3_image");
            }
        });

       otpTextView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The OTP is sent only for a non-empty mobile. If the config entry for field
               // "mobile" has a regex, the whole number must match it. For example, with regex
               // [0-9]{10}, "9876543210" passes and "98765" is rejected. Without a mobile entry in
               // configObj nothing is sent.
               if(!mobile.getText().toString().equalsIgnoreCase("")){
                   for(int i =0;i < configObj.length();i++){
                       try {
                           JSONObject obj = configObj.getJSONObject(i);
                           if(obj.getString("field").equalsIgnoreCase("mobile")){
                               if(obj.has("regex")){
                                   String regex = (obj.getString("regex"));
                                   if(!mobile.getText().toString().matches(regex)){
                                       Toast.makeText(mContext,"Enter a valid Number to send OTP.",Toast.LENGTH_SHORT).show();
                                   }else{
                                       startOTPVerification(mContext,mobile.getText().toString());
                                   }
                               }else{
                                   startOTPVerification(mContext,mobile.getText().toString());
                               }
                           }
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   }
               }else{
                   Toast.makeText(mContext,"Enter a valid Number to send OTP.",Toast.LENGTH_SHORT).show();
               }
           }
       });

        nextButton.setText("SUBMIT");
        nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        OEDataRow entityCategory = new PartnerTypeDB(mContext).select(selectedEntityID);
                        // A fresh bundle for the next step; the fragment's own arguments are
                        // reached through LeadCreateStage1.this.bundle.
                        Bundle bundle = new Bundle();
                        try {
                            // A parent partner is passed on only when opened from the influencer
                            // list with a positive parent_id.
                            if (called_from.equalsIgnoreCase("influencer_list")) {
                                if (LeadCreateStage1.this.bundle.containsKey("parent_id")) {
                                    int parentID = LeadCreateStage1.this.bundle.getInt("parent_id");
                                    if(parentID > 0){
                                        bundle.putInt("partner_id", parentID);
                                    }
                                }
                            }

                            // Text values are put only when non-empty, so the next step sees a
                            // missing key rather than an empty string.
                            if(!description.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("description", description.getText().toString());
                            }
                            if(bundle.containsKey("questionnaire_id")) {
                                bundle.putInt("questionnaire_id", entityCategory.getM2ORecord("questionnaire_id").getID());
                            }
                            if(!name.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("name", name.getText().toString());
                            }
                            if(!ref.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("ref", ref.getText().toString());
                            }
                            if(!tan.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("tan", tan.getText().toString());
                            }
                            if(!mobile.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("mobile", mobile.getText().toString());
                            }
                            if(selectedProgType > 0) {
                                bundle.putInt("program_type", selectedProgType);
                            }
                            if(selectedParentID > 0) {
                                bundle.putInt("parent_outlet", selectedParentID);
                            }
                            // Territory and beat are always sent, with 0 meaning none chosen,
                            // since the placeholder rows carry id 0.
                            bundle.putInt("territory_id",selectedTerritory);
                            bundle.putInt("beat_plan_id",selectedBeat);

                            // With the same-number box ticked the mobile number is sent as phone,
                            // whatever the phone field holds.
                            if (samePhoneNumber.isChecked()) {
                                bundle.putString("phone", mobile.getText().toString());
                            } else {
                                if(!phone.getText().toString().equalsIgnoreCase("")) {
                                    bundle.putString("phone", phone.getText().toString());
                                }
                            }

                            if(!email.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("email", email.getText().toString());
                            }

                            if(!gst.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("gst_id", gst.getText().toString());
                            }
                            if(!upi.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("upi_id", upi.getText().toString());
                            }
                            if(!pan.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("pan", pan.getText().toString());
                            }

                            if(!streetValue.equalsIgnoreCase("")) {
                                bundle.putString("street", streetValue);
                            }

                            if(!street2Value.equalsIgnoreCase("")) {
                                bundle.putString("street2", street2Value);
                            }

                            if(!cityValue.equalsIgnoreCase("")) {
                                bundle.putString("city", cityValue);
                            }

                            // Area and zone are held as names and resolved to ids here. Doubling
                            // single quotes keeps a name like "St. Mary's" from breaking the SQL
                            // string. When several rows share a name the first wins, and a name
                            // with no row sends no id.
                            if(!areaValue.equalsIgnoreCase("")) {
                                List<OEDataRow> areaRow = new ResAreaDB(mContext).selectRaw("name = '" + areaValue.replace("'", "''") + "'");
                                if (areaRow.size() > 0) {
                                    bundle.putInt("area_id", areaRow.get(0).getInt("id"));
                                }
                            }

                            if(!zoneValue.equalsIgnoreCase("")) {
                                List<OEDataRow> zoneRow = new ResZoneDB(mContext).selectRaw("name = '" + zoneValue.replace("'", "''") + "'");
                                if (zoneRow.size() > 0) {
                                    bundle.putInt("zone_id", zoneRow.get(0).getInt("id"));
                                    // The state comes from the zone row, so no state_id is sent
                                    // unless a zone is resolved.
                                    if (zoneRow.get(0).hasField("state_id")) {
                                        bundle.putInt("state_id", zoneRow.get(0).getM2ORecord("state_id").getID());
                                    }
                                }
                            }

                            if(!pinCode.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("zip", pinCode.getText().toString());
                            }

                            if(!lead_image_path.equalsIgnoreCase("")) {
                                bundle.putString("image_local_path", lead_image_path);
                            }
                           if(!potential.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("target", potential.getText().toString());
                            }
                           if(!idProofNumber.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("license", idProofNumber.getText().toString());
                            }
                            if(!idProof2Number.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("license2", idProof2Number.getText().toString());
                            }
                            if(!idProof3Number.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("license3", idProof3Number.getText().toString());
                            }

                            if(selectedEntityID > 0){
                                bundle.putInt("partner_type_id",selectedEntityID);
                            }

                            // Coordinates are always sent as latVal and longVal stand at submit
                            // time, prefilled from the stored lead in edit mode.
                            bundle.putDouble("partner_latitude",latVal);
                            bundle.putDouble("partner_longitude",longVal);

                            bundle.putString("class_type", selectedClass);
                            bundle.putString("priority", selectedPriority);

                            // Payment mode is sent only for retailers. Credit limit and days are
                            // sent whenever filled, even with cash selected.
                            if (selectedEntity.equalsIgnoreCase("retailer")) {
                                bundle.putString("payment_mode", paymentModeSelection);
                            }

                            if(!creditLimit.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("credit_limit", creditLimit.getText().toString());
                            }
                            if(!creditDays.getText().toString().equalsIgnoreCase("")) {
                                bundle.putString("cl_days", creditDays.getText().toString());
                            }

                            bundle.putInt("user_id", OEUser.current(mContext).getUserId());
                            bundle.putBoolean("is_verified", false);

                            // mandatoryChecks yields an empty string when everything required is
                            // filled, otherwise the message shown in the toast below. The counts
                            // give completion, e.g. 10 mandatory items with 3 unfilled give
                            // mandatory_filled 7.
                            String mandatory_checker = mandatoryChecks(mandatoryItems);
                            bundle.putInt("total_mandatory_items", mandatoryItems.size());
                            bundle.putInt("mandatory_filled", mandatoryItems.size() - mandatoryNotFilledCount);
                            if(LeadCreateStage1.this.bundle.containsKey("attendee_id")) {
                                bundle.putInt("attendee_id", LeadCreateStage1.this.bundle.getInt("attendee_id"));
                            }
                            if(LeadCreateStage1.this.bundle.containsKey("meeting_id")) {
                                bundle.putInt("meeting_id", LeadCreateStage1.this.bundle.getInt("meeting_id"));
                            }
                                    // Neither the duplicate check nor any save starts until the
                                    // mandatory fields pass.
                                    if (mandatory_checker.equalsIgnoreCase("")) {
                                            boolean runDuplicateCheck = true;
                                            // Mobile and the first ID proof are trimmed before the
                                            // empty test, but GST and PAN are not. A GST or PAN of
                                            // only spaces still counts as present and triggers the
                                            // check.
                                            if (mobile.getText().toString().trim().equalsIgnoreCase("") && idProofNumber.getText().toString().trim().equalsIgnoreCase("") &&
                                                    gst.getText().toString().equalsIgnoreCase("") && pan.getText().toString().equalsIgnoreCase(""))
                                                runDuplicateCheck = false;
                                            // The server check runs only when the feature module
                                            // is installed and at least one identifying value is
                                            // present. Otherwise the flow goes straight to the
                                            // questionnaire or to create/update below.
                                            if (ModulesConfig.IsInstalled("feature_check_entity_duplicate", mContext) && runDuplicateCheck ) {
                                                proceed = false;
                                                // The first callable asks the server and only
                                                // records the outcome in proceed and the duplicate
                                                // fields. The second callable acts on those fields.
                                                // Clearing them at the start of the first one keeps
                                                // an earlier press from deciding this one.
                                                PerformAsyncTask(mContext, "Checking for Duplicate", new Callable<String>() {
                                                    @Override
                                                    public String call() throws Exception {
                                                        // Reset again inside the task, so an exception part
                                                        // way through leaves no result from an earlier
                                                        // press.
                                                        proceed = false;
                                                        duplicateReason = "";
                                                        duplicateErrorCode = 0;
                                                        duplicateRetailerID = 0;
                                                        duplicateRetailerName = "";
                                                        JSONObject param_obj = new JSONObject();
                                                        param_obj.put("type", selectedEntity.toLowerCase());
                                                        param_obj.put("mobile", mobile.getText().toString().trim());
                                                        param_obj.put("license", idProofNumber.getText().toString().trim());
                                                        param_obj.put("gst_id", gst.getText().toString());
                                                        param_obj.put("pan", pan.getText().toString());
                                                        // Without this module the non_vertical key is absent
                                                        // from the request rather than false.
                                                        if(ModulesConfig.IsInstalled("feature_mobile_duplicate_check", mContext)){ param_obj.put("non_vertical", true); }

                                                        JSONArray verticalCheckArray = new JSONArray();
                                                        if (verticalMappingList.size() > 0) {
                                                            for( OEDataRow v : verticalMappingList ){
                                                                JSONObject vertMapObj = new JSONObject();
                                                                // Mappings with supplier_id of 0 or less are left
                                                                // out of the verticals sent to the server.
                                                                if (v.getInt("supplier_id") > 0) {
                                                                    vertMapObj.put("dist_id", v.getInt("supplier_id"));
                                                                    vertMapObj.put("bg_id",v.getInt("vertical_id"));
                                                                    vertMapObj.put("sman_id",OEUser.current(mContext).getUserId());
                                                                    vertMapObj.put("sman_name",OEUser.current(mContext).getUsername());
                                                                    verticalCheckArray.put(vertMapObj);
                                                                }
                                                            }
                                                        }

                                                        param_obj.put("verticals",verticalCheckArray);

                                                        // Only the first mapping's vertical decides the
                                                        // category, and a blank category is not sent at all.
                                                        if(ModulesConfig.IsInstalled("feature_vertical_categ_dup_check", mContext)){
                                                            if(verticalMappingList.size() > 0){
                                                                OEDataRow verticalRow = new BeatPlanTypeDB(mContext).select(verticalMappingList.get(0).getInt("vertical_id"));
                                                                if(verticalRow != null && verticalRow.hasField("category") && !verticalRow.getString("category").equalsIgnoreCase("")){
                                                                    param_obj.put("category", verticalRow.getString("category"));
                                                                }
                                                            }
                                                        }

                                                        OdooSyncResponse syncResponse = new OdooSyncResponse();
                                                        OdooSyncResponse duplicateCheckResponse = new RetailerDB(mContext).callMethod("partner_duplicate_check_v2", param_obj, syncResponse);
                                                        // The result is parsed as an object with message,
                                                        // code and, except on 201, data.
                                                        JSONObject responseObj = new JSONObject(duplicateCheckResponse.get().result.toString());

                                                        proceed = false;
                                                        duplicateReason = responseObj.getString("message");
                                                        duplicateErrorCode = responseObj.getInt("code");
                                                        JSONArray responseArray = new JSONArray();
                                                        // Code 201 means no duplicate and lets the lead
                                                        // through. Every other code reads the data array,
                                                        // whose first entry names the matching partner.
                                                        if(duplicateErrorCode == 201){
                                                            proceed = true;
                                                        }else{
                                                            responseArray = responseObj.getJSONArray("data");
                                                        }

                                                        // Only the first match feeds the follow-up dialogs;
                                                        // further matches are ignored.
                                                        if(responseArray.length() > 0){
                                                            JSONObject outletObj = responseArray.getJSONObject(0);
                                                            if(outletObj != null && outletObj.has("partner_id")){
                                                                duplicateRetailerID = outletObj.getInt("partner_id");
                                                                duplicateRetailerName = outletObj.getString("name");
                                                                if(outletObj.has("csb_map")){
                                                                    duplicateMappingArray = outletObj.getJSONArray("csb_map");
                                                                }
                                                            }
                                                        }
                                                        return null;
                                                    }
                                                }, new Callable<String>() {
                                                    @Override
                                                    public String call() throws Exception {
                                                        // On success the questionnaire opens with the lead's
                                                        // edit data when the partner type has one; otherwise
                                                        // the lead is created, or updated in edit mode.
                                                        if(proceed){
                                                            if (LeadCreateStage1.this.selectedSurveyID != 0) {
                                                                bundle.putInt("questionnaire_id", LeadCreateStage1.this.selectedSurveyID);
                                                                bundle.putBoolean("editMode", editFlow);
                                                                if (LeadCreateStage1.this.bundle.containsKey("lead_id")) {
                                                                    bundle.putInt("lead_id", LeadCreateStage1.this.bundle.getInt("lead_id"));
                                                                }
                                                                if (existingRetailerRow != null && existingRetailerRow.hasField("param_json")) {
                                                                    bundle.putString("param_json", existingRetailerRow.getString("param_json"));
                                                                }
                                                                bundle.putBoolean("create_entity", true);
                                                                LeadCreateStage1.this.scope.main().startChildFragment(new LeadCreateQuestionaire(), bundle, false);
                                                            } else {
                                                                if(!editFlow){
                                                                    createLead(mContext, bundle);
                                                                }else{
                                                                    updateLead(mContext, bundle,LeadCreateStage1.this.bundle.getInt("lead_id"));
                                                                }
                                                            }
                                                        }
                                                        else{
                                                            // 301 offers to add the existing retailer to one of
                                                            // the user's beats, and 401 offers a mapping request
                                                            // instead. Both apply only to retailers with the
                                                            // beat feature installed. 202 shows the server
                                                            // message. Any other code, including 301 or 401 for
                                                            // other entity types, ends in the generic failure
                                                            // dialog.
                                                            if(duplicateErrorCode == 301 && selectedEntity.equalsIgnoreCase("retailer") && ModulesConfig.IsInstalled("feature_duplicate_entity_to_beat",mContext)){
                                                                ShowCustomAlertDialog(mContext,"Entity Exists!", duplicateReason+"\n\nCan not create a new Entity. \n\n Do you want to add this Entity to your beat?", false,
                                                                        "YES", new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                                int retailerid = duplicateRetailerID;
                                                                                try {
                                                                                    showBeatSelectionPopup(mContext, retailerid);
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        }, "Cancel", new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                            }
                                                                        });
                                                            }

                                                            else if(duplicateErrorCode == 401 && selectedEntity.equalsIgnoreCase("retailer") && ModulesConfig.IsInstalled("feature_duplicate_entity_to_beat",mContext)){
                                                                ShowAlertDialog(mContext,"Entity Exists!",duplicateReason+"\n\n\n Can not create a new Entity. \n\n " +
                                                                        "Do you want to raise a request to map it to your beat?", "Raise Request", new SweetAlertDialog.OnSweetClickListener() {
                                                                    @Override
                                                                    public void onClick(SweetAlertDialog sDialog) {
                                                                        raiseBeatMappingCRPopup(mContext,duplicateRetailerName,duplicateRetailerID,duplicateReason,"lead_create",duplicateMappingArray);
                                                                        sDialog.dismiss();
                                                                    }
                                                                }, "Cancel", new SweetAlertDialog.OnSweetClickListener() {
                                                                    @Override
                                                                    public void onClick(SweetAlertDialog sDialog) {
                                                                        sDialog.dismiss();
                                                                    }
                                                                });
                                                            }

                                                            else if(duplicateErrorCode == 202){
                                                                // An empty server message is replaced so the dialog
                                                                // never shows a blank body.
                                                                if(duplicateReason.equalsIgnoreCase("")){
                                                                    duplicateReason = "Kindly contact to support team . . .";
                                                                }
                                                                ShowAlertDialog(mContext,"Duplicate "+selectedEntity,duplicateReason);
                                                            }

                                                            else{
                                                                ShowAlertDialog(mContext,"Check Failed","Kindly try again with better connectivity or contact support team . . .");
                                                            }
                                                        }
                                                        return null;
                                                    }
                                                });
                                            }
                                            else{
                                                if (LeadCreateStage1.this.selectedSurveyID != 0) {
                                                    bundle.putInt("questionnaire_id", LeadCreateStage1.this.selectedSurveyID);
                                                    bundle.putBoolean("editMode", editFlow);
                                                    if (LeadCreateStage1.this.bundle.containsKey("lead_id")) {
                                                        bundle.putInt("lead_id", LeadCreateStage1.this.bundle.getInt("lead_id"));
                                                    }
                                                    if (existingRetailerRow != null && existingRetailerRow.hasField("param_json")) {
                                                        bundle.putString("param_json", existingRetailerRow.getString("param_json"));
                                                    }
                                                    LeadCreateStage1.this.scope.main().startChildFragment(new LeadCreateQuestionaire(), bundle, false);
                                                }else{
                                                    if (!editFlow) {
                                                        createLead(mContext, bundle);
                                                    } else {
                                                        updateLead(mContext, bundle,LeadCreateStage1.this.bundle.getInt("lead_id"));
                                                    }
                                                }
                                            }
                                    } else {
                                        Toast.makeText(mContext, mandatory_checker, Toast.LENGTH_SHORT).show();
                                    }

                        } catch (Exception e) {
                            Toast.makeText(mContext,"Error proceeding to next step",Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        // Sale leads render as "sale" regardless of selectedEntity.
        if (lead_type.equalsIgnoreCase("sale")) {
            renderUI("sale",singleTerritory);
        }else{
            renderUI(selectedEntity,singleTerritory);
        }

        // The form is not saved on the way out, so back asks for confirmation.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ShowCustomAlertDialog(getActivity(),"Leave without saving ?","Unsaved data will be lost if you go back without saving. Are you sure you want to go back?",false,"Yes",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The handler is removed before onBackPressed, so this press leaves the
                        // screen instead of opening the dialog again.
                        scope.main().setOnBackPressed(null,null);
                        scope.main().onBackPressed();

                    }
                },"No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
            }
        },requireActivity());



        return mView;
    }

    /**
     * Capitalises the first letter of each word and lower-cases the rest;
     * every word is followed by a space.
     */
    private static String convertPascal(String phrase) {
        // Example: "new  DELHI" gives "New Delhi ". Empty parts from repeated spaces are skipped,
        // and null gives "".
        StringBuilder conphrase = new StringBuilder();

        if (phrase != null) {
            String[] parts = phrase.split(" ");
            for (String part : parts) {
                if (part != null && !part.equalsIgnoreCase("")) {
                    // Empty parts were skipped, so substring(0, 1) always has a character.
                    String convpart = part.substring(0, 1).toUpperCase()
                            + part.substring(1).toLowerCase();
                    conphrase.append(convpart + " ");
                }
            }
        }
        return conphrase.toString();
    }

    private void disableEditText(EditText editText){
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        // Clearing the key listener also blocks typing, on top of removing focus and disabling the
        // field.
        editText.setKeyListener(null);
        editText.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
        editText.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Reverse-geocodes one coordinate off the UI thread, then copies the result into the outer
     * address fields and the edit texts.
     */
    public class FetchLocation extends AsyncTask<String, String, String> {
        double latitude, longitude;
        Context context;
        private AddressSD address;

        private final ImageView locationimage;
        OEDialog pdialog = null;
        boolean getAddress;
        public FetchLocation(Context context, double latitude, double longitude, ImageView locationimage, boolean getAddress){
            this.context = context;
            this.latitude = latitude;
            this.longitude = longitude;
            // The outer coordinates change when the task is built, before any address arrives, so
            // they keep the new point even if the lookup fails.
            latVal = latitude;
            longVal = longitude;
            this.locationimage = locationimage;
            this.getAddress = getAddress;
            address = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new OEDialog(scope.context(), false, "Fetching Location Details from Google");
            pdialog.setCancelable(true);
            pdialog.show();
        }

        @Override protected String doInBackground(String... params) {
            try {
                address = LocationTracker.fetchAddressUsingGoogleMap(latitude, longitude);
                return "success";
            }catch (Exception e){
                address = null;
                // onPostExecute never reads this message; success or failure is judged only by
                // whether address is null.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if(address != null){
                // If an exception is thrown here, fields already assigned keep their new values,
                // and only zone, area and state fall back to "unassigned".
                try{
                    cityValue = address.city;
                    zipcodeValue = address.pincode;
                    stateValue = address.state;
                    countryValue = address.country;
                    zoneValue = address.zone;
                    areaValue = address.area;
                    streetValue = address.street1;
                    street2Value = address.street2;
                    if(map!=null)
                        onMapViewLoaded(map);
                }catch (Exception e){
                    e.printStackTrace();
                    zoneValue = "unassigned";
                    areaValue = "unassigned";
                    stateValue = "unassigned";
                }
            }
            else{
                // City, pincode, country and street keep whatever an earlier lookup left in them.
                street2Value = "";
                zoneValue = "unassigned";
                areaValue = "unassigned";
                stateValue = "unassigned";
            }
            // (0,0) is treated as no location. The alert is shown, but the fields below are still
            // filled.
            if(latitude==0 && longitude==0) BaseFragment.ShowAlertDialog(context, "Invalid Location", "Failed to fetch address. Try moving the marker around!");

            // These views must be bound before the task finishes, or setText throws.
            addressLine.setText(streetValue);
            areaZone.setText(street2Value);
            area.setText(areaValue);
            zone.setText(zoneValue);
            state.setText(stateValue);
            pinCode.setText(zipcodeValue);
            pdialog.dismiss();

            super.onPostExecute(s);
        }
    }

}
