package com.renroza.salesdiary.lead;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.BaseRecyclerQuestionnaireFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First stage of creating or editing a lead. It collects the basic fields and optionally runs a
 * server duplicate check. It then opens the questionnaire or saves the lead directly.
 */
public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener{
    Bundle bundle;
    TextView influencerTypeHeading;

    /**
     * Static fields are shared by every instance and outlive the fragment. They are reset where a
     * new choice starts: lead_type in onCreateView, and the verification fields on each partner
     * type pick.
     */
    static String lead_type = "";

    static List<OEDataRow> verticalMappingList = new ArrayList<>();

    static String selectedEntity = "";
    static JSONObject gstDetails = new JSONObject();
    /**
     * Start true and are set back to true on each partner type pick.
     */
    static boolean mobileOTPVerified = true;
    static boolean gstVerified = true;
    static String otpVerify = "";
    static String gstVerifyHolder = "";
    static OEDataRow existingRetailerRow = new OEDataRow();

    View mView;

    EditText ref,name,description;
    EditText mobile,phone,email,addressLine,potential;
    EditText area,areaZone,pinCode;
    EditText idProofNumber,idProof2Number,idProof3Number;
    EditText gst,pan;
    ImageView leadImage,proofImage,proof2Image,proof3Image,gstImage,panImage;

    LinearLayout nameMandatoryLayout,beatMandatoryLayout,mobileMandatoryLayout,phoneMandatoryLayout,emailMandatoryLayout,addressMandatoryLayout,leadImageMandatoryLayout;
    LinearLayout idProofMandatoryLayout,idProof2MandatoryLayout,idProof3MandatoryLayout,gstMandatoryLayout,
            proofImageMandatoryLayout,proof2ImageMandatoryLayout,proof3ImageMandatoryLayout,panMandatoryLayout;
    LinearLayout classMandatoryLayout,priorityMandatoryLayout,programMandatoryLayout,parentOutletMandatoryLayout,potentialMandatoryLayout,paymentMandatoryLayout;
    TextView classTypeLabel,priorityTypeLabel,programTypeLabel,parentOutletLabel,potentialLabel,paymentLabel;
    LinearLayout idProofSelectionLayout,idProof2SelectionLayout,idProof3SelectionLayout;

    LinearLayout proofImageLayout,proof2ImageLayout,proof3ImageLayout;
    TextView idProofLabel,idProof2Label,idProof3Label,proofImageLabel,proof2ImageLabel,proof3ImageLabel;
    TextView idProofName,idProof2Name,idProof3Name;
    LinearLayout classLayout,priorityTypeLayout,programTypeLayout,paymentModeLayout,potentialLayout,gstLayout,
            idProofLayout,idProof2Layout,idProof3Layout,panLayout;
    LinearLayout beatSelectLayout,parentOutletLayout;
    LinearLayout leadTypeLayout,influencerTypeLayout,nameLayout,mobileLayout,phoneLayout,emailLayout,descriptionLayout,addressLayout,leadImageLayout;
    LinearLayout addGstPhotoButton,addPanPhotoButton,creditDetailsLayout;

    TextView leadType,beatHeading,gstVerify,panVerify;
    TextView nameLabel,refLabel,mobileLabel,emailLabel,addressLabel,influencerImageLabel,gstLabel,gstImageText,panLabel;

    ModifiedSearchableSpinner classTypeSpinner,priorityTypeSpinner,programTypeSpinner,parentOutletSpinner;
    ModifiedSearchableSpinner leadTypeSpinner,entityTypeSpinner,idProofSpinner,idProof2Spinner,idProof3Spinner;
    ModifiedSearchableSpinner beatSpinner;

    RadioGroup paymentMode;
    RadioButton cash,credit;

    TextView otpTextView;
    EditText creditLimit,creditDays;

    TextView noVerticalsMapped;
    Button mapVertical;

    TextView nextButton;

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
        GoogleMapOptions options = new GoogleMapOptions();
        options
                .mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(false)
                .rotateGesturesEnabled(false)
                .tiltGesturesEnabled(false);
        SupportMapFragment.newInstance(options);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The marker is cleared because any earlier one belonged to a previous map
                // instance.
                map = googleMap;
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
                                                        OdooSyncResponse syncResponse1 = new RetailerDB(mContext).callMethod("partner_duplicate_check_v2", param_obj, syncResponse);
                                                        // The result is parsed as an object with message,
                                                        // code and, except on 201, data.
                                                        JSONObject responseObj = new JSONObject(syncResponse1.get().result.toString());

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
}
