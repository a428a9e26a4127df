/*
 * Builds the full-screen cart confirmation popup for the order held in the shared POCartObject,
 * then places that order. show() inflates the cart layout and hands many of its views to cartobj.
 * It then uses ModulesConfig feature flags and the order type letter (S, P, T or M) to decide
 * which sections appear, and wires listeners for OTP, signatures, photo capture, address picking
 * and date picking. The Confirm button checks delivery proof, inco term and plant, and
 * confirmOrderLogic may wait for a background sync before StartConfirmOrder copies form fields
 * into cartobj and runs ConfirmOrder on a background task. hasErrors turns error markers in
 * cartobj.comments into alerts; on success, stock tables are updated and a SYNC_FINISH broadcast
 * is sent. The static popupShown flag and the cached instance keep one cart popup per context at a
 * time.
 */
package com.renroza.salesdiary.productionorder;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.combo_cart.POComboProductSelector;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.contact.ContactService;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactService;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.payment.NewCollectPayment;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * One cached instance per Context drives the whole cart screen. Most fields are views looked up in
 * show() and read back later by StartConfirmOrder and the listeners, so show() must have run on
 * the same instance before any confirm path starts.
 */
public class POCartPopup {
    Context mContext;
    public static Float amounttocollect = 0.0f;
    public PopupWindow cartPopupWindow;
    static BaseLogger aLog = BaseLogger.getLogger(POCartPopup.class);


    static boolean isCheque = false;
    static boolean isOnlinePay = false;

    private static Bitmap attachedimage = null;
    static float enteredamount = 0f;
    private static boolean paymentshown = false;
    static boolean paymentSync = false;

    /**
     * Seconds spent waiting for a running background sync in confirmOrderLogic. The background
     * callable writes it and the completion callable reads it afterwards, which is why it is a
     * field and not a local; a value of 60 or more means the wait gave up.
     */
    int backgroundWaitLoop;
    TextView distributor_billing_address;

    POCartAdapter cartproductsadapter;
    EditText cart_special_instructions;
    boolean special_instruction;

    /**
     * Shared cart singleton, fetched again at the start of every show(). Views found in show() are
     * assigned onto it so its pricing, scheme and tax methods can refresh the screen directly.
     */
    POCartObject cartobj;
    LinearLayout confirmationDeliveryLayout;
    TextView retailer_delivery_address;
    TextView retailer_billing_address;
    TextView orderDateText;
    /**
     * OTP returned by the server in otpAsyncCall. It is cleared to empty before every request, so
     * an empty value means no usable OTP and the verify button then rejects any input.
     */
    String fetchedOTP= "";
    ModifiedSearchableSpinner confirmationTypeSpinner;
    ModifiedSearchableSpinner contactSpinner;
    EditText productionOrderNumber;
    EditText grnNumber;
    EditText grvNumber;
    EditText invoiceNumber;
    EditText customerName;
    EditText customerMobileNumber;
    TextView deliveryDate;
    TextView expiryDate;
    TextView deliveredDate;
    LinearLayout sprDateLayout;
    LinearLayout incoTermsLayout;
    ModifiedSearchableSpinner incoTermsSpinner;
    LinearLayout plantSelection;
    ModifiedSearchableSpinner plantSelectionSpinner;
    RelativeLayout categChartLayout;
    CheckBox chk_delivery;
    View mView;
    LinearLayout tertiaryOrderCustomerInfoLayout;

    /**
     * Guards StartConfirmOrder against re-entry while its synchronous part runs. show() resets it
     * for each new popup and the finally block in StartConfirmOrder clears it.
     */
    private boolean OrderConfirmingInProgress = false;

    /**
     * Optional action that the dismiss listener in show() runs once and then clears, so it does
     * not fire again for a later popup; exceptions it throws are printed and swallowed there.
     */
    private Callable<String> onDismissAction = null;
    String lastInvoiceNumber = "";
    /**
     * Flags naming which image the next camera result belongs to: bill photo, return (GRV) photo
     * or signature photo. The capture buttons set them before launching the camera, and the crop
     * handler checks bill, then grv, then signature, so the first true flag in that order decides
     * where the image goes.
     */
    boolean bill = false;
    boolean grv = false;
    boolean signature = false;
    /**
     * Private so callers go through getInstance, which keeps the cached instance in
     * singleInstance.
     */
    private POCartPopup(Context con) {
        mContext = con;
    }


    static POCartPopup singleInstance = null;

    /**
     * Returns the cached popup when it was built for the same Context object, compared by
     * reference. Any other Context gets a fresh instance, which starts without the previous
     * instance's view references, flags or dismiss action.
     */
    public static POCartPopup getInstance(Context con) {
        if (singleInstance == null || singleInstance.mContext != con) {
            singleInstance = new POCartPopup(con);
        }
        return singleInstance;
    }

    /**
     * Stores the action the dismiss listener calls; setting it again before dismissal replaces the
     * earlier one.
     */
    public void setCartDismissAction(Callable<String> action){
        this.onDismissAction = action;
    }

    /**
     * Opens the payment collection fragment when the payment feature for the order type is
     * installed: type S checks the secondary payment feature, P the primary one, and any other
     * type is refused. Refusal shows an error alert and does not navigate.
     */
    public static void ShowPaymentDialog(final Context con, final Integer customer_id,
                                         final Integer supplier_id, String type) {
        boolean eligibleForPayment;
        if (type.equalsIgnoreCase("S")) {
            eligibleForPayment = ModulesConfig.IsInstalled("feature_collect_secondary_payment", con);
        } else if (type.equalsIgnoreCase("P")) {
            eligibleForPayment = ModulesConfig.IsInstalled("feature_collect_primary_payment", con);
        } else {
            eligibleForPayment = false;
        }

        if (eligibleForPayment) {
            Bundle bundledata = new Bundle();
            // The bundle carries order_type "S" for both S and P callers, together with the
            // customer and supplier ids.
            bundledata.putString("order_type", "S");
            bundledata.putInt("customer_id", customer_id);
            bundledata.putInt("supplier_id", supplier_id);
            BaseFragment partyPayment = new NewCollectPayment();
            new AppScope(con).main().startChildFragment(partyPayment, bundledata, true);

        } else {
            BaseFragment.ShowAlertDialog(con, "Error",
                    "Permisssion Error for collecting payment");
        }
    }

    /**
     * Process-wide flag that stops a second cart popup from opening while one is showing. show()
     * sets it, each early exit in show() that builds no popup resets it, and so does the dismiss
     * listener; while it stays true, show() only shows the restart toast.
     */
    public static boolean popupShown = false;

    /**
     * Builds and displays the cart popup. Steps run in order: refuse if already shown or the cart
     * is empty, inflate the layout and hand views to cartobj, reprice, configure optional sections
     * from feature flags, bind adapters, compute taxes, and finally post showAtLocation. A tax
     * error aborts before the popup is displayed. JSON or database failures while reading
     * configuration propagate to the caller.
     */
    public void show() throws Exception {
        if (popupShown) {
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;

        // A previous confirmation attempt may have left this set; clearing it lets the new popup
        // confirm.
        OrderConfirmingInProgress = false;

        cartobj = POCartObject.getInstance();

        // A null or empty item list means nothing to confirm, so the flag is released and no popup
        // is built.
        if (cartobj.cartItemList == null || cartobj.cartItemList.size() <= 0) {
            Toast.makeText(mContext, "Add at least 1 item", Toast.LENGTH_SHORT).show();
            popupShown = false;
            return;
        }


        LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = layoutInflater.inflate(R.layout.cart_layout, null);

        LinearLayout layout_sale_scheme = (LinearLayout) mView.findViewById(R.id.layoutScheme);
        final ImageView removescheme = (ImageView) mView.findViewById(R.id.removeScheme);

        // Full-screen popup created focusable so its text fields can take keyboard input.
        cartPopupWindow = new PopupWindow(
                mView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                true);

        //scheme
        cartobj.layoutAppliedSaleScheme = (LinearLayout) mView.findViewById(R.id.layoutAppliedSaleScheme);
        cartobj.scheme_code = (TextView) mView.findViewById(R.id.scheme_code);
        cartobj.scheme_desc = (TextView) mView.findViewById(R.id.scheme_desc);
        boolean allowScheme = true;

        // For deliveries, schemes are recomputed only when delivery editing is installed;
        // otherwise the existing pricing stays and vpsApplied is set true.
        if (cartobj.comments.equalsIgnoreCase("delivery")) {
            allowScheme = ModulesConfig.IsInstalled("feature_secondary_delivery_edit", mContext);
        }

        // Clearing QPS and VPS before RecomputePricing(false) makes schemes start from scratch on
        // each opening; the dismiss listener clears them again so they do not carry over between
        // openings.
        if (allowScheme) {
            cartobj.clearQPSandVPS();
            cartobj.RecomputePricing(false);
        } else {
            cartobj.vpsApplied = true;
        }

        // Together with focusable, an outside tap can dismiss the popup, which runs the dismiss
        // listener set near the end of show().
        cartPopupWindow.setOutsideTouchable(true);
        cartPopupWindow.setFocusable(true);

        cartobj.label_totalprice = (TextView) mView.findViewById(R.id.cart_total_price);
        cartobj.cart_tax_holder = (LinearLayout) mView.findViewById(R.id.cart_tax_holder);
        cartobj.label_returntotalprice = (TextView) mView.findViewById(R.id.cart_return_total_price);
        cartobj.cart_return_tax_holder = (LinearLayout) mView.findViewById(R.id.cart_return_tax_holder);

        cartobj.tcsLayout = (LinearLayout) mView.findViewById(R.id.tcsLayout);
        cartobj.tcsText = (TextView) mView.findViewById(R.id.tcsText);
        cartobj.tcsValue = (TextView) mView.findViewById(R.id.tcsValue);
        cartobj.totalWithTCS = (TextView) mView.findViewById(R.id.totalWithTCS);

        cartobj.returnTcsLayout = (LinearLayout) mView.findViewById(R.id.returnTcsLayout);
        cartobj.returnTcsText = (TextView) mView.findViewById(R.id.returnTcsText);
        cartobj.returnTcsValue = (TextView) mView.findViewById(R.id.returnTcsValue);
        cartobj.returnTotalWithTCS = (TextView) mView.findViewById(R.id.returnTotalWithTCS);


        // TCS rows start hidden each time the popup is built; the references stored just above let
        // cartobj change them later.
        cartobj.tcsLayout.setVisibility(View.GONE);
        cartobj.returnTcsLayout.setVisibility(View.GONE);

        cartobj.spn_scheme = (ModifiedSearchableSpinner) mView.findViewById(R.id.spn_scheme);
        cartobj.greencall_layout = (LinearLayout) mView.findViewById(R.id.greencall_layout);
        confirmationDeliveryLayout = (LinearLayout) mView.findViewById(R.id.confirmationDeliveryLayout);
        sprDateLayout = (LinearLayout) mView.findViewById(R.id.sprDateLayout);
        expiryDate = (TextView) mView.findViewById(R.id.expiryDate);
        // The expiry date defaults to OEDate.getDayAfter(30) and is pickable only when the SPR
        // module shows its row, yet StartConfirmOrder converts this text whenever it is non-empty.
        expiryDate.setText(OEDate.getDayAfter(30));
        incoTermsLayout=(LinearLayout) mView.findViewById(R.id.incoTermsLayout);
        incoTermsSpinner=(ModifiedSearchableSpinner) mView.findViewById(R.id.incoTermsSpinner);

        plantSelection=(LinearLayout)mView.findViewById(R.id.plantSelection);
        plantSelectionSpinner=(ModifiedSearchableSpinner)mView.findViewById(R.id.plantSelectionSpinner);
        categChartLayout=(RelativeLayout) mView.findViewById(R.id.categChartLayout);
        categChartLayout.setVisibility(View.GONE);

        TextView retailerBillingAddressEdit = (TextView) mView.findViewById(R.id.retailer_billing_address_edit);
        TextView distributorBillingAddressEdit = (TextView) mView.findViewById(R.id.distributor_billing_address_edit);
        TextView retailerDeliveryAddressEdit = (TextView) mView.findViewById(R.id.retailer_delivery_address_edit);

        retailer_delivery_address = (TextView) mView.findViewById(R.id.retailer_delivery_address);
        retailer_billing_address = (TextView) mView.findViewById(R.id.retailer_billing_address);
        distributor_billing_address = (TextView) mView.findViewById(R.id.distributor_billing_address);

        confirmationTypeSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.confirmationTypeSpinner);
        contactSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.contactSpinner);
        final LinearLayout otpVerification = (LinearLayout) mView.findViewById(R.id.otpVerification);
        final TextView resendOTP = (TextView) mView.findViewById(R.id.btn_resend_sms);
        final LinearLayout signatureDrawLayout = (LinearLayout) mView.findViewById(R.id.signatureDrawLayout);
        final RelativeLayout signatureUploadLayout = (RelativeLayout) mView.findViewById(R.id.signature_upload);
        final LinearLayout otpVerificationLayout = (LinearLayout) mView.findViewById(R.id.otpVerificationLayout);
        final TextView sendOTP = (TextView) mView.findViewById(R.id.sendOTP);
        final EditText otpFirstCapture = (EditText) mView.findViewById(R.id.verification_first);
        final EditText otpSecondCapture = (EditText) mView.findViewById(R.id.verification_second);
        final EditText otpThirdCapture = (EditText) mView.findViewById(R.id.verification_third);
        final EditText otpFourthCapture = (EditText) mView.findViewById(R.id.verification_fourth);
        final EditText otpFifthCapture = (EditText) mView.findViewById(R.id.verification_fifth);
        final EditText otpSixthCapture = (EditText) mView.findViewById(R.id.verification_sixth);
        final Button verificationButton = (Button) mView.findViewById(R.id.btn_verification);
        final LinearLayout verifiedOTPLayout=(LinearLayout) mView.findViewById(R.id.verifiedOTPLayout);
        final LinearLayout otpEditTextLayout = (LinearLayout) mView.findViewById(R.id.otpEditTextLayout);
        final LinearLayout buttonLayout = (LinearLayout) mView.findViewById(R.id.buttonLayout);

