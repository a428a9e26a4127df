package com.renroza.salesdiary.lead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.chains.ResPartnerChainDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.ProgramTypeDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.shelfanalysis.ShelfAnalysisDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is stage one of lead creation. Which fields appear, which are mandatory and how
 * they are prefilled all come from the partner-type config applied in renderUI.
 */
public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener {
    /**
     * These bitmaps are static, so picked images outlive any one fragment instance. renderUI
     * reapplies each non-null one over the stored image.
     */
    private static Bitmap gst_file_path;
    private static Bitmap lead_file_path;
    private static Bitmap pan_file_path;
    private static String proofType;
    private static String proofType2;
    private static String proofType3;
    private static Bitmap proof_file_path;
    private static Bitmap proof_file_path2;
    private static Bitmap proof_file_path3;
    /**
     * This list is static, so it is shared by every instance of this fragment. In the edit flow it
     * is read from the record only while it is empty.
     */
    static List<OEDataRow> verticalMappingList = new ArrayList<>();
    static String lead_type = "";
    static JSONObject gstDetails = new JSONObject();
    static JSONObject panDetails = new JSONObject();
    /**
     * These flags default to true. renderUI sets them false only when the config asks for OTP or
     * for GST or PAN verification.
     */
    static boolean mobileOTPVerified = true;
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
    static OEDataRow existingRetailerRow = new OEDataRow();
    LinearLayout addGstPhotoButton;
    LinearLayout addPanPhotoButton;
    TextView addressLabel;
    LinearLayout addressLayout;
    EditText addressLine;
    LinearLayout addressMandatoryLayout;
    EditText area;
    EditText areaZone;
    TextView beatHeading;
    LinearLayout beatMandatoryLayout;
    LinearLayout beatSelectLayout;
    ModifiedSearchableSpinner beatSpinner;
    Bundle bundle;
    RadioButton cash;
    LinearLayout classLayout;
    LinearLayout classMandatoryLayout;
    TextView classTypeLabel;
    ModifiedSearchableSpinner classTypeSpinner;
    String config;
    RadioButton credit;
    EditText creditDays;
    EditText creditLimit;
    LinearLayout descriptionLayout;
    EditText email;
    TextView emailLabel;
    LinearLayout emailLayout;
    LinearLayout emailMandatoryLayout;
    EditText gst;
    ImageView gstImage;
    TextView gstImageText;
    TextView gstLabel;
    LinearLayout gstLayout;
    LinearLayout gstMandatoryLayout;
    TextView gstVerify;
    TextView idProof2Label;
    LinearLayout idProof2Layout;
    LinearLayout idProof2MandatoryLayout;
    TextView idProof2Name;
    EditText idProof2Number;
    LinearLayout idProof2SelectionLayout;
    ModifiedSearchableSpinner idProof2Spinner;
    TextView idProof3Label;
    LinearLayout idProof3Layout;
    LinearLayout idProof3MandatoryLayout;
    TextView idProof3Name;
    EditText idProof3Number;
    LinearLayout idProof3SelectionLayout;
    ModifiedSearchableSpinner idProof3Spinner;
    TextView idProofLabel;
    LinearLayout idProofLayout;
    LinearLayout idProofMandatoryLayout;
    TextView idProofName;
    EditText idProofNumber;
    LinearLayout idProofSelectionLayout;
    ModifiedSearchableSpinner idProofSpinner;
    TextView influencerImageLabel;
    LinearLayout influencerTypeLayout;
    ImageView leadImage;
    LinearLayout leadImageLayout;
    LinearLayout leadImageMandatoryLayout;
    Button mapVertical;
    EditText mobile;
    TextView mobileLabel;
    LinearLayout mobileLayout;
    LinearLayout mobileMandatoryLayout;
    EditText name;
    TextView nameLabel;
    LinearLayout nameLayout;
    LinearLayout nameMandatoryLayout;
    TextView noVerticalsMapped;
    TextView otpTextView;
    EditText pan;
    ImageView panImage;
    TextView panLabel;
    LinearLayout panLayout;
    LinearLayout panMandatoryLayout;
    TextView panVerify;
    TextView parentOutletLabel;
    LinearLayout parentOutletLayout;
    LinearLayout parentOutletMandatoryLayout;
    ModifiedSearchableSpinner parentOutletSpinner;
    TextView paymentLabel;
    LinearLayout paymentMandatoryLayout;
    LinearLayout paymentModeLayout;
    EditText phone;
    LinearLayout phoneLayout;
    LinearLayout phoneMandatoryLayout;
    EditText pinCode;
    EditText potential;
    TextView potentialLabel;
    LinearLayout potentialLayout;
    LinearLayout potentialMandatoryLayout;
    LinearLayout priorityMandatoryLayout;
    TextView priorityTypeLabel;
    LinearLayout priorityTypeLayout;
    ModifiedSearchableSpinner priorityTypeSpinner;
    LinearLayout programMandatoryLayout;
    TextView programTypeLabel;
    LinearLayout programTypeLayout;
    ModifiedSearchableSpinner programTypeSpinner;
    ImageView proof2Image;
    TextView proof2ImageLabel;
    LinearLayout proof2ImageLayout;
    LinearLayout proof2ImageMandatoryLayout;
    ImageView proof3Image;
    TextView proof3ImageLabel;
    LinearLayout proof3ImageLayout;
    LinearLayout proof3ImageMandatoryLayout;
    ImageView proofImage;
    TextView proofImageLabel;
    LinearLayout proofImageLayout;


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
                                        JSONObject juiceSetting = proofList.getJSONObject(j);
                                        if (juiceSetting.has("entity")) {
                                            // Matching is by substring, so an "entity" value such
                                            // as "retailer,project" qualifies for both types.
                                            // Entries without an "entity" key are never offered.
                                            if (juiceSetting.getString("entity").contains("all") || juiceSetting.getString("entity").contains(partnerType)) {
                                                // Every proof gets id 0. The spinner position is the
                                                // only link back to qualifiedProofs, which is filled
                                                // in the same order, so both lists must be appended
                                                // together.
                                                proofSpin.add(new SpinnerObject(0, proofList.getJSONObject(j).getString("label")));
                                                qualifiedProofs.put(juiceSetting);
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
                                        JSONObject terrObj1 = qualifiedProofs.getJSONObject(i);
                                        idProofLayout.setVisibility(View.VISIBLE);
                                        if (terrObj1.has("label"))
                                            idProofLabel.setText(terrObj1.getString("label"));
                                        if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                            idProofMandatoryLayout.setVisibility(View.VISIBLE);
                                            // The selection listener can fire repeatedly, so the
                                            // field is added only once to keep mandatoryItems free
                                            // of duplicates.
                                            if (!mandatoryItems.contains(configJson.getString("field"))) {
                                                mandatoryItems.add(configJson.getString("field"));
                                            }
                                        }

                                        if (terrObj1.has("image_required") && terrObj1.getBoolean("image_required")) {
                                            proofImageLayout.setVisibility(View.VISIBLE);
                                            if (terrObj1.has("image_label")) {
                                                proofImageLabel.setText(terrObj1.getString("image_label"));
                                                // proofType is set only when the chosen proof needs
                                                // an image and has an image_label. Otherwise it
                                                // keeps its earlier value.
                                                proofType = terrObj1.getString("image_label");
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
                                ShelfAnalysisDB bankAccLineDB = new ShelfAnalysisDB(mContext);
                                // Stored proof lines use rel_field 'license', while the config
                                // field is "licence". Only the first matching row is used.
                                List<OEDataRow> bankAccLineRows = bankAccLineDB.selectRaw("rel_field = 'license' and lead_id = " + bundle.getInt("id"));
                                if (bankAccLineRows.size() > 0) {
                                    for (int j = 0; j < qualifiedProofs.length(); j++) {
                                        JSONObject juiceSetting = qualifiedProofs.getJSONObject(j);
                                        // The spinner is moved to every qualified proof whose
                                        // image_label matches the stored image_type, so the last
                                        // match wins. A qualified proof without image_label throws
                                        // here, and the rest of this entry is skipped.
                                        if (juiceSetting.getString("image_label").equalsIgnoreCase(bankAccLineRows.get(0).getString("image_type")))
                                            idProofSpinner.setSelection(j);
                                    }
                                    idProofNumber.setText(bankAccLineRows.get(0).getString("comment"));
                                    renderImage(proofImage, bankAccLineRows.get(0));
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
                                        JSONObject juiceSetting = proofList.getJSONObject(j);
                                        if (juiceSetting.has("entity")) {
                                            if (juiceSetting.getString("entity").contains("all") || juiceSetting.getString("entity").contains(partnerType)) {
                                                proofSpin.add(new SpinnerObject(0, proofList.getJSONObject(j).getString("label")));
                                                qualifiedProofs.put(juiceSetting);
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
                                        JSONObject terrObj1 = qualifiedProofs.getJSONObject(i);
                                        idProof2Layout.setVisibility(View.VISIBLE);
                                        if (terrObj1.has("label"))
                                            idProof2Label.setText(terrObj1.getString("label"));
                                        if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                            idProof2MandatoryLayout.setVisibility(View.VISIBLE);
                                            if (!mandatoryItems.contains(configJson.getString("field"))) {
                                                mandatoryItems.add(configJson.getString("field"));
                                            }
                                        }

                                        if (terrObj1.has("image_required") && terrObj1.getBoolean("image_required")) {
                                            proof2ImageLayout.setVisibility(View.VISIBLE);
                                            if (terrObj1.has("image_label")) {
                                                proof2ImageLabel.setText(terrObj1.getString("image_label"));
                                                // proofType2 keeps its previous value unless the
                                                // selected proof needs an image and has an
                                                // image_label.
                                                proofType2 = terrObj1.getString("image_label");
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
                                ShelfAnalysisDB bankAccLineDB = new ShelfAnalysisDB(mContext);
                                // Rows for the second proof are keyed by rel_field 'license2'.
                                // Only the first row is used.
                                List<OEDataRow> bankAccLineRows = bankAccLineDB.selectRaw("rel_field = 'license2' and lead_id = " + bundle.getInt("id"));
                                if (bankAccLineRows.size() > 0) {
                                    for (int j = 0; j < qualifiedProofs.length(); j++) {
                                        JSONObject juiceSetting = qualifiedProofs.getJSONObject(j);
                                        // The last qualified proof whose image_label matches
                                        // image_type wins. One missing image_label throws and ends
                                        // this entry.
                                        if (juiceSetting.getString("image_label").equalsIgnoreCase(bankAccLineRows.get(0).getString("image_type")))
                                            idProof2Spinner.setSelection(j);
                                    }
                                    idProof2Number.setText(bankAccLineRows.get(0).getString("comment"));
                                    renderImage(proof2Image, bankAccLineRows.get(0));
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
                                        JSONObject juiceSetting = proofList.getJSONObject(j);
                                        if (juiceSetting.has("entity")) {
                                            if (juiceSetting.getString("entity").contains("all") || juiceSetting.getString("entity").contains(partnerType)) {
                                                proofSpin.add(new SpinnerObject(0, proofList.getJSONObject(j).getString("label")));
                                                qualifiedProofs.put(juiceSetting);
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
                                        JSONObject terrObj1 = qualifiedProofs.getJSONObject(i);
                                        idProof3Layout.setVisibility(View.VISIBLE);
                                        if (terrObj1.has("label"))
                                            idProof3Label.setText(terrObj1.getString("label"));
                                        if (configJson.has("mandatory") && configJson.getBoolean("mandatory")) {
                                            idProof3MandatoryLayout.setVisibility(View.VISIBLE);
                                            if (!mandatoryItems.contains(configJson.getString("field"))) {
                                                mandatoryItems.add(configJson.getString("field"));
                                            }
                                        }

                                        if (terrObj1.has("image_required") && terrObj1.getBoolean("image_required")) {
                                            proof3ImageLayout.setVisibility(View.VISIBLE);
                                            if (terrObj1.has("image_label")) {
                                                proof3ImageLabel.setText(terrObj1.getString("image_label"));
                                                // proofType3 changes only when the selected proof
                                                // requires an image with an image_label.
                                                proofType3 = terrObj1.getString("image_label");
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
                                ShelfAnalysisDB bankAccLineDB = new ShelfAnalysisDB(mContext);
                                // Rows for the third proof are keyed by rel_field 'license3'. Only
                                // the first row is used.
                                List<OEDataRow> bankAccLineRows = bankAccLineDB.selectRaw("rel_field = 'license3' and lead_id = " + bundle.getInt("id"));
                                if (bankAccLineRows.size() > 0) {
                                    for (int j = 0; j < qualifiedProofs.length(); j++) {
                                        JSONObject juiceSetting = qualifiedProofs.getJSONObject(j);
                                        // The last match wins. A qualified proof without
                                        // image_label throws here.
                                        if (juiceSetting.getString("image_label").equalsIgnoreCase(bankAccLineRows.get(0).getString("image_type")))
                                            idProof3Spinner.setSelection(j);
                                    }
                                    idProof3Number.setText(bankAccLineRows.get(0).getString("comment"));
                                    renderImage(proof3Image, bankAccLineRows.get(0));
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


}
