/*
 * Displays the quotation cart as a full-screen popup over the main activity, binding the shared
 * QuotationCartObject to freshly inflated views and showing or hiding sections by order type ("S",
 * "P", "T", "M") and by installed module flags. It also wires bill, return and signature photo
 * capture, a signature pad, address pickers and OTP generation, and writes each choice straight
 * into the cart object. Confirming copies form values into the cart, calls its ConfirmOrder inside
 * an async task, optionally writes retailer stock rows, broadcasts a sync-finish intent and
 * navigates back. One instance is shared process-wide, and the static popupShown flag blocks a
 * second show until dismissal.
 */
package com.renroza.salesdiary.quotation;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.contact.ContactService;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactService;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

public class QuotationCartPopup {
    /**
     * Set at the start of show and cleared by show's early returns and by the popup's dismiss
     * listener. While it is true, a further show call only displays a toast and returns, so a
     * second cart popup cannot be stacked on an open one.
     */
    public static boolean popupShown = false;
    public PopupWindow cartPopupWindow;
    public static Float amounttocollect = 0f;
    static BaseLogger aLog = BaseLogger.getLogger(QuotationCartPopup.class);
    static boolean isCheque = false;
    static boolean isOnlinePay = false;
    static float enteredamount = 0;
    static boolean paymentSync = false;
    int backgroundWaitLoop;
    CheckBox chk_delivery;
    EditText cart_special_instructions;
    QuotationCartAdapter cartproductsadapter;
    QuotationCartObject cartobj;
    boolean special_instruction;
    /**
     * Holds the OTP string read from the "otp" key of the remote call made in otpAsyncCall. If
     * that call fails, the exception is printed and the previous value, initially empty, is kept.
     */
    String fetchedOTP = "";
    /**
     * Re-entry guard for StartConfirmOrder, so a second tap while a confirmation is being set up
     * returns at once. show resets it to false for each new popup, and every exit path of
     * StartConfirmOrder clears it.
     */
    private boolean OrderConfirmingInProgress = false;
    /**
     * Run once by the popup's dismiss listener and then set back to null. Registering a new action
     * before the next show replaces any earlier one that has not yet run.
     */
    private Callable<String> onDismissAction = null;
    String lastInvoiceNumber = "";
    EditText invoiceNumber, productionOrderNumber, grnNumber, grvNumber, customerName, customerMobileNumber;
    TextView deliveryDate, deliveredDate, expiryDate;
    /**
     * Capture target flags read by the crop result handler in show, which tests bill first, then
     * grv, then signature. The first flag that is true decides which cart path and preview receive
     * the cropped image.
     */
    boolean bill = false;
    boolean grv = false;
    boolean signature = false;
    TextView orderDateText,distributor_billing_address, retailer_delivery_address, retailer_billing_address;
    List<OEDataRow> contacts;
    /**
     * Phone number taken from the text inside square brackets of the selected contact spinner
     * value. While it is empty, the send OTP button only shows an error toast.
     */
    String selectedNumberForOTP = "";
    LinearLayout sprDateLayout, incoTermsLayout, plantSelection, confirmationDeliveryLayout, tertiaryOrderCustomerInfoLayout;
    ModifiedSearchableSpinner incoTermsSpinner, plantSelectionSpinner, confirmationTypeSpinner, contactSpinner;
    Context mContext;
    View mView;
    /**
     * Shared instance handed out by getInstance; the constructor is private, so this is the only
     * instance the class creates.
     */
    static QuotationCartPopup singleInstance = null;


    static private Bitmap attachedimage = null;

    private QuotationCartPopup(Context context) {
        this.mContext = context;
    }

    /**
     * Creates the instance on first use and replaces its context on every call. Views inflated in
     * show and toasts therefore use the most recently supplied context rather than the first one.
     */
    public static QuotationCartPopup getInstance(Context context) {
        if (singleInstance == null) {
            singleInstance = new QuotationCartPopup(context);

        }
        singleInstance.mContext = context;
        return singleInstance;
    }

    private static boolean paymentshown = false;

    /**
     * Stores a callback that the dismiss listener calls once when the cart popup closes.
     * Exceptions it throws are printed and do not stop the dismissal.
     */
    public void setCartDismissAction(Callable<String> action) {
        onDismissAction = action;
    }