        // Six single-character OTP boxes: each of the first five watchers moves focus to the next
        // box once its box holds any text, so typed digits flow left to right. The sixth box has
        // no watcher; the verify button reads all six.
        otpFirstCapture.requestFocus();
        otpFirstCapture.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(otpFirstCapture.getText().length() > 0){
                    otpSecondCapture.requestFocus();
                }
            }
        });
        otpSecondCapture.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(otpSecondCapture.getText().length() > 0){
                    otpThirdCapture.requestFocus();
                }
            }
        });
        otpThirdCapture.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(otpThirdCapture.getText().length() > 0){
                    otpFourthCapture.requestFocus();
                }
            }
        });
        otpFourthCapture.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(otpFourthCapture.getText().length() > 0){
                    otpFifthCapture.requestFocus();
                }
            }
        });
        otpFifthCapture.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(otpFifthCapture.getText().length() > 0){
                    otpSixthCapture.requestFocus();
                }
            }
        });


        // All delivery-proof panels start hidden; the confirmation type spinner listener reveals
        // the one that matches the chosen type.
        otpVerification.setVisibility(View.GONE);
        signatureUploadLayout.setVisibility(View.GONE);
        signatureDrawLayout.setVisibility(View.GONE);
        otpVerificationLayout.setVisibility(View.GONE);

        confirmationDeliveryLayout.setVisibility(View.GONE);
        // Inco term and plant pickers are optional features; when installed, Confirm refuses to
        // proceed while the placeholder at position 0 is selected.
        boolean incoTerms = ModulesConfig.IsInstalled("feature_select_spr_inco_terms", mContext);
        boolean plant = ModulesConfig.IsInstalled("feature_select_spr_plant", mContext);

        // Inco term entries come from the inco_terms array in config_json of the first
        // ApplicationDB row.
        if (incoTerms){
            incoTermsLayout.setVisibility(View.VISIBLE);
            final List<SpinnerObject> spinnerObjectList = new ArrayList<>();
            spinnerObjectList.add(new SpinnerObject(0, "Select a option"));
            List<OEDataRow> appDetail = new ApplicationDB(mContext).select();
            OEDataRow appRow = appDetail.get(0);

            if (appRow != null && appRow.hasField("config_json")){
                JSONObject config_json = new JSONObject(appRow.getString("config_json"));

                if (config_json.has("inco_terms")){
                    JSONArray incoTermsJsonArr = config_json.getJSONArray("inco_terms");

                    for (int i=0; i < incoTermsJsonArr.length(); i++){
                        JSONObject termsJsonObj = incoTermsJsonArr.getJSONObject(i);

                        // Each label is the upper-cased code, then a newline and the description
                        // when present; an entry with neither field gives an empty label. Example:
                        // {code: "fob", desc: "Free on board"} becomes "FOB" on one line and "Free
                        // on board" on the next.
                        String txtIncoTerms = "";
                        if (termsJsonObj.has("code")){
                         txtIncoTerms+=termsJsonObj.getString("code").toUpperCase();
                        }
                        if (termsJsonObj.has("desc")){
                            txtIncoTerms+= '\n'+termsJsonObj.getString("desc");
                        }
                        // Ids start at 1 so position 0 stays the placeholder, and spinner
                        // positions equal list indexes.
                        spinnerObjectList.add(new SpinnerObject(i+1,txtIncoTerms));
                    }
                }
            }


            ArrayAdapter<SpinnerObject> incoTermsAdapter=new ArrayAdapter<SpinnerObject>(mContext,R.layout.spinner_item_newui,spinnerObjectList);
            incoTermsSpinner.setAdapter(incoTermsAdapter);
            incoTermsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // The selected label text, not its id, is stored on cartobj; going back to the
                    // placeholder clears it to empty.
                    if (position>0){
                        cartobj.selectedIncoTerm=spinnerObjectList.get(position).getValue();
                    }
                    else {
                        cartobj.selectedIncoTerm="";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        }
        else {
            incoTermsLayout.setVisibility(View.GONE);
        }

        // Plant options come from the plant array in the attribute_json of the cart's territory
        // row, labelled like inco terms but using name in place of desc, and stored on
        // cartobj.selectedPlant.
        if (plant){
            plantSelection.setVisibility(View.VISIBLE);
            final List<SpinnerObject> spinnerObjectList = new ArrayList<>();
            spinnerObjectList.add(new SpinnerObject(0, "Select a option"));
            ResTerritoryDB resTerritoryDB=new ResTerritoryDB(mContext);
            OEDataRow territoryRow = resTerritoryDB.select((int)cartobj.territory_id);

            if (territoryRow != null && territoryRow.hasField("attribute_json")){
                JSONObject config_json = new JSONObject(territoryRow.getString("attribute_json"));

                if (config_json.has("plant")){
                    JSONArray incoTermsJsonArr = config_json.getJSONArray("plant");

                    for (int i=0; i < incoTermsJsonArr.length(); i++){
                        JSONObject termsJsonObj = incoTermsJsonArr.getJSONObject(i);

                        String txtIncoTerms = "";
                        if (termsJsonObj.has("code")){
                            txtIncoTerms+=termsJsonObj.getString("code").toUpperCase();
                        }
                        if (termsJsonObj.has("name")){
                            txtIncoTerms+= '\n'+termsJsonObj.getString("name");
                        }
                        spinnerObjectList.add(new SpinnerObject(i+1,txtIncoTerms));
                    }
                }
            }


            ArrayAdapter<SpinnerObject> incoTermsAdapter=new ArrayAdapter<SpinnerObject>(mContext,R.layout.spinner_item_newui,spinnerObjectList);
            plantSelectionSpinner.setAdapter(incoTermsAdapter);
            plantSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    if (position>0){
                        cartobj.selectedPlant=spinnerObjectList.get(position).getValue();
                    }
                    else {
                        cartobj.selectedPlant="";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        }
        else {
            plantSelection.setVisibility(View.GONE);
        }

        // Resend requests a new OTP for the number last picked in the contact spinner.
        resendOTP.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                otpAsyncCall(mContext, selectedNumberForOTP);
            }
        });

        // Both lists are filled below and captured by the spinner listeners, so a list index
        // equals the spinner position.
        final List<SpinnerObject> confirmationTypes = new ArrayList<>();
        final List<SpinnerObject> contactDetails = new ArrayList<>();

        List<OEDataRow> programmableSettingList = new ApplicationDB(mContext).select();
        boolean podEngine = false;

        // Proof of delivery applies only to secondary (S) orders delivered now, either because the
        // cart is a delivery or because auto delivery is installed.
        if (cartobj.type.equalsIgnoreCase("s") && (cartobj.comments.equalsIgnoreCase("delivery") ||
                ModulesConfig.IsInstalled("feature_auto_delivery", mContext))){
            podEngine = true;
        }

        if (podEngine) {//POD Feature
            if (programmableSettingList.size() > 0) {
                // POD rules sit in config_json.pod_config of the first application row, keyed by
                // retailer type name, with an optional "default" entry used when the retailer's
                // type has no key of its own.
                OEDataRow rowData = programmableSettingList.get(0);
                if (rowData.hasField("config_json") &&
                        new JSONObject(rowData.getString("config_json")).has("pod_config")) {

                    JSONObject programmableSettings = new JSONObject(rowData.getString("config_json"));
                    JSONObject podConfig = new JSONObject(programmableSettings.getString("pod_config"));

                    // A retailer without retailer_type gets no POD, even when a default rule
                    // exists.
                    if (cartobj.retailerObject.hasField("retailer_type")) {


                        OEDataRow retailerTypeRow = cartobj.retailerObject.getM2ORecord("retailer_type").browse();
                        String retailerTypeName = retailerTypeRow.getString("name");

                        if (podConfig.has(retailerTypeName)){
                            JSONObject retailerTypeConfig = podConfig.getJSONObject(retailerTypeName);
                            if (retailerTypeConfig.has("payment_mode")){

                                String retailerPaymentMode =cartobj.retailerObject.getString("payment_mode");
                                String allowedPaymentModes = retailerTypeConfig.getString("payment_mode");
                                // payment_mode in a rule is a comma-separated list; the retailer's
                                // own payment_mode must equal one entry exactly, because entries
                                // are split but not trimmed. Example: rule "cash,credit" with
                                // retailer "credit" enables POD, while "cash, credit" holds the
                                // entry " credit", which does not equal "credit".
                                List<String> paymentModes = Arrays.asList(allowedPaymentModes.split(","));

                                if (paymentModes.contains(retailerPaymentMode)){//POD enabled for payment mode
                                    if(retailerTypeConfig.has("type")){

                                        confirmationDeliveryLayout.setVisibility(View.VISIBLE);

                                        String confirmationTypes_str = retailerTypeConfig.getString("type");
                                        cartobj.podRequired = true;
                                        // type is another comma-separated list, trimmed and
                                        // case-insensitive, mapping otp to id 0, image to id 1 and
                                        // sign to id 2; unknown words add nothing. The ids drive
                                        // the confirmation type spinner listener, and their order
                                        // in the rule sets the spinner order, so the first listed
                                        // type is the one selected at first.
                                        List<String> confirmationTypesStringSeperated = Arrays.asList(confirmationTypes_str.split(","));

                                        for (String eachConfirmationType : confirmationTypesStringSeperated){
                                            if (eachConfirmationType.trim().equalsIgnoreCase("otp")){
                                                confirmationTypes.add(new SpinnerObject(0,"OTP Verification"));
                                            }else if(eachConfirmationType.trim().equalsIgnoreCase("image")){
                                                confirmationTypes.add(new SpinnerObject(1,"Upload Signature Image"));
                                            }else if(eachConfirmationType.trim().equalsIgnoreCase("sign")){
                                                confirmationTypes.add(new SpinnerObject(2,"Signature"));
                                            }
                                        }
                                    }
                                }else {
                                    confirmationDeliveryLayout.setVisibility(View.GONE);
                                    cartobj.podRequired = false;
                                }
                            }
                        }
                        else if (podConfig.has("default")) {
                            // Same handling as the retailer-type branch above, applied with the
                            // default rule.
                            JSONObject retailerTypeConfig = podConfig.getJSONObject("default");
                            if (retailerTypeConfig.has("payment_mode")){

                                String retailerPaymentMode =cartobj.retailerObject.getString("payment_mode");
                                String allowedPaymentModes = retailerTypeConfig.getString("payment_mode");
                                List<String> paymentModes = Arrays.asList(allowedPaymentModes.split(","));

                                if (paymentModes.contains(retailerPaymentMode)){//POD enabled for payment mode
                                    if(retailerTypeConfig.has("type")){

                                        confirmationDeliveryLayout.setVisibility(View.VISIBLE);

                                        String confirmationTypes_str = retailerTypeConfig.getString("type");
                                        cartobj.podRequired = true;
                                        List<String> confirmationTypesStringSeperated = Arrays.asList(confirmationTypes_str.split(","));

                                        for (String eachConfirmationType : confirmationTypesStringSeperated){
                                            if (eachConfirmationType.trim().equalsIgnoreCase("otp")){
                                                confirmationTypes.add(new SpinnerObject(0,"OTP Verification"));
                                            }else if(eachConfirmationType.trim().equalsIgnoreCase("image")){
                                                confirmationTypes.add(new SpinnerObject(1,"Upload Signature Image"));
                                            }else if(eachConfirmationType.trim().equalsIgnoreCase("sign")){
                                                confirmationTypes.add(new SpinnerObject(2,"Signature"));
                                            }
                                        }
                                    }
                                }else {
                                    confirmationDeliveryLayout.setVisibility(View.GONE);
                                    cartobj.podRequired = false;
                                }
                            }
                        }
                        else {
                            // No rule for this retailer type and no default, so POD is off.
                            confirmationDeliveryLayout.setVisibility(View.GONE);
                            cartobj.podRequired = false;
                        }

                    } else {//retailerType not present, POD not active
                        // Without a retailer_type field POD is turned off here.
                        confirmationDeliveryLayout.setVisibility(View.GONE);
                        cartobj.podRequired = false;
                    }

                }
                else { //Config Not found, Setting POD as not active
                    // Without pod_config in the application settings POD is turned off.
                    confirmationDeliveryLayout.setVisibility(View.GONE);
                    cartobj.podRequired = false;
                }
            }
        }
        else { //Not order delivery, Setting POD as not active
            confirmationDeliveryLayout.setVisibility(View.GONE);
            cartobj.podRequired = false;
        }

        // For secondary orders with a partner, the OTP contact list holds the retailer's mobile
        // and phone, then each child contact's mobile and phone, skipping empty numbers. Labels
        // take the form name[number], which later code splits on "[" to recover the number.
        if (cartobj.type.equalsIgnoreCase("S") && cartobj.partner_id > 0){
            RetailerDB retailerDB = new RetailerDB(mContext);
            OEDataRow retailerRow = retailerDB.select(cartobj.partner_id);
            String name = "";
            // The retailer's ref is preferred over its name as the label prefix.
            if (retailerRow.hasField("ref")){
                name = retailerRow.getString("ref");
            }
            else {
                name = retailerRow.getString("name");
            }
            // i counts only entries actually added, so ids stay contiguous from 0.
            int i = 0;

            if (retailerRow.hasField("mobile")) {
                if (!retailerRow.getString("mobile").equalsIgnoreCase("")) {
                    contactDetails.add(new SpinnerObject(i, name + "[" + retailerRow.getString("mobile") + "]"));
                    i++;
                }
            }
            if (retailerRow.hasField("phone")) {
                if (!retailerRow.getString("phone").equalsIgnoreCase("")) {
                    contactDetails.add(new SpinnerObject(i, name + "[" + retailerRow.getString("phone") + "]"));
                    i++;
                }
            }

            ContactDB contactDB = new ContactDB(mContext);
            // Child contacts are the ContactDB rows whose parent_id is the cart's partner; a
            // contact needs a name and at least one of phone or mobile to be considered.
            List<OEDataRow> retailerContacts = contactDB.selectRaw("parent_id = " + cartobj.partner_id);

            if (retailerContacts != null &&retailerContacts.size() > 0) {
                for (OEDataRow contact : retailerContacts) {
                    if (contact.hasField("name") && (contact.hasField("phone") || contact.hasField("mobile"))) {

                        String nameContact = contact.getString("name");
                        if (contact.hasField("mobile")) {
                            if (!contact.getString("mobile").equalsIgnoreCase("")) {
                                contactDetails.add(new SpinnerObject(i, nameContact + "[" + contact.getString("mobile") + "]"));
                                i++;
                            }
                        }

                        if (contact.hasField("phone")) {
                            if (!contact.getString("phone").equalsIgnoreCase("")) {
                                contactDetails.add(new SpinnerObject(i, nameContact + "[" + contact.getString("phone") + "]"));
                                i++;
                            }
                        }

                    }
                }
            }

        }


        confirmationTypeSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, confirmationTypes));
        contactSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext,R.layout.spinner_item_newui, contactDetails));

        // Pre-selects the first contact's number for OTP. Example: label "Shop A[12345]" splits on
        // "[" into "Shop A" and "12345]", and removing "]" leaves "12345". A label without "["
        // leaves both the number and otpContact unchanged.
        if (contactDetails.size()>0){
            String numberString = contactDetails.get(0).getValue();
            String[] output = numberString.split("\\[");
            if (output.length>1){
                selectedNumberForOTP = output[1].replace("]","");
                cartobj.otpContact = numberString;
            }

        }

        // Each selection repeats that parsing; here otpContact is updated even when the label has
        // no number part.
        contactSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String numberString = contactDetails.get(position).getValue();
                String[] output = numberString.split("\\[");
                if (output.length>1){
                    selectedNumberForOTP = output[1].replace("]","");
                }
                cartobj.otpContact = numberString;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        // Shows the proof panel for the chosen type and records deliveryConfirmationType as otp,
        // signature_image or signature, which the Confirm handler checks later. Any id other than
        // 0 or 1 is treated as a drawn signature.
        confirmationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int type = (Integer) confirmationTypes.get(position).getId();

                if (type == 0){
                    otpVerification.setVisibility(View.VISIBLE);
                    signatureUploadLayout.setVisibility(View.GONE);
                    signatureDrawLayout.setVisibility(View.GONE);
                    otpVerificationLayout.setVisibility(View.GONE);

                    sendOTP.setVisibility(View.VISIBLE);
                    cartobj.deliveryConfirmationType = "otp";
                }else if (type == 1){
                    otpVerification.setVisibility(View.GONE);
                    signatureUploadLayout.setVisibility(View.VISIBLE);
                    signatureDrawLayout.setVisibility(View.GONE);
                    otpVerificationLayout.setVisibility(View.GONE);
                    cartobj.deliveryConfirmationType = "signature_image";
                }else {
                    otpVerification.setVisibility(View.GONE);
                    signatureUploadLayout.setVisibility(View.GONE);
                    signatureDrawLayout.setVisibility(View.VISIBLE);
                    otpVerificationLayout.setVisibility(View.GONE);
                    cartobj.deliveryConfirmationType = "signature";
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With a number present it reveals the digit boxes, starts the request and hides itself,
        // so later requests go through the resend link; an empty number only shows a toast.
        sendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (!selectedNumberForOTP.equalsIgnoreCase("")){
                    otpVerificationLayout.setVisibility(View.VISIBLE);
                    otpAsyncCall(mContext,selectedNumberForOTP);
                    sendOTP.setVisibility(View.GONE);
                }else {
                    Toast.makeText(mContext,"Enter a valid number for sending OTP!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        verificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String fullOTP = otpFirstCapture.getText().toString()+otpSecondCapture.getText().toString()
                        +otpThirdCapture.getText().toString()+otpFourthCapture.getText().toString()+
                        otpFifthCapture.getText().toString()+otpSixthCapture.getText().toString();

                // The six boxes are joined in order and compared with the server OTP, ignoring
                // case; an empty fetchedOTP fails every time. Success hides the inputs and sets
                // orderDeliveryVerifiedViaOTP, which the Confirm handler requires for the otp
                // type.
                if (!fetchedOTP.isEmpty() && fullOTP.equalsIgnoreCase(fetchedOTP)){
                    buttonLayout.setVisibility(View.GONE);
                    verifiedOTPLayout.setVisibility(View.VISIBLE);
                    otpEditTextLayout.setVisibility(View.GONE);
                    cartobj.orderDeliveryVerifiedViaOTP = true;
                }else {
                    Toast.makeText(mContext,"Invalid OTP",Toast.LENGTH_SHORT).show();
                }
            }
        });

        final SignaturePad signaturePad = (SignaturePad) mView.findViewById(R.id.signature_pad);


        LinearLayout post_distributor_layout = (LinearLayout) mView.findViewById(R.id.distributor_bill_to);

        LinearLayout delivery_address_layout = (LinearLayout) mView.findViewById(R.id.customerAddressSelect);

        boolean distributor_billing;
        boolean delivery_billing;

        // These feature flags hide address sections, so true means hidden. Type M uses one project
        // flag for both sections, and an unknown type hides both.
        if (cartobj.type.equalsIgnoreCase("P")) {
            distributor_billing = ModulesConfig.IsInstalled("feature_hide_primary_supplier_address_select", mContext);
            delivery_billing = ModulesConfig.IsInstalled("feature_hide_primary_customer_address_select", mContext);
        } else if (cartobj.type.equalsIgnoreCase("S")) {
            distributor_billing = ModulesConfig.IsInstalled("feature_hide_supplier_address_select", mContext);
            delivery_billing = ModulesConfig.IsInstalled("feature_hide_customer_address_select", mContext);
        } else if (cartobj.type.equalsIgnoreCase("M")) {
            distributor_billing = ModulesConfig.IsInstalled("feature_hide_project_address_select", mContext);
            delivery_billing = ModulesConfig.IsInstalled("feature_hide_project_address_select", mContext);
        } else {
            distributor_billing = true;
            delivery_billing = true;
        }

        if (distributor_billing) {
            post_distributor_layout.setVisibility(View.GONE);
        } else {
            post_distributor_layout.setVisibility(View.VISIBLE);
        }
        if (delivery_billing) {
            delivery_address_layout.setVisibility(View.GONE);
        } else {
            delivery_address_layout.setVisibility(View.VISIBLE);
        }

        LinearLayout stockLayout = (LinearLayout) mView.findViewById(R.id.stockLayout);
        RelativeLayout saleHeadingLayout = (RelativeLayout) mView.findViewById(R.id.saleHeadingLayout);
        TextView collapseChild = (TextView) mView.findViewById(R.id.collapseChild);
        final LinearLayout productionOrderNumberLayout = (LinearLayout) mView.findViewById(R.id.productionOrderNumberLayout);
        productionOrderNumber = (EditText) mView.findViewById(R.id.productionOrderNumber);
        deliveryDate = (TextView) mView.findViewById(R.id.deliveryDate);
        deliveredDate = (TextView) mView.findViewById(R.id.deliveredDate);
        final LinearLayout delivery_info_lyt = (LinearLayout) mView.findViewById(R.id.delivery_info_lyt);
        final LinearLayout delivered_date_lyt = (LinearLayout) mView.findViewById(R.id.delivered_date_lyt);
        final LinearLayout invoiceNumberLayout = (LinearLayout) mView.findViewById(R.id.invoiceNumberLayout);
        final LinearLayout grnNumberLayout = (LinearLayout) mView.findViewById(R.id.grnNumberLayout);

        ImageView  clearInvoiceNumber = (ImageView) mView.findViewById(R.id.clearInvoiceNumber);
        invoiceNumber = (EditText) mView.findViewById(R.id.invoiceNumber);
        grnNumber = (EditText) mView.findViewById(R.id.grnNumber);
        grvNumber = (EditText) mView.findViewById(R.id.grvNumber);
        tertiaryOrderCustomerInfoLayout = (LinearLayout) mView.findViewById(R.id.tertiaryOrderCustomerInfoLayout);
        customerName = (EditText) mView.findViewById(R.id.customerName);
        customerMobileNumber = (EditText) mView.findViewById(R.id.customerMobileNumber);

        orderDateText = mView.findViewById(R.id.orderDateText);

        // The order date caption uses the configurable label for S, P or T orders and a generic
        // text otherwise.
        if (cartobj.type.equalsIgnoreCase("S")) {
            orderDateText.setText(LabelConfigModel.SecondaryNewOrder + " Date :");
        } else if (cartobj.type.equalsIgnoreCase("P")) {
            orderDateText.setText(LabelConfigModel.PrimaryPlaceOrder + " Date :");
        } else if (cartobj.type.equalsIgnoreCase("T")) {
            orderDateText.setText(LabelConfigModel.TertiaryNewOrder + " Date :");
        } else {
            orderDateText.setText("Order Placed on :");
        }

        clearInvoiceNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invoiceNumber.setText("");
            }
        });

        // Tertiary orders replace both address sections with the end customer's name and mobile
        // fields, overriding the flags above.
        if (cartobj.type.equalsIgnoreCase("T")){
            delivery_address_layout.setVisibility(View.GONE);
            post_distributor_layout.setVisibility(View.GONE);
            tertiaryOrderCustomerInfoLayout.setVisibility(View.VISIBLE);
        }else {
            tertiaryOrderCustomerInfoLayout.setVisibility(View.GONE);
        }


        saleHeadingLayout.setVisibility(View.VISIBLE);


        // For S and M orders the retailer's addresses come from ContactDB (selectFrom empty) and
        // the distributor's from DistributorContactDB; for other types every picker passes "dist".
        if (cartobj.type.equalsIgnoreCase("s") || cartobj.type.equalsIgnoreCase("m")){
            retailerBillingAddressEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddressPickerPopup("invoice",cartobj.retailerObject.getInt("id"),"");
                }
            });
            retailerDeliveryAddressEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddressPickerPopup("delivery",cartobj.retailerObject.getInt("id"),"");
                }
            });

            distributorBillingAddressEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddressPickerPopup("invoice",cartobj.distributor_id,"dist");
                }
            });
        }else {

            retailerBillingAddressEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddressPickerPopup("invoice",cartobj.retailerObject.getInt("id"),"dist");
                }
            });
            retailerDeliveryAddressEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddressPickerPopup("delivery",cartobj.retailerObject.getInt("id"),"dist");
                }
            });

            distributorBillingAddressEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddressPickerPopup("invoice",cartobj.distributor_id,"dist");
                }
            });

        }


        // A preset PO number is shown and locked against editing; StartConfirmOrder still copies
        // the field into the bundle.
        if (cartobj.poNumber != null && cartobj.poNumber.length() > 0 && !cartobj.poNumber.equalsIgnoreCase("")) {
            productionOrderNumber.setText(cartobj.poNumber);
            productionOrderNumber.setEnabled(false);
            productionOrderNumber.setFocusable(false);
        }

        // With the SPR module the expiry date row shows and showDayPicker limits it to today or
        // later.
        if (ModulesConfig.IsInstalled("module_spr",mContext)){
            sprDateLayout.setVisibility(View.VISIBLE);
            expiryDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDayPicker(mContext, expiryDate);
                }
            });
        }
        else {
            sprDateLayout.setVisibility(View.GONE);
        }

        // A requested delivery date applies to new secondary orders, not deliveries, when its
        // feature is installed; the picker allows today onward.
        if (cartobj.type.equalsIgnoreCase("S") && !cartobj.comments.equalsIgnoreCase("delivery") &&
                ModulesConfig.IsInstalled("feature_delivery_date", mContext)) {
            delivery_info_lyt.setVisibility(View.VISIBLE);
            deliveryDate.setText(cartobj.delivery_date);
            deliveryDate.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    showDayPicker(mContext, deliveryDate);
                }
            });
        } else {
            delivery_info_lyt.setVisibility(View.GONE);
        }

        // The delivered date row appears under the same delivery conditions as POD plus its own
        // flag, defaults to today in display format and only allows today or earlier.
        // StartConfirmOrder parses it under the same condition.
        if (cartobj.type.equalsIgnoreCase("S")
                && (cartobj.comments.equalsIgnoreCase("delivery")
                || ModulesConfig.IsInstalled("feature_auto_delivery", mContext))
                && ModulesConfig.IsInstalled("feature_pick_delivered_date", mContext)) {
            delivered_date_lyt.setVisibility(View.VISIBLE);
            deliveredDate.setText(OEDate.convertToDisplayDate(OEDate.getDate(), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            deliveredDate.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    showDayPickerOnlyPreviousDays(mContext, deliveredDate);
                }
            });
        } else {
            delivered_date_lyt.setVisibility(View.GONE);
        }


        // The stock section shows only when cartobj holds stock entries; updateStock later writes
        // those entries.
        if (cartobj.stockItemList.size() > 0) {
            stockLayout.setVisibility(View.VISIBLE);
        } else {
            stockLayout.setVisibility(View.GONE);
        }

        if (ModulesConfig.IsInstalled("feature_po_manually", mContext)) {
            productionOrderNumberLayout.setVisibility(View.VISIBLE);
        } else {
            productionOrderNumberLayout.setVisibility(View.GONE);
        }

        // The stored production order is looked up by mid only when editing an M order; get(0)
        // takes the first row returned.
        OEDataRow prodOrder = null;
        if (cartobj.editmode && cartobj.type.equalsIgnoreCase("M")) {
            prodOrder = new ProductionOrdersDB(mContext).selectRaw("mid = '" + cartobj.order_mid + "'").get(0);
        }

        if (cartobj.type.equalsIgnoreCase("S") &&
                ModulesConfig.IsInstalled("feature_grn_entry", mContext)) {
            grnNumberLayout.setVisibility(View.VISIBLE);
            if (cartobj.editmode && prodOrder != null && prodOrder.hasField("grn")) {
                grnNumber.setText(prodOrder.getString("grn"));
            }
        } else {
            grnNumberLayout.setVisibility(View.GONE);
        }
        Typeface semibold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

        cartobj.scheme_code.setTypeface(semibold);
        cartobj.scheme_desc.setTypeface(semibold);

        RecyclerView cartItemListView = (RecyclerView) mView.findViewById(R.id.cart_itemlist);

        RecyclerView stockItemList = (RecyclerView) mView.findViewById(R.id.stock_itemlist);

        RecyclerView returnAndReplaceItemList = (RecyclerView) mView.findViewById(R.id.returnAndReplaceItemList);
        final RecyclerView returnItemListReturn = (RecyclerView) mView.findViewById(R.id.returnItemList);

        LinearLayout replaceContentLayout = (LinearLayout) mView.findViewById(R.id.replaceContentLayout);
        LinearLayout saleAndReturnLayout = (LinearLayout) mView.findViewById(R.id.saleAndReturnLayout);
        LinearLayout salePaymentLayout = (LinearLayout) mView.findViewById(R.id.salePaymentLayout);
        LinearLayout returnContentLayout = (LinearLayout) mView.findViewById(R.id.returnContentLayout);
        LinearLayout returnPaymentLayout = (LinearLayout) mView.findViewById(R.id.returnPaymentLayout);
        LinearLayout grvNumberLayout = (LinearLayout) mView.findViewById(R.id.grvNumberLayout);

        LinearLayout distributor_lyt = (LinearLayout) mView.findViewById(R.id.distributor_lyt);
        TextView distributor_name = (TextView) mView.findViewById(R.id.distributor_name);
        TextView orderDate = (TextView) mView.findViewById(R.id.orderDate);

        // The order date shows primarysale_date from the bundle when present and non-empty,
        // otherwise today; a midnight time is appended before formatting for display.
        if (cartobj.bundle != null && cartobj.bundle.containsKey("primarysale_date")
                && !cartobj.bundle.get("primarysale_date").toString().equalsIgnoreCase("")){
            orderDate.setText(OEDate.getDisplayDay(cartobj.bundle.getString("primarysale_date") + " 00:00:00"));
        }else {
            orderDate.setText(OEDate.getDisplayDay(OEDate.getDate() + " 00:00:00"));
        }


        TextView distributor_gst = (TextView) mView.findViewById(R.id.dist_gst);
        TextView distributor_gst_txv = (TextView) mView.findViewById(R.id.distributor_gst_txv);

        LinearLayout dist_gst_lyt = (LinearLayout) mView.findViewById(R.id.dist_gst_lyt);

        TextView retailer_name = (TextView) mView.findViewById(R.id.retailer_name);
        TextView retailer_gst = (TextView) mView.findViewById(R.id.retailer_gst);
        TextView retailer_gst_txv = (TextView) mView.findViewById(R.id.retailer_gst_txv);
        LinearLayout retailer_gst_lyt = (LinearLayout) mView.findViewById(R.id.retailer_gst_lyt);

        RelativeLayout bill_upload_lyt = (RelativeLayout) mView.findViewById(R.id.bill_upload_lyt);
        LinearLayout addPhotoButton = (LinearLayout) mView.findViewById(R.id.addPhotoButton);
        final ImageView billImage = (ImageView) mView.findViewById(R.id.billImage);
        LinearLayout addSignPhotoButton = (LinearLayout) mView.findViewById(R.id.addSignPhotoButton);
        cartobj.signatureImage = (ImageView) mView.findViewById(R.id.signatureImage);
        cartobj.return_upload_lyt = (RelativeLayout) mView.findViewById(R.id.return_upload_lyt);
        LinearLayout addReturnPhotoButton = (LinearLayout) mView.findViewById(R.id.addReturnPhotoButton);
        cartobj.returnImage = (ImageView) mView.findViewById(R.id.returnImage);

        retailer_gst_txv.setText(LabelConfigModel.TaxLabel + " : ");
        distributor_gst_txv.setText(LabelConfigModel.TaxLabel + " : ");

        // The bill and return flags reset on each opening so a choice from an earlier cart does
        // not route the next image.
        bill = false;
        grv = false;

        // The main activity supplies the drawer layout used as the popup anchor and receives
        // camera and crop results through the listener set below.
        final MainActivity main = new AppScope(mContext).main();


        // Each capture button sets the target flags first, because the camera result arrives later
        // in the shared response listener, which reads only these flags to know which image was
        // requested.
        addReturnPhotoButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                bill = false;
                grv = true;
                FileHelper.imageCaptureIntent(mContext);
            }
        });

        addPhotoButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                bill = true;
                grv = false;
                FileHelper.imageCaptureIntent(mContext);
            }
        });

        // Signature photos set the signature flag and clear the other two so the crop handler
        // reaches the signature branch.
        addSignPhotoButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                bill = false;
                grv = false;
                signature = true;
                FileHelper.imageCaptureIntent(mContext);
            }
        });

        // Tapping an existing bill image retakes it with the same routing as the add button.
        billImage.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                bill = true;
                grv = false;
                FileHelper.imageCaptureIntent(mContext);
            }
        });


        // Each finished stroke stores the current signature bitmap on cartobj.sign; the Confirm
        // handler treats a null sign as missing proof for the signature type.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                cartobj.sign = signaturePad.getSignatureBitmap();
            }

            @Override
            public void onClear() {
            }
        });


        // Replaces the main activity's result listener so camera, gallery and crop results reach
        // this popup. A gallery pick or camera shot (request code 1) is passed to the cropper; the
        // crop result is saved under a pc_ file name with the current time in milliseconds and
        // assigned by the target flags. Any result that is not OK only shows a toast.
        main.setResponseListener(new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent intent) throws IOException {
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == Crop.REQUEST_PICK) {
                        CameraHelper.beginCrop(mContext, intent.getData(), 2);

                    } else if (requestCode == 1) {
                        // The camera is expected to have written temp.jpg in the app's file area;
                        // if that file is absent no crop starts.
                        File imgFile = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (imgFile.exists()) {
                            CameraHelper.beginCrop(mContext, Uri.fromFile(imgFile), 2);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        // The cropped bitmap is requested through CameraHelper.handleCrop with
                        // 360; a null result is reported as a failed fetch.
                        Bitmap croppedImage = CameraHelper.handleCrop(intent, 360);
                        if (croppedImage != null) {
                            String filename = "pc_" + new Date().getTime() + ".jpg";
                            FileHelper.StoreImage(mContext, croppedImage, filename);
                            // Only the file name is stored on cartobj; the previews are rebuilt
                            // later from the salesdiary external files directory using that name.
                            if (bill) {

                                cartobj.local_file_path = filename;
                                billImage.setImageBitmap(croppedImage);
                                billImage.setVisibility(View.VISIBLE);
                                addPhotoButton.setVisibility(View.GONE);
                            } else if (grv) {

                                cartobj.return_local_path = filename;
                                cartobj.returnImage.setImageBitmap(croppedImage);
                                cartobj.returnImage.setVisibility(View.VISIBLE);
                                addReturnPhotoButton.setVisibility(View.GONE);

                            }else if (signature){

                                cartobj.sign_local_path = filename;
                                cartobj.signatureImage.setImageBitmap(croppedImage);
                                cartobj.signatureImage.setVisibility(View.VISIBLE);
                                addSignPhotoButton.setVisibility(View.GONE);

                            }

                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }

                    } else if (requestCode == 404) {
                        // Request code 404 is reported as a failed crop.
                        Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Cancelled or failed results of any request show this toast and change
                    // nothing.
                    Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The bill upload area starts visible when either the strict or the normal bill feature is
        // installed for S or P orders; T, M and other types start with it hidden.
        boolean uploadBill;
        if (cartobj.type.equalsIgnoreCase("S")) {
            uploadBill = ModulesConfig.IsInstalled("feature_strict_upload_bill", mContext) ||
                    ModulesConfig.IsInstalled("feature_upload_bill", mContext);
        } else if (cartobj.type.equalsIgnoreCase("P")) {
            uploadBill = ModulesConfig.IsInstalled("feature_primary_strict_upload_bill", mContext) ||
                    ModulesConfig.IsInstalled("feature_primary_upload_bill", mContext);
        } else if (cartobj.type.equalsIgnoreCase("T")) {
            uploadBill = false;
        } else {
            uploadBill = false;
        }


        // A previously attached bill is re-shown from its stored file name so reopening the cart
        // keeps the preview.
        if (uploadBill) {
            bill_upload_lyt.setVisibility(View.VISIBLE);
            if (cartobj.local_file_path != null && !cartobj.local_file_path.equalsIgnoreCase("")) {
                billImage.setVisibility(View.VISIBLE);
                File pictureFile = new File(mContext.getExternalFilesDir("salesdiary")
                        + "/" + cartobj.local_file_path);
                billImage.setImageURI(Uri.parse(pictureFile.toString()));
            } else {
                billImage.setVisibility(View.GONE);
            }
        } else {
            bill_upload_lyt.setVisibility(View.GONE);
        }

        // The return photo section appears if any cart item has type return or damaged; the loop
        // stops at the first match and each earlier item hides the section, so the final state
        // depends only on whether a match exists.
        for (OEDataRow cartItem : cartobj.cartItemList) {
            if (cartItem.hasField("type") && (cartItem.getString("type").equalsIgnoreCase("return") || cartItem.getString("type").equalsIgnoreCase("damaged"))) {
                cartobj.return_upload_lyt.setVisibility(View.VISIBLE);
                if (cartobj.return_local_path != null && !cartobj.return_local_path.equalsIgnoreCase("")) {
                    cartobj.returnImage.setVisibility(View.VISIBLE);
                    File pictureFile = new File(mContext.getExternalFilesDir("salesdiary")
                            + "/" + cartobj.return_local_path);
                    cartobj.returnImage.setImageURI(Uri.parse(pictureFile.toString()));
                } else {
                    cartobj.returnImage.setVisibility(View.GONE);
                }
                break;
            } else {
                cartobj.return_upload_lyt.setVisibility(View.GONE);
            }
        }

        // Without a distributor row the supplier block is hidden; otherwise its tax id shows
        // unless the hide-tax feature is installed, with "Not Set" when the field is absent.
        if (cartobj.distributor_obj == null) {
            distributor_lyt.setVisibility(View.GONE);
        } else {
            distributor_name.setText(cartobj.distributor_obj.getString("name"));
            if (ModulesConfig.IsInstalled("feature_hide_tax", mContext)) {
                dist_gst_lyt.setVisibility(View.GONE);
            } else {
                dist_gst_lyt.setVisibility(View.VISIBLE);
                if (cartobj.distributor_obj.hasField("gst_id")) {
                    distributor_gst.setText(cartobj.distributor_obj.getString("gst_id"));
                } else {
                    distributor_gst.setText("Not Set");

                }
            }
        }

        // The retailer block follows the same tax id rules as the distributor block.
        retailer_name.setText(cartobj.retailerObject.getString("name"));
        if (ModulesConfig.IsInstalled("feature_hide_tax", mContext)) {
            retailer_gst_lyt.setVisibility(View.GONE);
        } else {
            retailer_gst_lyt.setVisibility(View.VISIBLE);
            if (cartobj.retailerObject.hasField("gst_id")) {
                retailer_gst.setText(cartobj.retailerObject.getString("gst_id"));
            } else {
                retailer_gst.setText("Not Set");
            }
        }


        // Special instructions are feature-controlled per type; types other than S and P show them
        // only with the SPR module. The flag is kept in a field because StartConfirmOrder copies
        // the text only when it is true.
        if (cartobj.type.equalsIgnoreCase("S")) {
            special_instruction = ModulesConfig.IsInstalled("feature_order_instructions", mContext);
        } else if (cartobj.type.equalsIgnoreCase("P")) {
            special_instruction = ModulesConfig.IsInstalled("feature_primary_order_instructions", mContext);
        } else {
            if (ModulesConfig.IsInstalled("module_spr",mContext))
                special_instruction = true;
            else
                special_instruction = false;
        }

        cart_special_instructions = (EditText) mView.findViewById(R.id.cart_special_instructions);
        LinearLayout layout_instructions = (LinearLayout) mView.findViewById(R.id.layout_instructions);
        if (special_instruction) {
            layout_instructions.setVisibility(View.VISIBLE);
            cart_special_instructions.setText(cartobj.special_instructions);
        } else {
            layout_instructions.setVisibility(View.GONE);
        }


        // The main adapter, in normal mode, exposes orderitemlist, returnItems and otherItems;
        // separate return and damage adapters are created only when those lists are non-empty.
        cartproductsadapter = new POCartAdapter(mContext, cartobj, allowScheme, "normal",mView);


        cartItemListView.setBackground(mContext.getResources().getDrawable(R.drawable.black_rounded_corner_outline));

        // With no normal items the sale sections are hidden, but the popup still opens for return
        // or damage lines.
        if (cartproductsadapter.orderitemlist.size() > 0) {
            cartItemListView.setAdapter(cartproductsadapter);
            cartItemListView.setHasFixedSize(true);
            cartItemListView.setNestedScrollingEnabled(false);
            cartproductsadapter.notifyDataSetChanged();
            cartItemListView.setLayoutManager(new LinearLayoutManager(mContext));
        } else {
            saleAndReturnLayout.setVisibility(View.GONE);
            salePaymentLayout.setVisibility(View.GONE);
        }

        if (cartproductsadapter.returnItems.size() > 0) {
            returnContentLayout.setVisibility(View.VISIBLE);//turn On return layout if return items exist
            returnPaymentLayout.setVisibility(View.VISIBLE);//turn On return layout if return items exist
            grvNumberLayout.setVisibility(View.VISIBLE);//turn On return layout if return items exist
            returnItemListReturn.setVisibility(View.VISIBLE);
            POCartAdapter cartReturnAdapter = new POCartAdapter(mContext, cartobj, allowScheme, "return",mView);
            returnItemListReturn.setAdapter(cartReturnAdapter);
            returnItemListReturn.setHasFixedSize(true);
            returnItemListReturn.setNestedScrollingEnabled(false);
            cartReturnAdapter.notifyDataSetChanged();
            returnItemListReturn.setLayoutManager(new LinearLayoutManager(mContext));
        } else {
            returnContentLayout.setVisibility(View.GONE);//turn off return layout if return items do not exist
            returnPaymentLayout.setVisibility(View.GONE);//turn Off return layout if return items do not exist
            grvNumberLayout.setVisibility(View.GONE);//turn Off return layout if return items do not exist
        }


        if (cartproductsadapter.otherItems.size() > 0) {
            replaceContentLayout.setVisibility(View.VISIBLE);//turn On damage layout if damage items exist
            returnAndReplaceItemList.setVisibility(View.VISIBLE);
            POCartAdapter cartReplaceAdapter = new POCartAdapter(mContext, cartobj, allowScheme, "damage",mView);
            returnAndReplaceItemList.setAdapter(cartReplaceAdapter);
            returnAndReplaceItemList.setHasFixedSize(true);
            returnAndReplaceItemList.setNestedScrollingEnabled(false);
            cartReplaceAdapter.notifyDataSetChanged();
            returnAndReplaceItemList.setLayoutManager(new LinearLayoutManager(mContext));
        }

        // The invoice number row is hidden here in every case; the field is still read into the
        // bundle on confirm.
        invoiceNumberLayout.setVisibility(View.GONE);
        cartobj.salePresentInCart = false;

        // salePresentInCart becomes true when any item is normal, return or sample; without such
        // items the invoice number text is cleared.
        for (OEDataRow cartItem : cartobj.cartItemList) {
            if (cartItem.hasField("type") && (cartItem.getString("type").equalsIgnoreCase("normal")
                    || cartItem.getString("type").equalsIgnoreCase("return")
                    || cartItem.getString("type").equalsIgnoreCase("sample"))) {
                cartobj.salePresentInCart = true;
            }
        }

        if (!cartobj.salePresentInCart) {
            invoiceNumber.setText("");
        }


        // VPS is computed and the list refreshed before taxes, so CalculateAllTaxes sees final
        // line prices. An empty string means success; any other text names missing tax components
        // and aborts show() after logging and an alert, releasing popupShown because no popup was
        // displayed.
        cartobj.ComputeVPS(null);
        cartproductsadapter.setData(cartobj.cartItemList, false);

        String craetdata = cartobj.CalculateAllTaxes(true);
        if (!craetdata.equalsIgnoreCase("")) {
            aLog.performLogging("TAX MISSING", "Error : - " + craetdata
                    + "User : " + OEUser.current(mContext).getAndroidName()
                    + " , Retailer : " + cartobj.retailerObject.getString("name")
                    + " , Error : " + cartobj.cartItemList.toString(), Level.SEVERE);
            BaseFragment.ShowAlertDialog(mContext, "Tax Component Missing", craetdata +
                    "\nKindly discard order and try again.");
            popupShown = false;
            return;
        }

        Button Confirmorder = (Button) mView.findViewById(R.id.cart_confirmorder);


        // The button label comes from the secondary place-order label for every order type;
        // deliveries rename it to Deliver below.
        Confirmorder.setText(LabelConfigModel.SecondaryPlaceOrder);


        chk_delivery = (CheckBox) mView.findViewById(R.id.chk_delivery);
        CheckBox cashDiscountCheckBox = (CheckBox) mView.findViewById(R.id.chk_cash_discount);
        // The cash discount box shows only when cartobj allows it and starts checked when the
        // discount is already applied; it is set before its listener is attached, so that initial
        // check does not reprice.
        if (cartobj.allowCashDiscount) {
            cashDiscountCheckBox.setVisibility(View.VISIBLE);
            if (cartobj.CashDiscountApplied)
                cashDiscountCheckBox.setChecked(true);
        } else {
            cashDiscountCheckBox.setVisibility(View.GONE);
        }

        BeatPlanDB beatPlanDB = new BeatPlanDB(mContext);
        beatPlanDB.select(cartobj.beatplanid);

        // MarkDelivered starts true and the delivery checkbox stays hidden and unchecked;
        // StartConfirmOrder sets the final value from feature flags or this checkbox.
        cartobj.MarkDelivered = true;
        chk_delivery.setVisibility(View.GONE);
        chk_delivery.setChecked(false);
        removescheme.setVisibility(View.GONE);


        // Deliveries hide the scheme area and both checkboxes and label the button Deliver.
        if (cartobj.comments.equalsIgnoreCase("delivery")) {
            layout_sale_scheme.setVisibility(View.GONE);
            chk_delivery.setVisibility(View.GONE);
            chk_delivery.setChecked(false);
            cashDiscountCheckBox.setVisibility(View.GONE);
            cashDiscountCheckBox.setChecked(false);
            Confirmorder.setText("Deliver");
        }


        // The applied-scheme strip is visible only when a scheme id is set.
        if (cartobj.scheme_id > 0) {
            cartobj.layoutAppliedSaleScheme.setVisibility(View.VISIBLE);
        } else {
            cartobj.layoutAppliedSaleScheme.setVisibility(View.GONE);
        }

        // Toggles collapsed and expanded item rows: text "Show Less" means rows are expanded, so a
        // tap collapses them and shows "Show More"; the comparison ignores case.
        collapseChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean collapse = true;

                if (collapseChild.getText().toString().equalsIgnoreCase("show less")) {
                    collapseChild.setText("Show More");
                    collapse = true;
                } else {
                    collapseChild.setText("Show Less");
                    collapse = false;
                }

                cartproductsadapter.setData(cartobj.cartItemList, collapse);
            }
        });

        cashDiscountCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The box is disabled for 800 ms around each change so a quick second tap cannot
                // start another reprice before the list has been refreshed from the first.
                buttonView.setEnabled(false);

                cartobj.CashDiscountApplied = isChecked;

                cartobj.RecomputePricing(false);
                cartproductsadapter.setData(cartobj.cartItemList, false);
                buttonView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonView.setEnabled(true);
                    }
                }, 800);
            }
        });


        // Checking shows the bill area when a secondary bill feature is installed and hides the
        // requested delivery date; unchecking restores the date row under the same rule as at
        // setup, resets the button label and hides the bill area. It uses the same 800 ms lock as
        // the discount box.
        chk_delivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setEnabled(false);
                if (isChecked) {
                    if (ModulesConfig.IsInstalled("feature_strict_upload_bill", mContext) ||
                            ModulesConfig.IsInstalled("feature_upload_bill", mContext)) {
                        bill_upload_lyt.setVisibility(View.VISIBLE);
                    } else {
                        bill_upload_lyt.setVisibility(View.GONE);
                    }
                    delivery_info_lyt.setVisibility(View.GONE);
                } else {
                    if (!cartobj.comments.equalsIgnoreCase("delivery") &&
                            ModulesConfig.IsInstalled("feature_delivery_date", mContext)) {
                        delivery_info_lyt.setVisibility(View.VISIBLE);
                    } else {
                        delivery_info_lyt.setVisibility(View.GONE);
                    }

                    Confirmorder.setText(LabelConfigModel.SecondaryPlaceOrder);
                    bill_upload_lyt.setVisibility(View.GONE);

                }

                buttonView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonView.setEnabled(true);
                    }
                }, 800);
            }
        });


        // Final copies so the Confirm listener can read the two feature flags.
        final boolean finalIncoTerms = incoTerms;
        final boolean finalPlant = plant;
        Confirmorder.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // With POD required, Confirm needs a chosen proof type and matching evidence: a
                // verified OTP, a stored signature photo path, or a drawn signature bitmap. Each
                // missing case shows the same toast and stops.
                if (cartobj.podRequired) {
                    if (cartobj.deliveryConfirmationType.equalsIgnoreCase("")) {
                        Toast.makeText(mContext, "Please verify the delivery before proceeding.", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (cartobj.deliveryConfirmationType.equalsIgnoreCase("otp")) {
                            if (!cartobj.orderDeliveryVerifiedViaOTP) {
                                Toast.makeText(mContext, "Please verify the delivery before proceeding.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }else if (cartobj.deliveryConfirmationType.equalsIgnoreCase("signature_image")){
                            if (cartobj.sign_local_path == null || cartobj.sign_local_path.equalsIgnoreCase("")) {
                                Toast.makeText(mContext, "Please verify the delivery before proceeding.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else if (cartobj.deliveryConfirmationType.equalsIgnoreCase("signature")){
                            if (cartobj.sign == null) {
                                Toast.makeText(mContext, "Please verify the delivery before proceeding.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                    }
                }
                // Position 0 is the placeholder added when the lists were built, so it means no
                // choice was made.
                if (finalIncoTerms){
                    if (incoTermsSpinner.getSelectedItemPosition()==0){
                        Toast.makeText(mContext,"Please select a valid Inco term before placing order.",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (finalPlant){
                    if (plantSelectionSpinner.getSelectedItemPosition()==0){
                        Toast.makeText(mContext,"Please select a plant before placing order.",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The toast text is the same for orders and deliveries.
                Toast.makeText(main,"Confirming Delivery . . .",Toast.LENGTH_SHORT).show();
                confirmOrderLogic();
            }
        });


        Button dismisspopup = (Button) mView.findViewById(R.id.dismiss_cartpopup);
        dismisspopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cartPopupWindow.dismiss();
            }
        });


        // On any dismissal scheme state is cleared, the one-popup flag is released, and the stored
        // dismiss action runs once.
        cartPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cartobj.clearQPSandVPS();
                popupShown = false;
                if (onDismissAction != null){
                    try {
                        onDismissAction.call();
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                    onDismissAction = null;
                }
            }
        });

        // Posted to the drawer layout so the popup is shown from its message queue after the
        // current work finishes, centered and anchored to that view.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                cartPopupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }


    /**
     * Phone number for OTP requests, set from the contact spinner labels; stays empty when no
     * contact has a number.
     */
    String selectedNumberForOTP = "";
    /**
     * Opens a smaller popup listing addresses of the given partner and type (invoice or delivery).
     * selectFrom "dist" reads DistributorContactDB for S and M carts, and P carts read it in every
     * case. Contacts load from the local table first; if none are found, a background sync runs
     * and the table is read again before rows are built. Tapping a row writes the chosen id to
     * cartobj and the name to the matching label.
     */
    private void showAddressPickerPopup(final String type, final int retailerID, final String selectFrom) {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.address_picker_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        final LinearLayout itemsView = (LinearLayout) popupView.findViewById(R.id.itemsView);
        itemsView.removeAllViews();

        final ImageView closeButton = (ImageView) popupView.findViewById(R.id.closePopUp);
        final Button pickRetailerLocation=(Button) popupView.findViewById(R.id.pickRetailerLocation);

        // Picking any retailer of the territory as the delivery location is offered only for
        // primary delivery addresses opened in distributor mode.
        if (type.equalsIgnoreCase("delivery") && selectFrom.equalsIgnoreCase("dist") && cartobj.type.equalsIgnoreCase("p")){
            pickRetailerLocation.setVisibility(View.VISIBLE);
        }
        else {
            pickRetailerLocation.setVisibility(View.GONE);
        }



        pickRetailerLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemsView.removeAllViews();
                try {
                    // Lists every retailer of the cart's territory as a delivery target, replacing
                    // the address rows; the button hides itself once rows are shown, and an empty
                    // territory shows an alert instead.
                    List<OEDataRow> retailerContacts = new RetailerDB(mContext).selectRaw("territory_id = " + cartobj.territory_id);

                    if (retailerContacts.size()>0){
                        pickRetailerLocation.setVisibility(View.GONE);
                        for (final OEDataRow contact : retailerContacts) {
                            RelativeLayout lineItem = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.address_line_item, null);

                            TextView contactName = (TextView) lineItem.findViewById(R.id.contactName);
                            TextView contactAddress = (TextView) lineItem.findViewById(R.id.contactAddress);

                            if (contact.hasField("name")) {
                                contactName.setText(contact.getString("name"));
                            }

                            String address = "";
                            if (contact.hasField("street")) {
                                address += contact.getString("street");
                            }

                            if (contact.hasField("street2")) {
                                address += "\n" + contact.getString("street2");
                            }
                            if (contact.hasField("city")) {
                                address += "\n" + contact.getString("city");
                            }
                            if (contact.hasField("zip")) {
                                address += "\n" + contact.getString("zip");
                            }

                            contactAddress.setText(address);
                            lineItem.setTag(contact.getInt("id"));
                            lineItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (contact.hasField("id")) {
                                        // Choosing a retailer sets partner_shipping_id, clears the
                                        // dim on the main frame and closes the picker.
                                        cartobj.partner_shipping_id = contact.getInt("id");
                                        retailer_delivery_address.setText(contact.getString("name"));
                                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                        popupWindow.dismiss();
                                    } else {
                                        Toast.makeText(mContext, "Something went wrong.. Contact Support Team..", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            itemsView.addView(lineItem);

                        }
                    }
                    else{
                            BaseFragment.ShowAlertDialog(mContext,"No Retailers found in this territory!"
                                    ,"No retailers are mapped to this territory to deliver.");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        // Closing resets the main frame's foreground dim, which the picker raises while open.
        closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);

                popupWindow.dismiss();
            }
        });

        // contacts is a field so the background and completion callables below can both read and
        // replace it.
        try{
            if (cartobj.type.equalsIgnoreCase("s")||cartobj.type.equalsIgnoreCase("m")){
                if (selectFrom.equalsIgnoreCase("dist")){
                    contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "'" + " and parent_id = " + retailerID);
                }else {
                    contacts = new ContactDB(mContext).selectRaw("type = '" + type + "'" + " and parent_id = " + retailerID);
                }
            }else if (cartobj.type.equalsIgnoreCase("p")){
                contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "'" + " and parent_id = " + retailerID);
            }

            // The background step syncs only when the first query found nothing: distributor
            // contacts when selectFrom is "dist", retailer contacts otherwise.
            BaseFragment.PerformAsyncTask(mContext,"Syncing Contacts . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {

                    if (contacts.size() == 0){
                        if (!selectFrom.equalsIgnoreCase("dist")){
                            ContactService.performSyncData(mContext, null);
                        }else {
                            DistributorContactService.performSyncData(mContext);
                        }
                    }
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {

                    // After a sync the same query runs again, then one row is inflated per contact
                    // with name and a street, street2, city, zip block, each part present only
                    // when its field exists.
                    if (contacts.size() == 0){
                        if (cartobj.type.equalsIgnoreCase("s")||cartobj.type.equalsIgnoreCase("m")){
                            if (selectFrom.equalsIgnoreCase("dist")){
                                contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "'" + " and parent_id = " + retailerID);
                            }else {
                                contacts = new ContactDB(mContext).selectRaw("type = '" + type + "'" + " and parent_id = " + retailerID);
                            }
                        }else if (cartobj.type.equalsIgnoreCase("p")){
                            contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "'" + " and parent_id = " + retailerID);
                        }
                    }

                    for (final OEDataRow contact : contacts) {
                        RelativeLayout lineItem = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.address_line_item, null);

                        TextView contactName = (TextView) lineItem.findViewById(R.id.contactName);
                        TextView contactAddress = (TextView) lineItem.findViewById(R.id.contactAddress);

                        if (contact.hasField("name")) {
                            contactName.setText(contact.getString("name"));
                        }


                        String address = "";
                        if (contact.hasField("street")) {
                            address += contact.getString("street");
                        }

                        if (contact.hasField("street2")) {
                            address += "\n" + contact.getString("street2");
                        }
                        if (contact.hasField("city")) {
                            address += "\n" + contact.getString("city");
                        }
                        if (contact.hasField("zip")) {
                            address += "\n" + contact.getString("zip");
                        }

                        contactAddress.setText(address);
                        lineItem.setTag(contact.getInt("id"));
                        lineItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // A pick in distributor mode for the cart's own distributor sets
                                // the supplier invoice address; any other pick sets the partner
                                // invoice or shipping address according to type.
                                if (selectFrom.equalsIgnoreCase("dist") && retailerID == cartobj.distributor_id){
                                    cartobj.inv_supplier_id = contact.getInt("id");
                                    distributor_billing_address.setText(contact.getString("name"));
                                }else {
                                    if (contact.hasField("id")) {

                                        if (type.equalsIgnoreCase("invoice")) {
                                            cartobj.partner_invoice_id = contact.getInt("id");
                                            retailer_billing_address.setText(contact.getString("name"));
                                        } else if (type.equalsIgnoreCase("delivery")) {
                                            cartobj.partner_shipping_id = contact.getInt("id");
                                            retailer_delivery_address.setText(contact.getString("name"));
                                        }
                                    } else {
                                        Toast.makeText(mContext,"Something went wrong.. Contact Support Team..",Toast.LENGTH_SHORT).show();
                                    }
                                }

                                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                popupWindow.dismiss();

                            }
                        });

                        itemsView.addView(lineItem);
                    }
                    return null;
                }
            });

        }catch (Exception ex){
            ex.printStackTrace();
        }



        popupWindow.setFocusable(true);
        // The main frame is dimmed while the picker is open; the dismiss listener and each close
        // path set the alpha back to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);

        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Address rows for the picker currently open, shared by the two callables in
     * showAddressPickerPopup.
     */
    List<OEDataRow> contacts;
    /**
     * Date picker limited to today or earlier. The chosen date is written as day, three-letter
     * English month and year; for example day 5 with month index 2 gives "5 Mar" followed by the
     * year.
     */
    private static void showDayPickerOnlyPreviousDays(final Context context, final TextView scheduledate) {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dsl = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                scheduledate.setText(dayOfMonth + " " + new DateFormatSymbols(Locale.ENGLISH).getMonths()[month].substring(0, 3) + " " + year);

            }
        };
        DatePickerDialog dpd = new DatePickerDialog(context, dsl, year, month, day);
        dpd.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        dpd.show();

    }

    /**
     * Date picker limited to today or later. The 0-based month is shifted by one and nothing is
     * zero-padded, so month index 0 and day 7 give the year followed by "-1-7".
     */
    private static void showDayPicker(final Context context, final TextView scheduledate) {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);   // 0 based month numbers
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dsl = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                scheduledate.setText(year + "-" + (month + 1) + "-" + dayOfMonth);

            }
        };
        DatePickerDialog dpd = new DatePickerDialog(context, dsl, year, month, day);
        dpd.getDatePicker().setMinDate(calendar.getTimeInMillis());
        dpd.show();

    }


    /**
     * Writes one retailer stock row per stock entry whose sale or stock value is above zero.
     * quantity is the opening amount plus the sale, closing_qty is the counted stock, and the row
     * links to the beat activity found for this retailer and schedule, or 0. A failing entry is
     * printed and skipped.
     */
    public void updateStock() throws Exception {

        for (OEDataRow singleitem : cartobj.stockItemList) {
            try {
                if (singleitem.getInt("sale_val") > 0 || singleitem.getInt("stock_val") > 0) {
                    OEValues values = new OEValues();

                    values.put("retailer_id", cartobj.retailerObject.getInt("id"));
                    values.put("product_id", singleitem.getInt("id"));

                    // A counted stock_val wins over the stored stock_qty. Example: stock_val 5 and
                    // sale_val 3 give quantity 8, closing_qty 5 and inward_qty 3; with stock_val
                    // 0, stock_qty 4 and sale_val 3 they are 7, 4 and 3.
                    if (singleitem.getInt("stock_val") > 0) {
                        values.put("quantity", singleitem.getInt("stock_val") + singleitem.getInt("sale_val"));
                        values.put("closing_qty", singleitem.getInt("stock_val"));
                    } else {
                        values.put("quantity", singleitem.getInt("stock_qty") + singleitem.getInt("sale_val"));
                        values.put("closing_qty", singleitem.getInt("stock_qty"));
                    }

                    if (singleitem.getInt("sale_val") > 0)
                        values.put("inward_qty", singleitem.getInt("sale_val"));
                    else
                        values.put("inward_qty", 0);

                    values.put("stock_date", OEDate.getDate());
                    // The unit id is the uom_id many-to-one value parsed as an integer.
                    values.put("uom_id", Integer.parseInt(singleitem.getM2ORecord("uom_id").getValue()));

                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                    // The activity mid is resolved for this retailer, beat plan and schedule; no
                    // matching beat order leaves activity_id at 0.
                    OEDataRow mobileBeatOrder = beatOrdersDB.select(RetailerProductStockDB.getStockActivityMID(mContext,
                            cartobj.retailerObject.getInt("id"), cartobj.beatplanid, cartobj.beatscheduleid, false, false));
                    int activity_id = 0;

                    if (mobileBeatOrder != null && mobileBeatOrder.hasField("id")) {
                        activity_id = mobileBeatOrder.getInt("id");
                    }
                    values.put("activity_id", activity_id);

                    new RetailerProductStockDB(mContext).create(values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Deliveries wait for a running background sync before confirming unless the feature flag
     * allows syncing during ordering; every other order confirms at once.
     */
    private void confirmOrderLogic(){
        //wait for a running background sync (up to 60 seconds) before delivering
        if (cartobj.comments.equalsIgnoreCase("delivery") && !ModulesConfig.IsInstalled("feature_allow_background_sync_while_ordering", mContext)) {
            BaseFragment.PerformAsyncTask(mContext, "Delivering . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    backgroundWaitLoop = 0;
                    // Polls once per second while SalesOfficerTrackService reports a sync in
                    // progress, giving up after 60 polls. Example: a sync ending after 3 seconds
                    // leaves the counter at 3, so StartConfirmOrder runs; a sync still running
                    // after 60 polls leaves 60 and shows the failure alert.
                    while (true) {
                        if (SalesOfficerTrackService.background_sync_inprogress) {
                            Thread.sleep(1000);
                            backgroundWaitLoop++;
                        }

                        if((backgroundWaitLoop < 60) &&
                                SalesOfficerTrackService.background_sync_inprogress){
                            continue;
                        }else {
                            break;
                        }
                    }
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    if (backgroundWaitLoop >= 60){
                        BaseFragment.ShowAlertDialog(mContext, "Failed!!", "Background sync in progress, please try later.");
                    }else {
                        StartConfirmOrder();
                    }
                    return null;
                }
            });
        } else {
            StartConfirmOrder();
            }

    }


    /**
     * Copies form values into cartobj, validates, then places the order on a background task and
     * handles the outcome. The in-progress flag blocks re-entry until this method returns, which
     * happens right after the task is scheduled, since the finally block clears it. Any exception
     * here is logged with its top stack frame, shown in a toast and closes the popup.
     */
    private void StartConfirmOrder() {
        if (OrderConfirmingInProgress)
            return;

        OrderConfirmingInProgress = true;


        try {
            cartobj.customer_name = customerName.getText().toString();
            cartobj.customer_mobile = customerMobileNumber.getText().toString();

            // Delivery status: auto delivery features force it on for S and P, tertiary orders are
            // not marked delivered, and otherwise the hidden checkbox decides, which show() leaves
            // unchecked.
            if (cartobj.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_auto_delivery", mContext)) {
                cartobj.MarkDelivered = true;
            } else if (cartobj.type.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_primary_auto_delivery", mContext)) {
                cartobj.MarkDelivered = true;
            } else if (cartobj.type.equalsIgnoreCase("T")) {
                cartobj.MarkDelivered = false;
            } else {
                cartobj.MarkDelivered = chk_delivery.isChecked();
            }

            //Check for Bill upload
            if (ModulesConfig.IsInstalled("feature_strict_upload_bill", mContext) && cartobj.local_file_path == null) {
                // With the strict bill feature, a null bill path blocks confirmation with this
                // toast and leaves the popup open.
                Toast.makeText(mContext, "Kindly Upload Bill Before Delivering Order", Toast.LENGTH_SHORT).show();
            } else if (cartobj.cartItemList.size() > 0) {
                // The requested delivery date is converted from androidDayFormat to
                // serverFilterDayFormat; text that fails the first format is parsed with the
                // server format and kept as typed, and failing both throws to the outer catch.
                if (!cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_delivery_date", mContext)) {
                    if (!deliveryDate.getText().toString().equalsIgnoreCase("")) {
                        String delivery_date = deliveryDate.getText().toString();
                        try {
                            Date date = new SimpleDateFormat(OEDate.androidDayFormat).parse(delivery_date);
                            delivery_date = new SimpleDateFormat(OEDate.serverFilterDayFormat).format(date);
                        } catch (Exception e) {
                            // The parsed value is discarded; this parse only makes unreadable text
                            // fail.
                            Date date = new SimpleDateFormat(OEDate.serverFilterDayFormat).parse(delivery_date);
                        }
                        cartobj.delivery_date = delivery_date;
                    }
                }

                // The expiry date is converted the same way whenever the field has text, whatever
                // the SPR setting.
                if (!expiryDate.getText().toString().equalsIgnoreCase("")) {
                    String expiry_date = expiryDate.getText().toString();
                    try {
                        Date date = new SimpleDateFormat(OEDate.androidDayFormat).parse(expiry_date);
                        expiry_date = new SimpleDateFormat(OEDate.serverFilterDayFormat).format(date);
                    } catch (Exception e) {
                        Date date = new SimpleDateFormat(OEDate.serverFilterDayFormat).parse(expiry_date);
                    }
                    cartobj.expiryDate = expiry_date;
                }


                // Under the same condition that showed the delivered-date row, its display text is
                // parsed in English and stored in androidFormat.
                if (cartobj.type.equalsIgnoreCase("S")
                        && (cartobj.comments.equalsIgnoreCase("delivery")
                        || ModulesConfig.IsInstalled("feature_auto_delivery", mContext))
                        && ModulesConfig.IsInstalled("feature_pick_delivered_date", mContext)) {
                    String delivered_date = deliveredDate.getText().toString();
                    Date date = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).parse(delivered_date);
                    delivered_date = new SimpleDateFormat(OEDate.androidFormat).format(date);
                    cartobj.delivered_date = delivered_date;
                }


                // Manual numbers are placed in cartobj.bundle, which is created first when absent.
                if (cartobj.bundle == null) {
                    cartobj.bundle = new Bundle();
                }
                cartobj.bundle.putString("poNumber", productionOrderNumber.getText().toString());
                cartobj.bundle.putString("invoiceNumber", invoiceNumber.getText().toString());
                cartobj.bundle.putString("grnNumber", grnNumber.getText().toString());
                cartobj.bundle.putString("grvNumber", grvNumber.getText().toString());

                if (special_instruction){
                    cartobj.special_instructions = cart_special_instructions.getText().toString();
                }


                //Check for any further triggered errors
                if (hasErrors(cartobj.comments)){
                    // hasErrors checks error markers already present in cartobj.comments before
                    // anything is placed; a match shows its alert and stops here.
                    return;
                }

                // Unless date changes are allowed, ServerStatusCheck must confirm the device date
                // and time before the order is placed.
                if (!ModulesConfig.IsInstalled("feature_allow_date_change", mContext)) {
                    if (!ServerStatusCheck.checkDateTimeIsCorrect(mContext)) {
                        return;
                    }
                }

                // ConfirmOrder runs in the background callable; the completion callable checks
                // cartobj.comments again after it has run.
                BaseFragment.PerformAsyncTask(mContext, "Placing Order", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        cartobj.ConfirmOrder();
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        if (hasErrors(cartobj.comments)){
                            return cartobj.comments;
                        }else {
                            // Stock updates are feature-controlled: updateStock for the stock
                            // section, and updateRetailerStock for delivered secondary orders or
                            // any tertiary order.
                            if (ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)) {
                                updateStock();
                            }
                            if (ModulesConfig.IsInstalled("feature_update_retailer_stock", mContext)) {
                                if (cartobj.MarkDelivered && cartobj.type.equalsIgnoreCase("S")) {
                                    updateRetailerStock();
                                }else if (cartobj.type.equalsIgnoreCase("T")) {
                                    updateRetailerStock();
                                }
                            }

                            // For anything other than a delivery, a success toast shows and the
                            // main activity navigates back with its back handler cleared.
                            if (!cartobj.comments.equalsIgnoreCase("delivery")) {
                                Toast.makeText(mContext, "Order Confirmed", Toast.LENGTH_SHORT).show();
                                MainActivity main = new AppScope(mContext).main();
                                main.setOnBackPressed(null, null);
                                main.onBackPressed();
                            }

                            // The static flag and the SYNC_FINISH broadcast, limited to this app's
                            // package with status order_updated, signal that an order changed; the
                            // popup is dismissed last, which runs its dismiss listener.
                            POComboProductSelector.orderConfirmed = true;
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            intent.putExtra("status", "order_updated");
                            intent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(intent);
                            cartPopupWindow.dismiss();
                        }
                        return null;
                    }
                });


            } else {
                Toast.makeText(mContext, "Add at least 1 item", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // The log records the user, the message, and the method and line of the first stack
            // frame.
            aLog.performLogging("CREATE ORDER ERROR", "User : " + OEUser.current(mContext).getAndroidName()
                    + " Error : " + e.getMessage() + " : "
                    + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);

            Toast.makeText(mContext, "Failed to confirm Order : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            if (cartPopupWindow != null)
                cartPopupWindow.dismiss();
        } finally {
            OrderConfirmingInProgress = false;
        }
    }

    /**
     * Maps error markers in cartobj.comments to alerts and returns true when one matched. Exact
     * values failed, einvoice_failed and territoryID, then substrings tax, order_error, Order
     * Edit, Order type mismatch, Compute Price and Unscheduled Order are tested in that order, so
     * a comment with two markers shows only the first. The first four alerts navigate back and
     * close the popup when their button is pressed; the rest close and navigate first.
     */
    private boolean hasErrors(String comment) {

            if (cartobj.comments.equalsIgnoreCase("failed")) {
                BaseFragment.ShowAlertDialog(mContext, "Config Error",
                        "Kindly perform master sync and try again or Contact Admin/support team.",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                MainActivity main = new AppScope(mContext).main();
                                main.setOnBackPressed(null, null);
                                main.onBackPressed();
                                sweetAlertDialog.dismissWithAnimation();
                                cartPopupWindow.dismiss();
                            }
                        });
                return true;
            }
            else if (cartobj.comments.equalsIgnoreCase("einvoice_failed")) {
                // E-invoice failures get their own alert but the same back-and-close handling as
                // config errors.
                BaseFragment.ShowAlertDialog(mContext, "Einvoice Error",
                        "Kindly check outlet details like GSTIN,Pincode,etc or Contact support team.",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                MainActivity main = new AppScope(mContext).main();
                                main.setOnBackPressed(null, null);
                                main.onBackPressed();
                                sweetAlertDialog.dismissWithAnimation();
                                cartPopupWindow.dismiss();
                            }
                        });
                return true;
            } else if (cartobj.comments.equalsIgnoreCase("territoryID")) {
                BaseFragment.ShowAlertDialog(mContext, "Territory Sync Error",
                        "Kindly perform master sync and try again or Contact Admin/support team.",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                MainActivity main = new AppScope(mContext).main();
                                main.setOnBackPressed(null, null);
                                main.onBackPressed();
                                sweetAlertDialog.dismissWithAnimation();
                                cartPopupWindow.dismiss();
                            }
                        });
                return true;
            } else if (cartobj.comments.contains("tax")) {
                // The message shows the text after the first "+" in comments. Example: a comment
                // "tax+CGST missing" displays "CGST missing" above the discard advice.
                BaseFragment.ShowAlertDialog(mContext, "Tax Missing",
                        cartobj.comments.split("\\+")[1] + "\nKindly Discard Order and try again, or contact Admin/support team.",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                MainActivity main = new AppScope(mContext).main();
                                main.setOnBackPressed(null, null);
                                main.onBackPressed();
                                sweetAlertDialog.dismissWithAnimation();
                                cartPopupWindow.dismiss();
                            }
                        });
                return true;
            } else if (cartobj.comments.contains("order_error")) {
                // From here on the popup closes and the app navigates back before the alert
                // appears, so the button only dismisses the alert.
                cartPopupWindow.dismiss();
                MainActivity main = new AppScope(mContext).main();
                main.setOnBackPressed(null, null);
                main.onBackPressed();
                BaseFragment.ShowAlertDialog(mContext, "Order Error",
                        "Kindly Discard Order and try again, or contact Admin/support team.",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                return true;
            } else if (cartobj.comments.contains("Order Edit")) {
                cartPopupWindow.dismiss();
                MainActivity main = new AppScope(mContext).main();
                main.setOnBackPressed(null, null);
                main.onBackPressed();
                BaseFragment.ShowAlertDialog(mContext, "Can not edit order.",
                        "This order can not be modified, Kindly contact support team.",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                return true;
            } else if (cartobj.comments.contains("Order type mismatch")) {
                cartPopupWindow.dismiss();
                MainActivity main = new AppScope(mContext).main();
                main.setOnBackPressed(null, null);
                main.onBackPressed();
                String order_type_Name = "Order";
                if (cartobj.type.equalsIgnoreCase("S")) {
                    // The alert names the order kind with the configurable label for S, P or T, or
                    // plain Order otherwise.
                    order_type_Name = LabelConfigModel.SecondaryNewOrder;
                } else if (cartobj.type.equalsIgnoreCase("P")) {
                    order_type_Name = LabelConfigModel.PrimaryPlaceOrder;
                } else if (cartobj.type.equalsIgnoreCase("T")) {
                    order_type_Name = LabelConfigModel.TertiaryNewOrder;
                }
                BaseFragment.ShowAlertDialog(mContext, "Can not edit " + order_type_Name + ".",
                        order_type_Name + " type mismatch. Kindly remove the different type items or place a new " + order_type_Name + ".",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                return true;
            } else if (cartobj.comments.contains("Compute Price")) {
                // Pricing errors ask the user to exit and place the order again, using the
                // secondary place-order label.
                cartPopupWindow.dismiss();
                MainActivity main = new AppScope(mContext).main();
                main.setOnBackPressed(null, null);
                main.onBackPressed();

                BaseFragment.ShowAlertDialog(mContext, "Something went wrong.",
                        "Error during computing price. Kindly exit and place the " + LabelConfigModel.SecondaryPlaceOrder + " again.",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                return true;
            }  else if (cartobj.comments.contains("Unscheduled Order")) {
                // Missing beat schedule errors close the cart and ask for a schedule to be
                // created.
                cartPopupWindow.dismiss();
                MainActivity main = new AppScope(mContext).main();
                main.setOnBackPressed(null, null);
                main.onBackPressed();
                BaseFragment.ShowAlertDialog(mContext, "No Beat Schedule found.",
                        "Error during fetching schedule or No schedule available. Kindly create schedule and try again.",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                return true;
            }

        return false;
    }

    /**
     * Adds a retailer stock row per cart line with a positive quantity: the line quantity
     * converted to the product's own unit and added to the latest stored quantity. Secondary lines
     * add stock and tertiary lines subtract it. Each failing line is printed and skipped.
     */
    private void updateRetailerStock() throws Exception {
        for (OEDataRow singleitem : cartobj.cartItemList) {
            try {
                if (singleitem.getInt("product_uom_qty") > 0) {
                    OEValues values = new OEValues();

                    values.put("retailer_id", cartobj.retailerObject.getInt("id"));
                    values.put("product_id", singleitem.getInt("product_id"));
                    double productQty = 0;

                    // Any other order type leaves the quantity at 0.
                    if (cartobj.type.equalsIgnoreCase("T")) {
                        productQty = singleitem.getDouble("product_uom_qty") * -1;
                    } else if (cartobj.type.equalsIgnoreCase("S")) {
                        productQty = singleitem.getDouble("product_uom_qty");
                    }

                    OEDataRow product = new ProductsDB(mContext).select(singleitem.getInt("product_id"));
                    ProductUomDB productUomDB = new ProductUomDB(mContext);
                    OEDataRow productOrderUOM = productUomDB.select(singleitem.getInt("product_uom"));
                    OEDataRow productUOM = productUomDB.select(product.getM2ORecord("uom_id").getID());

                    // Conversion uses factor_inv of the ordered unit and of the product's unit:
                    // divided when the product unit type is bigger, multiplied otherwise. Example:
                    // 2 ordered at factor_inv 12 with a bigger product unit at factor_inv 6 gives
                    // 2 × 12 / 6 = 4.
                    if (productUOM.getString("uom_type").equalsIgnoreCase("bigger")) {
                        productQty = productQty * productOrderUOM.getDouble("factor_inv") / productUOM.getDouble("factor_inv");
                    } else {
                        productQty = productQty * productOrderUOM.getDouble("factor_inv") * productUOM.getDouble("factor_inv");
                    }
                    List<OEDataRow> retailerProductStockList = new RetailerProductStockDB(mContext).selectRaw("retailer_id = " + cartobj.retailerObject.getInt("id") +
                            " AND product_id = " + singleitem.getInt("product_id"), " ORDER BY stock_date desc");


                    // The newest row by stock_date is the base only when its quantity is positive;
                    // otherwise the converted amount stands alone. Example: last quantity 10 plus
                    // a secondary 4 gives 14, while a tertiary 4 gives 6.
                    if (retailerProductStockList.size() > 0 && retailerProductStockList.get(0).getDouble("quantity") > 0) {
                        values.put("quantity", retailerProductStockList.get(0).getDouble("quantity") + productQty);
                    } else {
                        values.put("quantity", productQty);
                    }

                    values.put("stock_date", OEDate.getDate());
                    values.put("uom_id", singleitem.getInt("product_uom"));


                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(mContext);
                    // Linked to the same beat activity lookup as updateStock, with 0 when none is
                    // found.
                    OEDataRow mobileBeatOrder = beatOrdersDB.select(RetailerProductStockDB.getStockActivityMID(mContext, cartobj.retailerObject.getInt("id"),
                            cartobj.beatplanid, cartobj.beatscheduleid, false, false));
                    int activity_id = 0;

                    if (mobileBeatOrder != null && mobileBeatOrder.hasField("id")) {
                        activity_id = mobileBeatOrder.getInt("id");
                    }
                    values.put("activity_id", activity_id);
                    new RetailerProductStockDB(mContext).create(values);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Requests an OTP for the given number through the generateCustomOTP server method with type
     * POD. The background step clears fetchedOTP first and stores the otp field of the result; any
     * failure leaves it empty. The completion step reports success or failure according to whether
     * fetchedOTP is non-empty.
     */
    private void otpAsyncCall(Context mContext, String mobileNumber){
        BaseFragment.PerformAsyncTask(mContext, "Generating OTP . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetchedOTP = "";
                try{
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    OdooSyncResponse odooSyncResponse = new OdooSyncResponse();
                    JSONObject objResponse;
                    JSONObject partnerWithObject = new JSONObject();
                    try{

                        partnerWithObject.put("mobile", mobileNumber);
                        partnerWithObject.put("type", "POD");
                        // The request body holds only the mobile number and the POD type; the
                        // response's result object must carry an otp field.
                        odooSyncResponse = retailerDB.callMethod("generateCustomOTP", partnerWithObject, odooSyncResponse);
                        objResponse = odooSyncResponse.get().result;
                        fetchedOTP = objResponse.getString("otp");

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (fetchedOTP.isEmpty()) {
                    Toast.makeText(mContext, "Failed to generate OTP.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "OTP sent.", Toast.LENGTH_SHORT).show();
                }
                return null;
            }
        });

    }

}