    /**
     * Builds and shows the cart popup. It returns early, with popupShown reset, when the cart is
     * empty or tax computation reports an error, and it throws if a view lookup or a config call
     * fails. Views are inflated anew on each call, and their references are stored both here and
     * on the cart object.
     */
    public void show() throws Exception {
        // A true flag here means a popup from an earlier show is still registered as open, so
        // nothing is inflated.
        if (popupShown) {
            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;
        OrderConfirmingInProgress = false;
        cartobj = QuotationCartObject.getInstance();
        // An empty or null item list aborts before any view exists. The flag is cleared so the
        // user can add items and open the cart again.
        if (cartobj.cartItemList == null || cartobj.cartItemList.size() <= 0) {
            Toast.makeText(mContext, "Add at least 1 item", Toast.LENGTH_SHORT).show();
            popupShown = false;
            return;
        }
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.cart_layout, null);

        LinearLayout layoutscheme = (LinearLayout) mView.findViewById(R.id.layoutScheme);
        ImageView removescheme = (ImageView) mView.findViewById(R.id.removeScheme);
        // The popup fills the screen and is focusable, so the edit fields in it can take keyboard
        // input.
        cartPopupWindow = new PopupWindow(mView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The cart object keeps references to these scheme and total views. Each show inflates a
        // new layout and overwrites them, so they point at the views of the current popup.
        cartobj.layoutAppliedSaleScheme = (LinearLayout) mView.findViewById(R.id.layoutAppliedSaleScheme);
        cartobj.scheme_code = (TextView) mView.findViewById(R.id.scheme_code);
        cartobj.scheme_desc = (TextView) mView.findViewById(R.id.scheme_desc);
        // Pricing is recomputed unless the cart is a delivery ("comments" equals "delivery") and
        // feature_secondary_delivery_edit is not installed. For example, a delivery with that
        // feature off keeps its prices and is marked vpsApplied instead.
        boolean doRecompute = true;
        if (cartobj.comments.equalsIgnoreCase("delivery")) {
            doRecompute = ModulesConfig.IsInstalled("feature_secondary_delivery_edit", mContext);
        }
        if (doRecompute) {
            // as soon as we initialize the list, clear any prior applied vps and qps and recompute pricing of products
            cartobj.clearQPSandVPS();
            cartobj.RecomputePricing(false);
        } else {
            // We dont want to recompute the products when the order is coming in settled state
            cartobj.vpsApplied = true;
        }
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

        // Both TCS blocks start hidden on every show.
        cartobj.tcsLayout.setVisibility(View.GONE);
        cartobj.returnTcsLayout.setVisibility(View.GONE);

        cartobj.spn_scheme = (ModifiedSearchableSpinner) mView.findViewById(R.id.spn_scheme);
        cartobj.greencall_layout = (LinearLayout) mView.findViewById(R.id.greencall_layout);
        confirmationDeliveryLayout = (LinearLayout) mView.findViewById(R.id.confirmationDeliveryLayout);
        sprDateLayout = (LinearLayout) mView.findViewById(R.id.sprDateLayout);
        expiryDate = (TextView) mView.findViewById(R.id.expiryDate);
        // The quote expiry defaults to the value OEDate.getDayAfter(30) returns. StartConfirmOrder
        // converts whatever text this view holds when the order is confirmed.
        expiryDate.setText(OEDate.getDayAfter(30));
        incoTermsLayout = (LinearLayout) mView.findViewById(R.id.incoTermsLayout);
        incoTermsSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.incoTermsSpinner);
        plantSelection = (LinearLayout) mView.findViewById(R.id.plantSelection);
        plantSelectionSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.plantSelectionSpinner);
        TextView retailer_billing_address_edit = (TextView) mView.findViewById(R.id.retailer_billing_address_edit);
        TextView distributor_billing_address_edit = (TextView) mView.findViewById(R.id.distributor_billing_address_edit);
        TextView retailer_delivery_address_edit = (TextView) mView.findViewById(R.id.retailer_delivery_address_edit);
        retailer_delivery_address = (TextView) mView.findViewById(R.id.retailer_delivery_address);
        retailer_billing_address = (TextView) mView.findViewById(R.id.retailer_billing_address);
        distributor_billing_address = (TextView) mView.findViewById(R.id.distributor_billing_address);
        confirmationTypeSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.confirmationTypeSpinner);
        contactSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.contactSpinner);
        LinearLayout otpVerification = (LinearLayout) mView.findViewById(R.id.otpVerification);
        TextView btnResendSms = (TextView) mView.findViewById(R.id.btn_resend_sms);
        LinearLayout signatureDrawLayout = (LinearLayout) mView.findViewById(R.id.signatureDrawLayout);
        RelativeLayout signatureUpload = (RelativeLayout) mView.findViewById(R.id.signature_upload);
        LinearLayout otpVerificationLayout = (LinearLayout) mView.findViewById(R.id.otpVerificationLayout);
        TextView sendOTP = (TextView) mView.findViewById(R.id.sendOTP);
        LinearLayout buttonLayout = (LinearLayout) mView.findViewById(R.id.buttonLayout);
        // All delivery confirmation sections start hidden. The confirmation type spinner listener
        // below reveals exactly one of them for the chosen type.
        otpVerification.setVisibility(View.GONE);
        signatureUpload.setVisibility(View.GONE);
        signatureDrawLayout.setVisibility(View.GONE);
        otpVerificationLayout.setVisibility(View.GONE);
        confirmationDeliveryLayout.setVisibility(View.GONE);
        incoTermsLayout.setVisibility(View.GONE);
        plantSelection.setVisibility(View.GONE);
        final List<SpinnerObject> confirmationTypes = new ArrayList<>();
        final List<SpinnerObject> contactDetails = new ArrayList<>();
        new ApplicationDB(mContext).select();

        if (cartobj.type.equalsIgnoreCase("s") && !cartobj.comments.equalsIgnoreCase("delivery")) {
            ModulesConfig.IsInstalled("feature_auto_delivery", mContext);
        }


        confirmationDeliveryLayout.setVisibility(View.GONE);
        // Proof of delivery is switched off for each new popup before any confirmation choice is
        // made.
        cartobj.podRequired=false;
        // The adapters are bound to these local lists, and the listeners below index the same
        // lists by position, so entries must go into these exact list objects for a selection to
        // resolve.
        confirmationTypeSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, confirmationTypes));
        contactSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, contactDetails));
        // Preselects the first contact's number. For a value such as "Name [9876543210]",
        // splitting on "[" gives "Name " and "9876543210]", and removing "]" leaves the number.
        // Without a bracket, neither the number nor otpContact changes.
        if (contactDetails.size() > 0) {
            String selectedContact = contactDetails.get(0).getValue();
            String[] numbersFromContactDetails = selectedContact.split("\\[");
            if (numbersFromContactDetails.length > 1) {
                selectedNumberForOTP = numbersFromContactDetails[1].replace("]", "");
                cartobj.otpContact=selectedContact;
            }
        }
        // Unlike the preselection above, this listener stores otpContact even when the selected
        // value has no bracketed number. In that case selectedNumberForOTP keeps its previous
        // value.
        contactSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String selectedContact = contactDetails.get(position).getValue();
                String[] numbersFromContactDetails = selectedContact.split("\\[");
                if (numbersFromContactDetails.length > 1) {
                    selectedNumberForOTP = numbersFromContactDetails[1].replace("]", "");
                }
                cartobj.otpContact=selectedContact;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        confirmationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The spinner id must be an Integer, or this cast throws. Id 0 selects OTP, id 1
                // selects a signature photo upload, and any other id selects the drawn signature
                // pad. The chosen mode is saved as "otp", "signature_image" or "signature" in
                // deliveryConfirmationType.
                int selectedType = (Integer) confirmationTypes.get(position).getId();
                if (selectedType == 0) {
                    otpVerification.setVisibility(View.VISIBLE);
                    signatureUpload.setVisibility(View.GONE);
                    signatureDrawLayout.setVisibility(View.GONE);
                    otpVerificationLayout.setVisibility(View.GONE);
                    sendOTP.setVisibility(View.VISIBLE);
                    cartobj.deliveryConfirmationType="otp";
                } else if (selectedType == 1) {
                    otpVerification.setVisibility(View.GONE);
                    signatureUpload.setVisibility(View.VISIBLE);
                    signatureDrawLayout.setVisibility(View.GONE);
                    otpVerificationLayout.setVisibility(View.GONE);
                    cartobj.deliveryConfirmationType="signature_image";
                } else {
                    otpVerification.setVisibility(View.GONE);
                    signatureUpload.setVisibility(View.GONE);
                    signatureDrawLayout.setVisibility(View.VISIBLE);
                    otpVerificationLayout.setVisibility(View.GONE);
                    cartobj.deliveryConfirmationType="signature";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // On a non-empty number, this shows the OTP entry layout, starts the OTP request and hides
        // the send button, so this button sends only once per popup. An empty number produces a
        // toast and nothing else.
        sendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!selectedNumberForOTP.equalsIgnoreCase("")) {
                    Toast.makeText(mContext, "OTP sent.", Toast.LENGTH_SHORT).show();
                    otpVerificationLayout.setVisibility(View.VISIBLE);
                    otpAsyncCall(mContext, selectedNumberForOTP);
                    sendOTP.setVisibility(View.GONE);
                } else {
                    Toast.makeText(mContext, "Enter a valid number for sending OTP!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        SignaturePad signPad;
        signPad = mView.findViewById(R.id.signature_pad);
        LinearLayout distributor_bill_to = (LinearLayout) mView.findViewById(R.id.distributor_bill_to);
        LinearLayout customerAddressSelect = (LinearLayout) mView.findViewById(R.id.customerAddressSelect);
        // Both address pickers default to hidden. Types "P", "S" and "M" each consult their own
        // hide flags, and "M" uses one flag for both pickers. Any other type, such as "T", keeps
        // both hidden.
        boolean hideSupplierAddresSelection = true;
        boolean hideCustomerAddresSelection = true;
        if (cartobj.type.equalsIgnoreCase("P")) {
            hideSupplierAddresSelection = ModulesConfig.IsInstalled("feature_hide_primary_supplier_address_select", mContext);
            hideCustomerAddresSelection = ModulesConfig.IsInstalled("feature_hide_primary_customer_address_select", mContext);
        } else if (cartobj.type.equalsIgnoreCase("S")) {
            hideSupplierAddresSelection = ModulesConfig.IsInstalled("feature_hide_supplier_address_select", mContext);
            hideCustomerAddresSelection = ModulesConfig.IsInstalled("feature_hide_customer_address_select", mContext);
        } else if (cartobj.type.equalsIgnoreCase("M")) {
            hideSupplierAddresSelection = ModulesConfig.IsInstalled("feature_hide_project_address_select", mContext);
            hideCustomerAddresSelection = ModulesConfig.IsInstalled("feature_hide_project_address_select", mContext);
        }
        if (hideSupplierAddresSelection)
            distributor_bill_to.setVisibility(View.GONE);
        else
            distributor_bill_to.setVisibility(View.VISIBLE);
        if (hideCustomerAddresSelection)
            customerAddressSelect.setVisibility(View.GONE);
        else
            customerAddressSelect.setVisibility(View.VISIBLE);


        LinearLayout stockLayout = (LinearLayout) mView.findViewById(R.id.stockLayout);
        RelativeLayout saleHeadingLayout = (RelativeLayout) mView.findViewById(R.id.saleHeadingLayout);
        saleHeadingLayout.setVisibility(View.GONE);
        LinearLayout productionOrderNumberLayout = (LinearLayout) mView.findViewById(R.id.productionOrderNumberLayout);
        productionOrderNumber = (EditText) mView.findViewById(R.id.productionOrderNumber);
        deliveryDate = (TextView) mView.findViewById(R.id.deliveryDate);
        deliveredDate = (TextView) mView.findViewById(R.id.deliveredDate);
        LinearLayout deliveryLayout = (LinearLayout) mView.findViewById(R.id.delivery_info_lyt);
        LinearLayout deliveredDateLayout = (LinearLayout) mView.findViewById(R.id.delivered_date_lyt);
        LinearLayout invoiceNumberLayout = (LinearLayout) mView.findViewById(R.id.invoiceNumberLayout);
        LinearLayout grnNumberLayout = (LinearLayout) mView.findViewById(R.id.grnNumberLayout);
        ImageView clearInvoiceNumber = (ImageView) mView.findViewById(R.id.clearInvoiceNumber);
        invoiceNumber = (EditText) mView.findViewById(R.id.invoiceNumber);
        grnNumber = (EditText) mView.findViewById(R.id.grnNumber);
        grvNumber = (EditText) mView.findViewById(R.id.grvNumber);
        tertiaryOrderCustomerInfoLayout = mView.findViewById(R.id.tertiaryOrderCustomerInfoLayout);
        customerName = mView.findViewById(R.id.customerName);
        customerMobileNumber = mView.findViewById(R.id.customerMobileNumber);
        orderDateText = (TextView) mView.findViewById(R.id.orderDateText);
        // The order date caption uses the configured label for the order type, with "Order Placed
        // on :" for any other type.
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
            public void onClick(View v) {
                invoiceNumber.setText("");
            }
        });
        // Tertiary orders replace both address pickers with the end-customer name and mobile
        // fields. This overrides the visibility chosen above.
        if (cartobj.type.equalsIgnoreCase("T")) {
            customerAddressSelect.setVisibility(View.GONE);
            distributor_bill_to.setVisibility(View.GONE);
            tertiaryOrderCustomerInfoLayout.setVisibility(View.VISIBLE);
        } else {
            tertiaryOrderCustomerInfoLayout.setVisibility(View.GONE);
        }
        saleHeadingLayout.setVisibility(View.VISIBLE);
        // Retailer billing and delivery pickers search retailer contacts of type "invoice" or
        // "delivery" under the retailer id. The distributor picker searches distributor contacts,
        // and the "dist" marker makes a picked row fill inv_supplier_id.
        retailer_billing_address_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddressPickerPopup("invoice", cartobj.retailerObject.getInt("id"), "");
            }
        });
        retailer_delivery_address_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddressPickerPopup("delivery", cartobj.retailerObject.getInt("id"), "");
            }
        });
        distributor_billing_address_edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAddressPickerPopup("invoice", cartobj.distributor_id, "dist");
            }
        });
        // An order that already carries a PO number shows it read-only, so it cannot be edited in
        // this popup.
        if (cartobj.poNumber != null && cartobj.poNumber.length() > 0 && !cartobj.poNumber.equalsIgnoreCase("")) {
            productionOrderNumber.setText(cartobj.poNumber);
            productionOrderNumber.setEnabled(false);
            productionOrderNumber.setFocusable(false);
        }
        // The expiry date row and its picker are only offered when module_quotation is installed.
        // The picker does not allow dates before today.
        if (ModulesConfig.IsInstalled("module_quotation", mContext)) {
            sprDateLayout.setVisibility(View.VISIBLE);
            expiryDate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDayPicker(mContext, expiryDate);
                }
            });
        } else {
            sprDateLayout.setVisibility(View.GONE);
        }
        // A requested delivery date is offered only for secondary orders that are not deliveries
        // themselves and only with feature_delivery_date. It starts from the cart's stored
        // delivery_date.
        if (cartobj.type.equalsIgnoreCase("S") && !cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_delivery_date", mContext)) {
            deliveryLayout.setVisibility(View.VISIBLE);
            deliveryDate.setText(cartobj.delivery_date);
            deliveryDate.setOnClickListener(new SingleClickListener() {
                public void onClicked(View v) throws Exception {
                    showDayPicker(mContext, deliveryDate);
                }
            });
        } else {
            deliveryLayout.setVisibility(View.GONE);
        }
        // This condition must stay identical to the one in StartConfirmOrder, which parses this
        // text with androidDisplayDayFormat in English. The default is today in that display
        // format, and the picker below allows only today or earlier.
        if (cartobj.type.equalsIgnoreCase("S") && (cartobj.comments.equalsIgnoreCase("delivery") || ModulesConfig.IsInstalled("feature_auto_delivery", mContext)) && ModulesConfig.IsInstalled("feature_pick_delivered_date", mContext)) {
            deliveredDateLayout.setVisibility(View.VISIBLE);
            deliveredDate.setText(OEDate.convertToDisplayDate(OEDate.getDate(), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            deliveredDate.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    showDayPickerOnlyPreviousDays(mContext, deliveredDate);
                }
            });
        } else {
            deliveredDateLayout.setVisibility(View.GONE);
        }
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
        if (cartobj.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_grn_entry", mContext)) {
            grnNumberLayout.setVisibility(View.VISIBLE);
        } else {
            grnNumberLayout.setVisibility(View.GONE);
        }
        Typeface tf;
        tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        cartobj.scheme_code.setTypeface(tf);
        cartobj.scheme_desc.setTypeface(tf);
        RecyclerView cartList = (RecyclerView) mView.findViewById(R.id.cart_itemlist);
        RecyclerView stockList = (RecyclerView) mView.findViewById(R.id.stock_itemlist);
        RecyclerView return_replace_list = (RecyclerView) mView.findViewById(R.id.returnAndReplaceItemList);
        RecyclerView return_rv = (RecyclerView) mView.findViewById(R.id.returnItemList);
        LinearLayout replaceLayout = (LinearLayout) mView.findViewById(R.id.replaceContentLayout);
        LinearLayout saleAndReturnLayout = (LinearLayout) mView.findViewById(R.id.saleAndReturnLayout);
        LinearLayout salePaymentLayout = (LinearLayout) mView.findViewById(R.id.salePaymentLayout);
        LinearLayout returnLayout = (LinearLayout) mView.findViewById(R.id.returnContentLayout);
        LinearLayout returnPaymentLayout = (LinearLayout) mView.findViewById(R.id.returnPaymentLayout);
        LinearLayout grvNumberLayout = (LinearLayout) mView.findViewById(R.id.grvNumberLayout);
        LinearLayout headerLayout = (LinearLayout) mView.findViewById(R.id.productContentLayoutheader);
        headerLayout.setVisibility(View.VISIBLE);
        LinearLayout distributorLayout = (LinearLayout) mView.findViewById(R.id.distributor_lyt);
        TextView distributorName = (TextView) mView.findViewById(R.id.distributor_name);
        TextView orderDate = (TextView) mView.findViewById(R.id.orderDate);

        // The order date comes from the bundle's non-empty "primarysale_date" value, otherwise
        // from today. Midnight is appended in both cases so getDisplayDay receives a full
        // date-time string.
        if (cartobj.bundle != null && (cartobj.bundle.containsKey("primarysale_date") && !cartobj.bundle.get("primarysale_date").toString().equalsIgnoreCase(""))) {
            String d = cartobj.bundle.getString("primarysale_date") + " 00:00:00";
            orderDate.setText(OEDate.getDisplayDay(d));
        } else {
            String d = OEDate.getDate() + " 00:00:00";
            orderDate.setText(OEDate.getDisplayDay(d));
        }

        TextView distributorGst = (TextView) mView.findViewById(R.id.dist_gst);
        TextView distributorGstText = (TextView) mView.findViewById(R.id.distributor_gst_txv);
        LinearLayout distributorGstLayout = (LinearLayout) mView.findViewById(R.id.dist_gst_lyt);
        TextView retailerName = (TextView) mView.findViewById(R.id.retailer_name);
        TextView retailerGst = (TextView) mView.findViewById(R.id.retailer_gst);
        TextView retailerGstText = (TextView) mView.findViewById(R.id.retailer_gst_txv);
        LinearLayout retailerGstLayout = (LinearLayout) mView.findViewById(R.id.retailer_gst_lyt);
        RelativeLayout bill_upload_lyt = (RelativeLayout) mView.findViewById(R.id.bill_upload_lyt);
        LinearLayout addPhoto = (LinearLayout) mView.findViewById(R.id.addPhotoButton);
        ImageView billImage = (ImageView) mView.findViewById(R.id.billImage);
        LinearLayout addSignPhoto = (LinearLayout) mView.findViewById(R.id.addSignPhotoButton);

        cartobj.signatureImage = (ImageView) mView.findViewById(R.id.signatureImage);
        cartobj.return_upload_lyt = (RelativeLayout) mView.findViewById(R.id.return_upload_lyt);
        LinearLayout addReturnPhoto = (LinearLayout) mView.findViewById(R.id.addReturnPhotoButton);
        cartobj.returnImage = (ImageView) mView.findViewById(R.id.returnImage);
        retailerGstText.setText(LabelConfigModel.TaxLabel + " : ");
        distributorGstText.setText(LabelConfigModel.TaxLabel + " : ");

        bill = false;
        grv = false;
        // The main activity both receives the response listener for camera and crop results and
        // hosts the popup's parent layout.
        final MainActivity main = new AppScope(mContext).main();
        // Each capture button sets the target flags before starting the camera. The result handler
        // registered below then files the cropped image under the return, bill or signature path
        // accordingly.
        addReturnPhoto.setOnClickListener(
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        bill = false;
                        grv = true;
                        FileHelper.imageCaptureIntent(mContext);
                    }
                }
        );
        addPhoto.setOnClickListener(
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        bill = true;
                        grv = false;
                        FileHelper.imageCaptureIntent(mContext);
                    }
                }
        );
        addSignPhoto.setOnClickListener(
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        bill = false;
                        grv = false;
                        signature = true;
                        FileHelper.imageCaptureIntent(mContext);
                    }
                }
        );
        billImage.setOnClickListener(
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        bill = true;
                        grv = false;
                        FileHelper.imageCaptureIntent(mContext);
                    }
                }
        );
        // Each finished stroke replaces the cart's signature bitmap with the pad's current bitmap.
        // Clearing the pad leaves the last stored bitmap in place.
        signPad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                cartobj.sign = signPad.getSignatureBitmap();
            }

            @Override
            public void onClear() {

            }
        });
        // Handles the chain of activity results. A pick or a camera capture (request 1, read back
        // from temp.jpg) starts a crop. The crop result is scaled with 360, saved and routed by
        // the capture flags. Request 404 reports a crop failure, and any non-OK result shows a
        // toast.
        ResponseListener rs = new ResponseListener() {
            @Override
            public void ResultResponse(int requestCode, int resultCode, Intent data) throws IOException {
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == Crop.REQUEST_PICK) {
                        CameraHelper.beginCrop(mContext, data.getData(), 2);
                    } else if (requestCode == 1) // REQUEST_IMAGE_CAPTURE
                    {
                        File f = FileHelper.getLocalFile(mContext, "temp.jpg");
                        if (f.exists()) {
                            CameraHelper.beginCrop(mContext, Uri.fromFile(f), 2);
                        } else {
                            Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        Bitmap croped_image = CameraHelper.handleCrop(data, 360);
                        if (croped_image != null) {
                            // The file name includes the current time in milliseconds, so
                            // successive captures do not overwrite each other's stored image.
                            String local_filename = "pc_" + new Date().getTime() + ".jpg";
                            FileHelper.StoreImage(mContext, croped_image, local_filename);
                            if (bill) {
                                cartobj.local_file_path = local_filename;
                                billImage.setImageBitmap(croped_image);
                                billImage.setVisibility(View.VISIBLE);
                                addPhoto.setVisibility(View.GONE);
                            } else if (grv) {
                                cartobj.return_local_path = local_filename;
                                cartobj.returnImage.setImageBitmap(croped_image);
                                cartobj.returnImage.setVisibility(View.VISIBLE);
                                addReturnPhoto.setVisibility(View.GONE);
                            } else if (signature) {
                                cartobj.sign_local_path = local_filename;
                                cartobj.signatureImage.setImageBitmap(croped_image);
                                cartobj.signatureImage.setVisibility(View.VISIBLE);
                                addSignPhoto.setVisibility(View.GONE);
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
        };
        // Registers the handler on the main activity so that results from the camera and crop
        // activities launched above reach this popup.
        main.setResponseListener(rs);
        bill_upload_lyt.setVisibility(View.GONE);
        cartobj.return_upload_lyt.setVisibility(View.GONE);

        // Without a distributor object, the whole distributor block is hidden. Otherwise its tax
        // id is shown as "Not Set" when the row has no gst_id field, unless feature_hide_tax hides
        // the tax rows entirely.
        if (cartobj.distributor_obj == null) {
            distributorLayout.setVisibility(View.GONE);
        } else {
            distributorName.setText(cartobj.distributor_obj.getString("name"));
            if (ModulesConfig.IsInstalled("feature_hide_tax", mContext)) {
                distributorGstLayout.setVisibility(View.GONE);
            } else {
                distributorGstLayout.setVisibility(View.VISIBLE);
                if (cartobj.distributor_obj.hasField("gst_id"))
                    distributorGst.setText(cartobj.distributor_obj.getString("gst_id"));
                else
                    distributorGst.setText("Not Set");
            }
        }
        retailerName.setText(cartobj.retailerObject.getString("name"));
        if (ModulesConfig.IsInstalled("feature_hide_tax", mContext)) {
            retailerGstLayout.setVisibility(View.GONE);
        } else {
            retailerGstLayout.setVisibility(View.VISIBLE);
            if (cartobj.retailerObject.hasField("gst_id"))
                retailerGst.setText(cartobj.retailerObject.getString("gst_id"));
            else
                retailerGst.setText("Not Set");
        }

        // Order instructions depend on per-type features for "S" and "P". Any other type gets them
        // only when module_quotation is installed.
        special_instruction = false;
        if (cartobj.type.equalsIgnoreCase("S")) {
            special_instruction = ModulesConfig.IsInstalled("feature_order_instructions", mContext);
        } else if (cartobj.type.equalsIgnoreCase("P")) {
            special_instruction = ModulesConfig.IsInstalled("feature_primary_order_instructions", mContext);
        } else if (ModulesConfig.IsInstalled("module_quotation", mContext)) {
            special_instruction = true;
        }
        cart_special_instructions = (EditText) mView.findViewById(R.id.cart_special_instructions);
        LinearLayout instruction = (LinearLayout) mView.findViewById(R.id.layout_instructions);
        if (special_instruction) {
            instruction.setVisibility(View.VISIBLE);
            cart_special_instructions.setText(cartobj.special_instructions);
        } else {
            instruction.setVisibility(View.GONE);
        }
        // The adapter is told whether pricing was recomputed, and it receives the popup view so it
        // can reach views inside this layout.
        cartproductsadapter = new QuotationCartAdapter(mContext, cartobj, doRecompute, "normal", mView);
        if (cartobj.cartItemList.size() > 0) {
            cartList.setAdapter(cartproductsadapter);
            cartList.setHasFixedSize(true);
            cartList.setNestedScrollingEnabled(false);
            cartproductsadapter.notifyDataSetChanged();
            LinearLayoutManager llm = new LinearLayoutManager(mContext);
            cartList.setLayoutManager(llm);
            saleHeadingLayout.setVisibility(View.GONE);
        } else {
            saleAndReturnLayout.setVisibility(View.GONE);
            salePaymentLayout.setVisibility(View.GONE);
        }
        returnLayout.setVisibility(View.GONE);
        returnPaymentLayout.setVisibility(View.GONE);
        grvNumberLayout.setVisibility(View.GONE);
        invoiceNumberLayout.setVisibility(View.GONE);
        cartobj.salePresentInCart = false;
        // salePresentInCart becomes true if any row's type is "normal", "return" or "sample".
        // Otherwise the invoice number field is cleared before confirmation reads it.
        for (OEDataRow oeDataRow : cartobj.cartItemList) {
            if (oeDataRow.hasField("type") &&
                    (oeDataRow.getString("type").equalsIgnoreCase("normal") || oeDataRow.getString("type").equalsIgnoreCase("return") || oeDataRow.getString("type").equalsIgnoreCase("sample"))) {
                cartobj.salePresentInCart = true;
            }
        }
        if (!cartobj.salePresentInCart) {
            invoiceNumber.setText("");
        }
        cartproductsadapter.setData(cartobj.cartItemList, false);
        boolean taxConstraintSatisfied = true;
        // An empty string from CalculateAllTaxes means every tax component was found. Any other
        // text is logged with the user, retailer and cart rows, shown in an alert, and ends show
        // without displaying the popup, with popupShown cleared.
        String errorMessage = cartobj.CalculateAllTaxes(true);
        if (errorMessage.equalsIgnoreCase("")) {
            taxConstraintSatisfied = true;
        } else {
            taxConstraintSatisfied = false;
        }
        if (!taxConstraintSatisfied) {
            aLog.performLogging("TAX MISSING", "Error : - " + errorMessage + "User : " + OEUser.current(mContext).getAndroidName() + " , Retailer : " + cartobj.retailerObject.getString("name") + " , Error : " + cartobj.cartItemList.toString(), Level.SEVERE);
            BaseFragment.ShowAlertDialog(mContext, "Tax Component Missing", errorMessage + "\nKindly discard order and try again.");
            popupShown = false;
            return;
        }
        Button okButton = (Button) mView.findViewById(R.id.cart_confirmorder);
        // The confirm button reads "Place " plus the configured quote label. For delivery carts it
        // is relabelled "Deliver" further down.
        okButton.setText("Place "+LabelConfigModel.Quote);
        chk_delivery = (CheckBox) mView.findViewById(R.id.chk_delivery);
        final CheckBox chkCashDiscount = (CheckBox) mView.findViewById(R.id.chk_cash_discount);
        if (cartobj.allowCashDiscount) {
            chkCashDiscount.setVisibility(View.VISIBLE);
            if (cartobj.CashDiscountApplied) {
                chkCashDiscount.setChecked(true);
            }
        } else {
            chkCashDiscount.setVisibility(View.GONE);
        }
        // This value is provisional; StartConfirmOrder decides MarkDelivered again from the order
        // type and features when the user confirms.
        cartobj.MarkDelivered = true;
        chk_delivery.setVisibility(View.GONE);
        chk_delivery.setChecked(false);

        removescheme.setVisibility(View.GONE);

        // Delivery carts hide scheme selection, the delivery checkbox and cash discount, and both
        // checkboxes are unchecked so they cannot change the delivery.
        if (cartobj.comments.equalsIgnoreCase("delivery")) {
            layoutscheme.setVisibility(View.GONE);
            chk_delivery.setVisibility(View.GONE);
            chk_delivery.setChecked(false);
            chkCashDiscount.setVisibility(View.GONE);
            chkCashDiscount.setChecked(false);
            okButton.setText("Deliver");
        }
        if (cartobj.scheme_id > 0) {
            cartobj.layoutAppliedSaleScheme.setVisibility(View.VISIBLE);

        } else {
            cartobj.layoutAppliedSaleScheme.setVisibility(View.GONE);

        }

        // SingleClickListener wraps the confirm action, and StartConfirmOrder has its own
        // in-progress guard against repeated taps.
        okButton.setOnClickListener(
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        confirmOrderLogic();
                    }
                });

        Button dismisscart = (Button) mView.findViewById(R.id.dismiss_cartpopup);
        dismisscart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cartPopupWindow.dismiss();
            }
        });
        // Dismissal clears the applied quantity and value schemes, reopens show for the next call
        // and runs the pending dismiss action once.
        cartPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cartobj.clearQPSandVPS();
                popupShown = false;
                if (onDismissAction != null) {
                    try {
                        onDismissAction.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onDismissAction = null;
                }
            }
        });
        // Posting defers showAtLocation to the drawer layout's message queue, so the popup is
        // attached to that layout after the current UI work rather than in the middle of show.
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                cartPopupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Lists address contacts of the given type whose parent is parent_id, from distributor
     * contacts when selectFrom is "dist" and retailer contacts otherwise. The local table is read
     * first to decide whether a contact sync is needed, and the list is read again after the sync
     * step. Tapping a row stores its id on the cart and its name in the matching address label.
     */
    private void showAddressPickerPopup(final String type, final int parent_id, final String selectFrom) {
        final PopupWindow popupWindow;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.address_picker_popup, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout linearLayout = (LinearLayout) popupView.findViewById(R.id.itemsView);
        linearLayout.removeAllViews();
        final ImageView ivClose = (ImageView) popupView.findViewById(R.id.closePopUp);
        final Button pickRetailerLocation = (Button) popupView.findViewById(R.id.pickRetailerLocation);
        // The retailer-location button appears only for a delivery address picked from distributor
        // contacts on a primary order.
        if (type.equalsIgnoreCase("delivery") && selectFrom.equalsIgnoreCase("dist") && cartobj.type.equalsIgnoreCase("p")) {
            pickRetailerLocation.setVisibility(View.VISIBLE);
        } else {
            pickRetailerLocation.setVisibility(View.GONE);
        }
        pickRetailerLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the contact rows with the retailers of the cart's territory. Tapping
                // one sets partner_shipping_id to that retailer's id and shows its name as the
                // delivery address.
                linearLayout.removeAllViews();
                try {
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    String domain = "territory_id = " + cartobj.territory_id;
                    List<OEDataRow> contactList = retailerDB.selectRaw(domain);
                    if (contactList.size() > 0) {
                        pickRetailerLocation.setVisibility(View.GONE);
                        for (final OEDataRow contact : contactList) {
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final RelativeLayout addressLine = (RelativeLayout) inflater.inflate(R.layout.address_line_item, null);
                            TextView contactName = (TextView) addressLine.findViewById(R.id.contactName);
                            TextView contactAddress = (TextView) addressLine.findViewById(R.id.contactAddress);
                            if (contact.hasField("name")) {
                                contactName.setText(contact.getString("name"));
                            }
                            // Each present part is added on its own line. A row with street "A"
                            // and city "B" shows "A\nB", and a row without a street starts with a
                            // line break.
                            String address = "";
                            if (contact.hasField("street")) {
                                address = address + contact.getString("street");
                            }
                            if (contact.hasField("street2")) {
                                address = address + "\n" + contact.getString("street2");
                            }
                            if (contact.hasField("city")) {
                                address = address + "\n" + contact.getString("city");
                            }
                            if (contact.hasField("zip")) {
                                address = address + "\n" + contact.getString("zip");
                            }
                            contactAddress.setText(address);
                            addressLine.setTag(contact.getInt("id"));
                            addressLine.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (contact.hasField("id")) {
                                        cartobj.partner_shipping_id = contact.getInt("id");
                                        retailer_delivery_address.setText(contact.getString("name"));
                                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                        popupWindow.dismiss();
                                    } else {
                                        Toast.makeText(mContext, "Something went wrong.. Contact Support Team..", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            linearLayout.addView(addressLine);
                        }
                    } else {
                        BaseFragment.ShowAlertDialog(mContext, "No Retailers found in this territory!", "No retailers are mapped to this territory to deliver.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        ivClose.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        // This first query only decides whether a sync runs. A non-empty result skips the sync,
        // and the second callable reads the table again either way.
        try {
            if (selectFrom.equalsIgnoreCase("dist"))
                contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + parent_id);
            else
                contacts = new ContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + parent_id);
            // The first callable syncs contacts only when nothing was found locally. The second
            // callable rebuilds the rows from a fresh query after it.
            BaseFragment.PerformAsyncTask(mContext, "Syncing Contacts . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    if (contacts.size() == 0) {
                        if (!selectFrom.equalsIgnoreCase("dist"))
                            ContactService.performSyncData(mContext, null);
                        else DistributorContactService.performSyncData(mContext);
                    }
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    if (selectFrom.equalsIgnoreCase("dist"))
                        contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + parent_id);
                    else
                        contacts = new ContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + parent_id);
                    for (final OEDataRow contact : contacts) {
                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final RelativeLayout addressLine = (RelativeLayout) inflater.inflate(R.layout.address_line_item, null);
                        TextView contactName = (TextView) addressLine.findViewById(R.id.contactName);
                        TextView contactAddress = (TextView) addressLine.findViewById(R.id.contactAddress);
                        if (contact.hasField("name")) {
                            contactName.setText(contact.getString("name"));
                        }

                        String address = "";
                        if (contact.hasField("street")) {
                            address = address + contact.getString("street");
                        }
                        if (contact.hasField("street2")) {
                            address = address + "\n" + contact.getString("street2");
                        }
                        if (contact.hasField("city")) {
                            address = address + "\n" + contact.getString("city");
                        }
                        if (contact.hasField("zip")) {
                            address = address + "\n" + contact.getString("zip");
                        }
                        contactAddress.setText(address);
                        addressLine.setTag(contact.getInt("id"));
                        addressLine.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retailer contacts fill partner_invoice_id or partner_shipping_id
                                // by type. Distributor contacts fill inv_supplier_id for "invoice"
                                // and partner_shipping_id for any other type, and the name then
                                // goes to the retailer delivery label. A row without an id only
                                // shows a toast and keeps the picker open.
                                if (!selectFrom.equalsIgnoreCase("dist")) {
                                    if (contact.hasField("id")) {
                                        if (type.equalsIgnoreCase("invoice")) {
                                            cartobj.partner_invoice_id = contact.getInt("id");
                                            retailer_billing_address.setText(contact.getString("name"));
                                        } else if (type.equalsIgnoreCase("delivery")) {
                                            cartobj.partner_shipping_id = contact.getInt("id");
                                            retailer_delivery_address.setText(contact.getString("name"));
                                        }
                                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                        popupWindow.dismiss();
                                    } else {
                                        Toast.makeText(mContext, "Something went wrong.. Contact Support Team..", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    if (contact.hasField("id")) {
                                        if (type.equalsIgnoreCase("invoice")) {
                                            cartobj.inv_supplier_id = contact.getInt("id");
                                            distributor_billing_address.setText(contact.getString("name"));
                                        } else {
                                            cartobj.partner_shipping_id = contact.getInt("id");
                                            retailer_delivery_address.setText(contact.getString("name"));
                                        }
                                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                        popupWindow.dismiss();
                                    } else {
                                        Toast.makeText(mContext, "Something went wrong.. Contact Support Team..", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        linearLayout.addView(addressLine);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupWindow.setFocusable(true);
        // The main frame's foreground is dimmed to alpha 220 while the picker is open. The close
        // button, a row tap and the dismiss listener each set it back to 0.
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
     * Opens a date picker capped at the current time, so only today or earlier can be picked. The
     * chosen date is written as the day, the first three letters of the English month name and the
     * year; day 5 of month index 2 becomes "5 Mar" followed by the year.
     */
    private static void showDayPickerOnlyPreviousDays(Context mContext, final TextView scheduledate) {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                scheduledate.setText(day + " " + new DateFormatSymbols(Locale.ENGLISH).getMonths()[month].substring(0, 3) + " " + year);
            }
        };
        DatePickerDialog _date = new DatePickerDialog(mContext, dateListener, mYear, mMonth, mDay);
        _date.getDatePicker().setMaxDate(c.getTimeInMillis());
        _date.show();
    }

    /**
     * Opens a date picker that starts at and cannot go before the current time. The chosen date is
     * written as year-month-day with the month made 1-based and no zero padding, so month index 0
     * and day 7 end in "-1-7".
     */
    private static void showDayPicker(Context mContext, final TextView scheduledate) {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                scheduledate.setText(year + "-" + (month + 1) + "-" + day);
            }
        };
        DatePickerDialog _date = new DatePickerDialog(mContext, dateListener, mYear, mMonth, mDay);
        _date.getDatePicker().setMinDate(c.getTimeInMillis());
        _date.show();
    }


    /**
     * Writes one retailer stock row per stock item with a positive sale_val or stock_val. With a
     * counted stock_val, quantity is counted plus sold and closing is counted: stock_val 4 and
     * sale_val 6 give quantity 10 and closing 4. Otherwise stock_qty stands in: 3 and sale 2 give
     * quantity 5 and closing 3. A failing row is printed and skipped.
     */
    public void updateStock() throws Exception {
        for (OEDataRow stock : cartobj.stockItemList) {
            try {
                if ((stock.getInt("sale_val") > 0) || stock.getInt("stock_val") > 0) {
                    OEValues value = new OEValues();
                    value.put("retailer_id", cartobj.retailerObject.getInt("id"));
                    value.put("product_id", stock.getInt("id"));
                    if (stock.getInt("stock_val") > 0) {
                        value.put("quantity", stock.getInt("stock_val") + stock.getInt("sale_val"));
                        value.put("closing_qty", stock.getInt("stock_val"));
                    } else {
                        value.put("quantity", stock.getInt("stock_qty") + stock.getInt("sale_val"));
                        value.put("closing_qty", stock.getInt("stock_qty"));
                    }
                    if (stock.getInt("sale_val") > 0)
                        value.put("inward_qty", stock.getInt("sale_val"));
                    else
                        value.put("inward_qty", 0);
                    value.put("stock_date", OEDate.getDate());
                    // The unit id is parsed from the many-to-one record's value, so a non-numeric
                    // value throws here and only this row is skipped.
                    value.put("uom_id", Integer.parseInt(stock.getM2ORecord("uom_id").getValue()));
                    BeatOrdersDB beatorder = new BeatOrdersDB(mContext);
                    // The row is linked to the beat order of the retailer's stock activity for
                    // this beat plan and schedule. activity_id is 0 when no such order or id is
                    // found.
                    String mid = RetailerProductStockDB.getStockActivityMID(mContext, cartobj.retailerObject.getInt("id"), cartobj.beatplanid, cartobj.beatscheduleid, false, false);
                    OEDataRow myobj = beatorder.select(mid);
                    int id = 0;
                    if (myobj != null && myobj.hasField("id")) {
                        id = myobj.getInt("id");
                    }
                    value.put("activity_id", id);
                    RetailerProductStockDB retailerProductDB = new RetailerProductStockDB(mContext);
                    retailerProductDB.create(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void confirmOrderLogic() {
        StartConfirmOrder();

    }

    /**
     * Copies form values into the cart, validates them and then confirms the order asynchronously.
     * Exceptions from the synchronous part are logged, shown in a toast and close the popup.
     */
    private void StartConfirmOrder() {
        if (OrderConfirmingInProgress)
            return;
        OrderConfirmingInProgress = true;
        try {
            // Customer name and mobile are read for every order type, though their fields are only
            // visible for tertiary orders.
            cartobj.customer_name = customerName.getText().toString();
            cartobj.customer_mobile = customerMobileNumber.getText().toString();
            // Auto delivery features force delivered for "S" and "P" orders, and tertiary orders
            // are never marked delivered. Other cases follow chk_delivery, which show hides and
            // unchecks, so they yield false unless that checkbox is changed elsewhere.
            if (cartobj.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_auto_delivery", mContext)) {
                cartobj.MarkDelivered = true;
            } else if (cartobj.type.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_primary_auto_delivery", mContext)) {
                cartobj.MarkDelivered = true;
            } else if (cartobj.type.equalsIgnoreCase("T")) {
                cartobj.MarkDelivered = false;
            } else {
                cartobj.MarkDelivered = chk_delivery.isChecked();
            }
            // With feature_strict_upload_bill, an order without a saved bill image stops here with
            // a toast, and the flag is cleared at the end of the method.
            if (ModulesConfig.IsInstalled("feature_strict_upload_bill", mContext) && cartobj.local_file_path == null) {
                Toast.makeText(mContext, "Kindly Upload Bill Before Delivering Order", Toast.LENGTH_SHORT).show();
            } else {
                if (cartobj.cartItemList.size() > 0) {
                    // The picked date is converted from androidDayFormat to serverFilterDayFormat.
                    // If that parse fails, the text is parsed as serverFilterDayFormat and kept
                    // unchanged. If that also fails, the ParseException reaches the outer catch,
                    // which dismisses the popup.
                    if (!cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_delivery_date", mContext)) {
                        if (!deliveryDate.getText().toString().equalsIgnoreCase("")) {
                            String deldate = deliveryDate.getText().toString();
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                                Date date = sdf.parse(deldate);
                                deldate = new SimpleDateFormat(OEDate.serverFilterDayFormat).format(date);
                            } catch (Exception e) {
                                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.serverFilterDayFormat);
                                Date date = sdf.parse(deldate);
                            }
                            cartobj.delivery_date = deldate;
                        }
                    }
                    // The expiry date goes through the same two-format conversion as the delivery
                    // date whenever the field is not empty.
                    if (!expiryDate.getText().toString().equalsIgnoreCase("")) {
                        String deldate = expiryDate.getText().toString();
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                            Date date = sdf.parse(deldate);
                            deldate = new SimpleDateFormat(OEDate.serverFilterDayFormat).format(date);
                        } catch (Exception e) {
                            SimpleDateFormat sdf = new SimpleDateFormat(OEDate.serverFilterDayFormat);
                            Date date = sdf.parse(deldate);
                        }
                        cartobj.expiryDate = deldate;
                    }
                    // The delivered date text is parsed with androidDisplayDayFormat in English
                    // and stored in androidFormat. A parse failure ends in the outer catch.
                    if (cartobj.type.equalsIgnoreCase("S") && (cartobj.comments.equalsIgnoreCase("delivery") || ModulesConfig.IsInstalled("feature_auto_delivery", mContext)) && ModulesConfig.IsInstalled("feature_pick_delivered_date", mContext)) {
                        String delDate = deliveredDate.getText().toString();
                        SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                        Date date = sdf.parse(delDate);
                        delDate = new SimpleDateFormat(OEDate.androidFormat).format(date);
                        cartobj.delivered_date = delDate;
                    }

                    // A missing bundle is created so the PO, invoice, GRN and GRV numbers can be
                    // passed to the cart for every order.
                    if(cartobj.bundle==null)
                        cartobj.bundle=new Bundle();
                    cartobj.bundle.putString("poNumber",productionOrderNumber.getText().toString());
                    cartobj.bundle.putString("invoiceNumber",invoiceNumber.getText().toString());
                    cartobj.bundle.putString("grnNumber",grnNumber.getText().toString());
                    cartobj.bundle.putString("grvNumber",grvNumber.getText().toString());

                    if (special_instruction)
                        cartobj.special_instructions = cart_special_instructions.getText().toString();
                    // Rejects the order before any async work starts if the cart's comments
                    // already hold one of the error statuses hasErrors recognises.
                    if (hasErrors(cartobj.comments)){
                        OrderConfirmingInProgress = false;
                        return;
                    }
                    // Unless feature_allow_date_change is installed, the device date and time must
                    // pass the server check before the order can be placed.
                    if(!ModulesConfig.IsInstalled("feature_allow_date_change", mContext) && !ServerStatusCheck.checkDateTimeIsCorrect(this.mContext)){
                        OrderConfirmingInProgress = false;
                        return;
                    }
                    // The first callable only pauses for 100 ms. The order itself is confirmed in
                    // the second callable, and the guard flag is cleared once this task has been
                    // started, not when it finishes.
                    BaseFragment.PerformAsyncTask(mContext, "Placing Order", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            Thread.sleep(100);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            cartobj.ConfirmOrder();
                            // ConfirmOrder reports problems through comments, so they are checked
                            // again here, and the status text is returned as the task's result.
                            if (hasErrors(cartobj.comments)){
                                return cartobj.comments;
                            }
                            // Stock rows are written only after a successful confirmation.
                            // Retailer stock increases for delivered secondary orders and
                            // decreases for tertiary ones.
                            if (ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)) {
                                updateStock();
                            }
                            if (ModulesConfig.IsInstalled("feature_update_retailer_stock", mContext)) {
                                if (cartobj.MarkDelivered && cartobj.type.equalsIgnoreCase("S")) {
                                    updateRetailerStock();
                                }else if(cartobj.type.equalsIgnoreCase("T")){
                                    updateRetailerStock();
                                }
                            }
                            // After success, the product selector is flagged as confirmed, a
                            // "SYNC_FINISH" broadcast carries "order_updated", the popup closes
                            // and the back handler is cleared before navigating back.
                            QuotationProductSelector.orderConfirmed = true;
                            Intent dataintent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            dataintent.putExtra("status", "order_updated");
                            mContext.sendBroadcast(dataintent);
                            cartPopupWindow.dismiss();
                            MainActivity main = new AppScope(mContext).main();
                            main.setOnBackPressed(null, null);
                            main.onBackPressed();
                            return null;
                        }
                    });
                } else {
                    Toast.makeText(mContext, "Add at least 1 item", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // The log records only the method name and line number of the top stack frame along
            // with the user and message.
            aLog.performLogging("CREATE ORDER ERROR", "User : " + OEUser.current(mContext).getAndroidName() + " Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            Toast.makeText(mContext, "Failed to confirm Order : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            if (cartPopupWindow != null)
                cartPopupWindow.dismiss();
        }
        OrderConfirmingInProgress = false;
    }

    /**
     * Maps the cart's comments status to an alert and returns true when one matched. "failed",
     * "einvoice_failed" and "territoryID" must match whole, and the others are found as
     * substrings, checked in this order. An unmatched or empty status returns false.
     */
    private boolean hasErrors(final String type) {
        if (cartobj.comments.equalsIgnoreCase("failed")) {
            // For these first four statuses, the alert stays up and navigation back and closing
            // the cart wait until the user taps the alert.
            BaseFragment.ShowAlertDialog(mContext, "Config Error", "Kindly perform master sync and try again or Contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog weetAlertDialog) {
                    MainActivity main = new AppScope(mContext).main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    weetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("einvoice_failed")) {
            BaseFragment.ShowAlertDialog(mContext, "Einvoice Error",
                    "Kindly check outlet details like GSTIN,Pincode,etc or Contact support team.", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog weetAlertDialog) {
                            MainActivity main = new AppScope(mContext).main();
                            main.setOnBackPressed(null, null);
                            main.onBackPressed();
                            weetAlertDialog.dismissWithAnimation();
                            cartPopupWindow.dismiss();
                        }
                    });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("territoryID")) {
            BaseFragment.ShowAlertDialog(mContext, "Territory Sync Error", "Kindly perform master sync and try again or Contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog weetAlertDialog) {
                    MainActivity main = new AppScope(mContext).main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    weetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if(cartobj.comments.contains("tax")){
            // The alert shows the text after the first "+", so a status such as "tax+message" must
            // contain a "+". Any status containing "tax" lands here before the later substring
            // checks.
            BaseFragment.ShowAlertDialog(mContext, "Tax Missing", cartobj.comments.split("\\+")[1]+"\nKindly Discard Order and try again, or contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog weetAlertDialog) {
                    MainActivity main = new AppScope(mContext).main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    weetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if(cartobj.comments.contains("order_error")){
            // From here on, the cart is closed and the app navigates back first, and then an
            // informational alert is shown that only dismisses itself.
            cartPopupWindow.dismiss();
            MainActivity main = new AppScope(mContext).main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Order Error", "Kindly Discard Order and try again, or contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog weetAlertDialog) {
                    weetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        }else if(cartobj.comments.contains("Order Edit")){
            cartPopupWindow.dismiss();
            MainActivity main = new AppScope(mContext).main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Can not edit order.", "This order can not be modified, Kindly contact support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog weetAlertDialog) {
                    weetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        }else if(cartobj.comments.contains("Order type mismatch")){
            cartPopupWindow.dismiss();
            MainActivity main = new AppScope(mContext).main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            String orderLabel = "Order";
            if (cartobj.type.equalsIgnoreCase("S")) {
                orderLabel = LabelConfigModel.SecondaryNewOrder;
            } else if (cartobj.type.equalsIgnoreCase("P")) {
                orderLabel = LabelConfigModel.PrimaryPlaceOrder;
            }else if (cartobj.type.equalsIgnoreCase("T")) {
                orderLabel = LabelConfigModel.TertiaryNewOrder;
            }
            BaseFragment.ShowAlertDialog(mContext, "Can not edit "+orderLabel+".", orderLabel + " type mismatch. Kindly remove the different type items or place a new "+orderLabel+".", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog weetAlertDialog) {
                    weetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        }else if(cartobj.comments.contains("Compute Price")){
            cartPopupWindow.dismiss();
            MainActivity main = new AppScope(mContext).main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Something went wrong.", "Error during computing price. Kindly exit and place the " + LabelConfigModel.SecondaryPlaceOrder + " again.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog weetAlertDialog) {
                    weetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        }else if(cartobj.comments.contains("Unscheduled Order")){
            cartPopupWindow.dismiss();
            MainActivity main = new AppScope(mContext).main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "No Beat Schedule found.", "Error during fetching schedule or No schedule available. Kindly create schedule and try again.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog weetAlertDialog) {
                    weetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Writes a retailer stock row for each cart line whose quantity reads above 0. The quantity is
     * positive for "s", negative for "t" and 0 for any other type, then converted to the product's
     * base unit and added to the latest positive stock entry. A failing line is printed and
     * skipped.
     */
    private void updateRetailerStock() throws Exception {
        for (OEDataRow product : cartobj.cartItemList) {
            try {
                if (product.getInt("product_uom_qty") > 0) {
                    OEValues value = new OEValues();
                    value.put("retailer_id", cartobj.retailerObject.getInt("id"));
                    value.put("product_id", product.getInt("product_id"));
                    double qty = 0;
                    if (cartobj.type.equalsIgnoreCase("t")) {
                        qty = -1 * product.getDouble("product_uom_qty");
                    } else if (cartobj.type.equalsIgnoreCase("s")) {
                        qty = product.getDouble("product_uom_qty");
                    }
                    ProductsDB productsDB = new ProductsDB(mContext);

                    OEDataRow productObj = productsDB.select(product.getInt("product_id"));
                    ProductUomDB productUomDB = new ProductUomDB(mContext);
                    OEDataRow selected_uom = productUomDB.select(product.getInt("product_uom"));
                    OEDataRow base_uom = productUomDB.select(productObj.getM2ORecord("uom_id").getID());
                    double factor = 1f;
                    // With a "bigger" base unit, factor is qty times the selected unit's
                    // factor_inv divided by the base unit's factor_inv: 2 with 24 and 12 gives 4.
                    // Otherwise the two factor_inv values and qty are multiplied: 1, 6 and 3 give
                    // 18.
                    if (base_uom.getString("uom_type").equalsIgnoreCase("bigger")) {
                        factor = 1 / base_uom.getDouble("factor_inv");
                        factor = factor * qty * selected_uom.getDouble("factor_inv");
                    } else {
                        factor = base_uom.getDouble("factor_inv");
                        factor = selected_uom.getDouble("factor_inv") * factor * qty;
                    }
                    RetailerProductStockDB retailerProductDB = new RetailerProductStockDB(mContext);
                    // Entries are ordered by stock_date, newest first, so the first one holds the
                    // latest count. A latest quantity of 10 and a tertiary factor of -4 give 6. A
                    // latest quantity of 0 or below is ignored and the factor is stored alone.
                    List<OEDataRow> stockentry = retailerProductDB.selectRaw("retailer_id = " + cartobj.retailerObject.getInt("id") + " AND product_id = " + product.getInt("product_id"), " ORDER BY stock_date desc");
                    if (stockentry.size() > 0 && stockentry.get(0).getDouble("quantity") > 0)
                        value.put("quantity", factor + stockentry.get(0).getDouble("quantity"));
                    else
                        value.put("quantity", factor);
                    value.put("stock_date", OEDate.getDate());
                    value.put("uom_id", product.getInt("product_uom"));
                    BeatOrdersDB beatorder = new BeatOrdersDB(mContext);
                    String mid = RetailerProductStockDB.getStockActivityMID(mContext, cartobj.retailerObject.getInt("id"), cartobj.beatplanid, cartobj.beatscheduleid, false, false);
                    OEDataRow myobj = beatorder.select(mid);
                    int id = 0;
                    if (myobj != null && myobj.hasField("id")) {
                        id = myobj.getInt("id");
                    }
                    value.put("activity_id", id);
                    retailerProductDB.create(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Requests a proof-of-delivery OTP for the number by calling the remote method
     * "generateCustomOTP" with {"mobile": number, "type": "POD"} and stores the returned "otp" in
     * fetchedOTP. Failures are only printed, and the second callable does nothing.
     */
    private void otpAsyncCall(final Context mContext, final String number) {
        BaseFragment.PerformAsyncTask(mContext, "Generating OTP . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    RetailerDB retailerDB;
                    retailerDB = new RetailerDB(mContext);
                    OdooSyncResponse syncResponse = new OdooSyncResponse();
                    JSONObject req = new JSONObject();
                    req.put("mobile", number);
                    req.put("type", "POD");
                    syncResponse = retailerDB.callMethod("generateCustomOTP", req, syncResponse);
                    JSONObject resAll = syncResponse.get().result;
                    fetchedOTP = resAll.getString("otp");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                return null;
            }
        });
    }
}
