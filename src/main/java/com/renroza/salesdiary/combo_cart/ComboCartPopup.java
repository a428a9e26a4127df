/*
 * Builds and runs the full-screen cart popup for the order held in the ComboCartObject singleton,
 * from review through confirmation. show() inflates the layout, hands many of its views to
 * cartobj, recomputes schemes and taxes, and turns optional sections on or off by module flag and
 * order type: cash discount, inco terms, plants, proof of delivery, addresses, serial numbers,
 * bill and return photos. The confirm button validates the screen, then control runs
 * confirmOrderLogic, StartConfirmOrder, ComboCartObject.ConfirmOrder or deliverPOOrder, and
 * finally postOrderPlacedCall. The static popupShown flag is shared between show and the dismiss
 * listener. The capture flags bill, grv, signature and qr_validated are shared between the photo
 * buttons and the activity result listener.
 */
package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.payment.NewCollectPayment;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.evrencoskun.tableview.TableView;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import java.util.List;
import java.util.concurrent.Callable;

import org.eazegraph.lib.charts.PieChart;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.SaleItemsSerialDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.FileHelper;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.DatePickerDialog;
import android.view.WindowManager;
import android.widget.DatePicker;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import com.renroza.salesdiary.contact.ContactService;
import com.renroza.salesdiary.distributorcontacts.DistributorContactService;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import in.renroza.base.orm.OEValues;
import java.text.SimpleDateFormat;
import java.util.Locale;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * One instance serves every cart screen, and its fields outlive each popup. show() therefore
 * resets the flags it depends on (capture flags and sale serial flags) before wiring new
 * listeners. Each listener reads the fields at the moment it fires, not when it was created.
 */
public class ComboCartPopup {

    /**
     * Logger for the two SEVERE reports written here: a missing tax component found while opening
     * the cart, and an exception raised while placing an order.
     */
    BaseLogger aLog = BaseLogger.getLogger(ComboCartPopup.class);

    /**
     * Created lazily by getInstance and never reset. Values such as lastInvoiceNumber, fetchedOTP
     * and the return serial flags stay from the previous popup until code here overwrites them.
     */
    static ComboCartPopup singleInstance;

    /**
     * Replaced on each getInstance call. Dialogs, toasts and database helpers created afterwards
     * therefore use the newest context, including those created in listeners of an earlier show.
     */
    Context mContext;
    View mView;

    /**
     * A new window is built on every show. postOrderPlacedCall, hasErrors, the close button and
     * the confirm failure path all dismiss this one, which fires the dismiss listener registered
     * in show.
     */
    public PopupWindow cartPopupWindow;
    TableView mTableView;
    LinearLayout batchLayout;
    LinearLayout tertiaryOrderCustomerInfoLayout;
    /**
     * Taken from ComboCartObject.getInstance() at the start of show. Every pricing, tax and order
     * call goes through this shared object, and show stores references to the freshly inflated
     * views on it so its code reaches the current layout.
     */
    ComboCartObject cartobj;

    TextView orderDateText, deliveryDate, deliveredDate, retailer_delivery_address, proofSubtext,
            uploadDeliverySignatureTV, addSignTV,
            retailer_billing_address, distributor_billing_address;
    ImageView removeScheme;
    private LinearLayout addSignPhotoButton;
    ModifiedSearchableSpinner incoTermsSpinner;
    LinearLayout incoTermsLayout;



    EditText invoiceNumber,
            grvNumber,
            grnNumber,
            productionOrderNumber,
            customerName,
            cart_special_instructions,
            customerMobileNumber;
    ModifiedSearchableSpinner contactSpinner;
    ModifiedSearchableSpinner confirmationTypeSpinner;
    ModifiedSearchableSpinner plantSelectionSpinner;
    LinearLayout plantSelection;
    LinearLayout confirmationDeliveryLayout;
    LinearLayout legendLayout;
    /**
     * A field rather than a local because the two callables in showAddressPickerPopup reassign it
     * after a contact sync. It holds the contact rows of the most recent address picker.
     */
    List<OEDataRow> contacts;
    CheckBox chk_delivery;
    ComboCartAdapter cartproductsadapter;

    /**
     * Decided in show from the instruction flags for S or P orders. StartConfirmOrder copies the
     * text box into cartobj.special_instructions only while this is true, so other order types
     * keep whatever the cart already held.
     */
    boolean special_instruction;

    PieChart mPieChart;

    /**
     * Counter shared by the two callables in confirmOrderLogic. The background callable counts its
     * 200 ms sleeps; the foreground callable treats a count of 60 as a wait that ran out.
     */
    int backgroundWaitLoop;

    /**
     * Static guard against opening a second cart popup. show sets it before building anything. It
     * is cleared only by the dismiss listener, the early return on a tax error and the empty-cart
     * branch. An exception thrown out of show after it is set therefore leaves it true, and later
     * calls stop at the restart toast.
     */
    public static boolean popupShown = false;

    /**
     * One-shot callback. The dismiss listener calls it once, prints any exception it throws and
     * sets it back to null, so it must be set again before each show that needs it.
     */
    private Callable<String> onDismissAction = null;


    /**
     * Private so that instances come only from getInstance.
     */
    private ComboCartPopup(Context context) {
        mContext = context;
    }

    /**
     * Returns the one shared instance. The first call builds it with the given context. Later
     * calls keep every field and only swap mContext, so a call from another activity redirects all
     * later UI work to that activity.
     */
    public static ComboCartPopup getInstance(Context context) {

        if (singleInstance == null) {
            singleInstance = new ComboCartPopup(context);
        } else {
            singleInstance.mContext = context;
        }

        return singleInstance;
    }

    /**
     * Stores the callback run by the next dismiss. Calling this again before that dismiss replaces
     * the earlier callback, and passing null means nothing runs.
     */
    public void setCartDismissAction(Callable<String> action) {
        onDismissAction = action;
    }


    /**
     * The payment dialog for a saved order given by its mid: its partner and invoicing supplier.
     */
    public static void ShowPaymentDialog(Context context, String orderMid, String ordertype) {
        // Resolves the saved order by mid and type, then passes its partner id and inv_supplier_id
        // to the id-based overload. An order that is not found does nothing. Any exception from
        // the lookup or the field reads is printed and swallowed, so the caller gets no signal
        // either way.
        try {
            OEDataRow order = ComboCartObject.GetOrderFromMID(context, orderMid, ordertype);
            if (order != null) {
                ShowPaymentDialog(context, order.getM2ORecord("partner_id").getID(), order.getInt("inv_supplier_id"), ordertype);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Opens the payment collection screen if the matching payment module is installed
    public static void ShowPaymentDialog(Context context, Integer partnerID, Integer supplierID, String ordertype) {
        // The && pairs bind tighter than ||, so "S" needs the secondary payment feature and "P"
        // needs the primary one. The type match ignores case, and any other type yields false.
        // Example: ordertype "p" with only the secondary feature installed gives false, and the
        // error dialog is shown instead.
        boolean showOption =
                ordertype.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_collect_secondary_payment", context)
                        || ordertype.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_collect_primary_payment", context);

        if (showOption) {
            Bundle bundle = new Bundle();
            bundle.putString("order_type", "S");
            // putInt unboxes the Integer arguments, so a null partner or supplier id throws
            // NullPointerException here rather than reaching the payment screen.
            bundle.putInt("customer_id", partnerID);
            bundle.putInt("supplier_id", supplierID);

            // Opens the payment collection fragment through the main activity, with the customer
            // and supplier ids carried in the bundle.
            new AppScope(context).main().startChildFragment(new NewCollectPayment(), bundle, true);
        } else
            BaseFragment.ShowAlertDialog(context, "Error", "Permisssion Error for collecting payment");

    }

    /**
     * Prefill for the manual invoice box on new secondary orders. show reads it from the default
     * shared preferences, and it keeps its last value when that preference is absent.
     */
    String lastInvoiceNumber = "";
    /**
     * Re-entry guard for StartConfirmOrder. StartConfirmOrder sets it after its error check and
     * clears it at its end, right after the placing task has been scheduled. It therefore covers
     * only that method's synchronous part.
     */
    private boolean OrderConfirmingInProgress = false;

    /**
     * Tells the activity result listener where the next cropped photo belongs. Each capture button
     * sets its own flag before launching the camera. The listener tests bill, then grv, then
     * signature, then qr_validated, so the first true flag wins.
     */
    boolean bill = false,
            grv = false,
            signature = false,
            qr_validated = false;

    /**
     * Digits taken from the chosen contact entry between '[' and ']'. Send and Resend OTP both use
     * it; only Send refuses an empty value.
     */
    String selectedNumberForOTP = "";
    static boolean paymentSync;

    /**
     * OTP returned by the server in otpAsyncCall. It is cleared at the start of each request, and
     * the Verify button accepts nothing while it is empty.
     */
    String fetchedOTP = "";

    /**
     * Sale-line serial entry for the current order type, reset to false and recomputed in show.
     * The mandatory variant is consulted only while this is true.
     */
    boolean serialNumber = false;
    /**
     * Return-line serial flags. show assigns them only for S and P orders, so for T they keep the
     * values left by the previous popup.
     */
    boolean returnSerialNumber = false;
    boolean mandatorySerialNumber = false;
    boolean returnMandatorySerialNumber = false;

    /**
     * Builds and shows the popup for the current cart; a second call while popupShown is true only
     * toasts. The steps run in a fixed order: default batches, inflation and view hand-off to
     * cartobj, scheme and tax recomputation, optional sections, adapters, a final tax check,
     * listeners, and the posted showAtLocation. JSON and database errors are not caught here and
     * propagate to the caller as the declared Exception.
     */
    public void show()throws Exception{
        if(popupShown){

            Toast.makeText(mContext, "Oops!! Kindly exit and restart the application!!!", Toast.LENGTH_SHORT).show();
            return;
        }
        popupShown = true;
        OrderConfirmingInProgress = false;
        cartobj = ComboCartObject.getInstance();

        // Everything below needs at least one cart line. An empty list goes to the else branch,
        // which clears popupShown and asks for an item.
        if(cartobj.cartItemList != null && cartobj.cartItemList.size() > 0){
            //Default batch for each normal item
            if(!cartobj.editmode) {
                if (ModulesConfig.IsInstalled("feature_sale_add_batch", mContext) && (cartobj.type.equalsIgnoreCase("p") || cartobj.type.equalsIgnoreCase("s") || cartobj.type.equalsIgnoreCase("t"))) {
                    for (OEDataRow orderRow : cartobj.cartItemList) {
                        JSONArray batches = new JSONArray();
                        if (orderRow.hasField("type") && orderRow.getString("type").equalsIgnoreCase("normal")) {
                            JSONObject batch = new JSONObject();
                            batch.put("batch_date", OEDate.getLocalDay());
                            batch.put("qty", orderRow.getInt("product_uom_qty"));
                            batches.put(batch);
                            if(!orderRow.hasField("batch_json")){
                                orderRow.put("batch_json", batches);
                            }
                        }
                    }
                }
            }



            LayoutInflater layoutInflaterAndroid = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the PopupWindow below supplies the window. Because each
            // show builds a fresh view tree, every view reference taken from it must be refreshed
            // here, including the ones stored on cartobj.
            mView = layoutInflaterAndroid.inflate(R.layout.cart_layout, null);
            LinearLayout layoutScheme = (LinearLayout) mView.findViewById(R.id.layoutScheme);
            LinearLayout parentLayout = (LinearLayout) mView.findViewById(R.id.parentLayout);
            LinearLayout orderDiscountLayout = (LinearLayout) mView.findViewById(R.id.orderDiscountLayout);
            TextView discountRangeTV = (TextView) mView.findViewById(R.id.discountRange);
            Button applyDiscountButton = (Button) mView.findViewById(R.id.applyDiscount);
            EditText orderDiscountValue = (EditText) mView.findViewById(R.id.orderDiscountValue);
            removeScheme = (ImageView) mView.findViewById(R.id.removeScheme);
            RelativeLayout manualSchemeLayout = (RelativeLayout) mView.findViewById(R.id.manualSchemeLayout);
            TextView schemeAvailableTV = (TextView) mView.findViewById(R.id.schemeAvailableTV);
            mPieChart = (PieChart) mView.findViewById(R.id.mpiechart);
            mTableView = (TableView) mView.findViewById(R.id.mTableView);
            legendLayout = (LinearLayout) mView.findViewById(R.id.legendLayout);

            // Full-screen focusable window; being focusable is what lets the EditTexts inside
            // receive keyboard input.
            cartPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            // These views are stored on cartobj so that code working on the shared cart object can
            // reach the current layout. They are assigned before the pricing and tax calls below
            // and before any listener here touches layoutAppliedSaleScheme.
            cartobj.layoutAppliedSaleScheme = (LinearLayout) mView.findViewById(R.id.layoutAppliedSaleScheme);
            cartobj.label_totalprice = (TextView) mView.findViewById(R.id.cart_total_price);
            cartobj.cart_tax_holder = (LinearLayout) mView.findViewById(R.id.cart_tax_holder);

            //return related things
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

            // Both TCS sections are made visible unconditionally here, and nothing later in show
            // hides them.
            cartobj.tcsLayout.setVisibility(View.VISIBLE);
            cartobj.returnTcsLayout.setVisibility(View.VISIBLE);

            //Scheme
            cartobj.spn_scheme = (ModifiedSearchableSpinner) mView.findViewById(R.id.spn_scheme);
            cartobj.greencall_layout = (LinearLayout) mView.findViewById(R.id.greencall_layout);

            //POD - PROOF OF DELIVERY
            confirmationDeliveryLayout = (LinearLayout) mView.findViewById(R.id.confirmationDeliveryLayout);
            incoTermsLayout = (LinearLayout) mView.findViewById(R.id.incoTermsLayout);
            incoTermsSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.incoTermsSpinner);

            plantSelection = (LinearLayout) mView.findViewById(R.id.plantSelection);
            plantSelectionSpinner  = (ModifiedSearchableSpinner) mView.findViewById(R.id.plantSelectionSpinner);



            cartobj.scheme_code = (TextView) mView.findViewById(R.id.scheme_code);
            cartobj.scheme_desc = (TextView) mView.findViewById(R.id.scheme_desc);


            // Delivery orders (comments "delivery") are editable only with the delivery-edit
            // feature; every other order starts editable. The value is passed to each
            // ComboCartAdapter and also gates the scheme recomputation below.
            boolean canEdit = true;
            if (cartobj.comments.equalsIgnoreCase("delivery")) {
                canEdit = ModulesConfig.IsInstalled("feature_secondary_delivery_edit", mContext);
            }


            // Schemes and prices are recomputed when the cart is editable or partial delivery is
            // on. Otherwise vpsApplied is set to true and the stored pricing is left untouched.
            if (canEdit || ModulesConfig.IsInstalled("feature_partial_delivery", mContext)) {

                // Order matters here. Existing QPS and VPS results are cleared first, then the VPS
                // schemes for this retailer are fetched, pricing is recomputed, QPS is computed
                // over the available schemes, and finally QPS is computed for returns. Each step
                // starts from the state the previous one left.
                cartobj.clearQPSandVPS();
                // The scheme type mirrors the order type. "P" and "T" map to themselves, while "S"
                // and any unrecognised type fall back to "S". Example: type "t" gives "T".
                String schemetype = "S";
                if(!cartobj.type.equalsIgnoreCase("S")) {
                    if (cartobj.type.equalsIgnoreCase("P")) {
                        schemetype = "P";
                    } else if (cartobj.type.equalsIgnoreCase("T")) {
                        schemetype = "T";
                    }
                }
                else{
                    schemetype = "S";
                }
                SaleSchemeDB sale_scheme = new SaleSchemeDB(mContext);
                // Loads the vps-kind schemes for the retailer id, scheme type and cart territory
                // into cartobj.vpsSchemes. The kind is passed already wrapped in single quotes.
                cartobj.vpsSchemes = sale_scheme.FetchAdvancedSchemes(cartobj.retailerObject.getInt("id"), schemetype, "'vps'",cartobj.territory_id);
                cartobj.RecomputePricing(false);
                cartobj.ComputeQPS(cartobj.availableSchemes, false);
                cartobj.ComputeReturnQPS();

                // With partial delivery, both tax variants are computed immediately, one call for
                // each boolean value.
                if(ModulesConfig.IsInstalled("feature_partial_delivery", mContext)) {
                    cartobj.CalculateAllTaxes(true);
                    cartobj.CalculateAllTaxes(false);
                }

            } else {
                cartobj.vpsApplied = true;
            }



            cartPopupWindow.setOutsideTouchable(true);
            cartPopupWindow.setFocusable(true);
            // Cash discount range. The allowed percentages come from the first application row's
            // config_json: s_margin_* keys for S, p_margin_* keys for P. Other types, or missing
            // keys, leave both bounds at 0, which hides the section because the maximum must be
            // above 0. Example: min 2 and max 10 show the section with "( 2% - 10% )". get(0)
            // assumes the application table has a row; an empty table throws out of show.
            if (ModulesConfig.IsInstalled("feature_allow_cash_discount", mContext)) {
                ApplicationDB application = new ApplicationDB(mContext);
                OEDataRow configData = application.select().get(0);
                int disMinValue = 0;
                int disMaxValue = 0;
                if (configData != null && configData.hasField("config_json")) {
                    JSONObject json = configData.getJSON("config_json");
                    if (cartobj.type.equalsIgnoreCase("s")) {
                        if (json.has("s_margin_max_limit")) {
                            disMaxValue = json.getInt("s_margin_max_limit");
                        }
                        if (json.has("s_margin_min_limit")) {
                            disMinValue = json.getInt("s_margin_min_limit");
                        }
                    } else if (cartobj.type.equalsIgnoreCase("p")) {
                        if (json.has("p_margin_max_limit")) {
                            disMaxValue = json.getInt("p_margin_max_limit");
                        }
                        if (json.has("p_margin_min_limit")) {
                            disMinValue = json.getInt("p_margin_min_limit");
                        }
                    }
                }
                if (disMinValue >= 0 && disMaxValue > 0) {
                    orderDiscountLayout.setVisibility(View.VISIBLE);
                } else {
                    orderDiscountLayout.setVisibility(View.GONE);
                }
                discountRangeTV.setText("( " + disMinValue + "% - " + disMaxValue + "% )");
                // A discount carried in the bundle as "cash_dis" is restored only when the cart
                // has none yet, so a value set earlier in this session wins over the bundle.
                if (cartobj.additionalDiscount == 0 && cartobj.bundle != null && cartobj.bundle.containsKey("cash_dis")) {
                    cartobj.additionalDiscount = cartobj.bundle.getInt("cash_dis");
                }
                orderDiscountValue.setText("" + cartobj.additionalDiscount);


                // Copied into new locals because the anonymous listener can only capture
                // effectively final variables, and the bounds were reassigned above.
                int finalMinDisValue = disMinValue;
                int finalMaxDisValue = disMaxValue;
                // Acts only when the box is emptied while a discount is in force. Every adapter
                // row's discount then becomes 0, which also drops any user_dis share that Apply
                // had added. VPS state is cleared, and both tax variants and the list are
                // refreshed. Other edits wait for the Apply button.
                orderDiscountValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if(s.toString().equalsIgnoreCase("") && cartobj.additionalDiscount > 0) {
                            cartobj.additionalDiscount = 0 ;
                            for(OEDataRow productRow : cartproductsadapter.orderitemlist) {
                                productRow.put("discount", 0);
                            }
                            cartobj.vpsApplied = false;
                            cartobj.vps_discount = 0.0 ;
                            cartobj.CalculateAllTaxes(false);
                            cartobj.CalculateAllTaxes(true);
                            cartproductsadapter.setData(cartproductsadapter.orderitemlist, false);
                            cartproductsadapter.notifyDataSetChanged();

                        }
                    }
                });

                // Apply parses the box as a whole percentage and accepts it only inside the
                // inclusive range. The value is stored in additionalDiscount before the range
                // test, so a rejected entry stays there. Example: with range 2 to 10, entering 10
                // opens the confirm dialog and entering 11 shows the range toast.
                applyDiscountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(orderDiscountValue.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(mContext , "Enter a valid value." , Toast.LENGTH_SHORT).show();
                        } else {
                            cartobj.additionalDiscount = Integer.parseInt(orderDiscountValue.getText().toString()) ;
                            if(cartobj.additionalDiscount >= finalMinDisValue && cartobj.additionalDiscount <= finalMaxDisValue) {
                                BaseFragment.ShowAlertDialog(mContext , "Confirm Discount?" , "Are you sure you want to apply "+  cartobj.additionalDiscount +"% to all the products in the cart?" , "Yes" , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                                        // Each row's discount becomes its own user_dis plus the
                                        // cart-wide percentage, and cash_dis records the cart-wide
                                        // part. Example: user_dis 5 with a 3% cart discount gives
                                        // discount 8 and cash_dis 3. Rows without user_dis get
                                        // just the cart value.
                                        for(OEDataRow productRow : cartproductsadapter.orderitemlist) {
                                            int discount = 0;
                                            if(productRow.hasField("user_dis")) {
                                                discount = productRow.getInt("user_dis");
                                            }
                                            productRow.put("discount", discount + cartobj.additionalDiscount);
                                            productRow.put("cash_dis" , cartobj.additionalDiscount);
                                        }
                                        // A cash discount and a scheme are not kept together. The
                                        // applied scheme id and VPS discount are cleared and the
                                        // applied-scheme panel is hidden before taxes are
                                        // recomputed for both variants.
                                        cartobj.scheme_id = 0;
                                        cartobj.vpsApplied = false;
                                        cartobj.vps_discount = 0.0 ;
                                        cartobj.layoutAppliedSaleScheme.setVisibility(View.GONE);
                                        cartobj.CalculateAllTaxes(false);
                                        cartobj.CalculateAllTaxes(true);
                                        cartproductsadapter.setData(cartproductsadapter.orderitemlist, false);
                                        sweetAlertDialog.dismiss();
                                    }
                                } , "No" , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                });


                            } else {
                                Toast.makeText(mContext , "Add discount within the permitted range." , Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else {
                orderDiscountLayout.setVisibility(View.GONE);
            }



            // The address labels are fields because the address picker popups write the chosen
            // contact's name back into them.
            TextView retailer_billing_address_edit = (TextView) mView.findViewById(R.id.retailer_billing_address_edit);
            TextView distributor_billing_address_edit = (TextView) mView.findViewById(R.id.distributor_billing_address_edit);
            TextView retailer_delivery_address_edit = (TextView) mView.findViewById(R.id.retailer_delivery_address_edit);
            retailer_delivery_address = (TextView) mView.findViewById(R.id.retailer_delivery_address);
            retailer_billing_address = (TextView) mView.findViewById(R.id.retailer_billing_address);
            distributor_billing_address = (TextView) mView.findViewById(R.id.distributor_billing_address);

            confirmationTypeSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.confirmationTypeSpinner);
            contactSpinner = (ModifiedSearchableSpinner) mView.findViewById(R.id.contactSpinner);

            // Proof-of-delivery controls. They start hidden, and the confirmation type spinner
            // below decides which one shows.
            LinearLayout otpVerification = (LinearLayout) mView.findViewById(R.id.otpVerification);
            TextView btnResendSms = (TextView) mView.findViewById(R.id.btn_resend_sms);
            LinearLayout signatureDrawLayout = (LinearLayout) mView.findViewById(R.id.signatureDrawLayout);
            RelativeLayout signature_upload = (RelativeLayout) mView.findViewById(R.id.signature_upload);
            LinearLayout otpVerificationLayout = (LinearLayout) mView.findViewById(R.id.otpVerificationLayout);

            TextView sendOTP = (TextView) mView.findViewById(R.id.sendOTP);

            EditText first = (EditText) mView.findViewById(R.id.verification_first);
            EditText second = (EditText) mView.findViewById(R.id.verification_second);
            EditText third = (EditText) mView.findViewById(R.id.verification_third);
            EditText fourth = (EditText) mView.findViewById(R.id.verification_fourth);
            EditText fifth = (EditText) mView.findViewById(R.id.verification_fifth);
            EditText sixth = (EditText) mView.findViewById(R.id.verification_sixth);

            Button verifyOTP = (Button) mView.findViewById(R.id.btn_verification);
            LinearLayout verifiedOTPLayout = (LinearLayout) mView.findViewById(R.id.verifiedOTPLayout);
            LinearLayout otpEditTextLayout =  (LinearLayout) mView.findViewById(R.id.otpEditTextLayout);
            LinearLayout buttonLayout = (LinearLayout) mView.findViewById(R.id.buttonLayout);

            first.requestFocus();
            // The six OTP boxes auto-advance: once a box holds a character, focus moves to the
            // next. The sixth box has no watcher, and deleting a character moves nothing back. The
            // code is read by joining all six boxes when Verify is pressed.
            first.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(first.getText().length() > 0)
                        second.requestFocus();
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
                    if(second.getText().length() > 0)
                        third.requestFocus();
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
                    if(third.getText().length() > 0)
                        fourth.requestFocus();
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
                    if(fourth.getText().length() > 0)
                        fifth.requestFocus();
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
                    if(fifth.getText().length() > 0)
                        sixth.requestFocus();
                }
            });

            // Every proof-of-delivery panel starts hidden. The POD configuration lookup below may
            // reveal the outer layout, and the spinner selection reveals the panel for one method.
            otpVerification.setVisibility(View.GONE);
            signature_upload.setVisibility(View.GONE);
            signatureDrawLayout.setVisibility(View.GONE);
            otpVerificationLayout.setVisibility(View.GONE);
            confirmationDeliveryLayout.setVisibility(View.GONE);

            // Resend calls the generator with whatever number is current, without the empty check
            // that Send performs.
            btnResendSms.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    otpAsyncCall(mContext, selectedNumberForOTP);
                }
            });


            //INCO TERMS
            boolean displayIncoTerms = ModulesConfig.IsInstalled("feature_select_inco_terms", mContext) && cartobj.type.equalsIgnoreCase("s")
                    || ModulesConfig.IsInstalled("feature_select_primary_inco_terms" , mContext) && cartobj.type.equalsIgnoreCase("p");

            // Stored choices used to preselect the inco term and plant. In edit mode they come
            // from the saved S or P order's config_json; for T the row stays empty, so nothing is
            // preselected. New orders parse the bundle's config_json string instead, and without
            // it the object stays empty.
            JSONObject configData = new JSONObject();

            if(cartobj.editmode){
                OEDataRow editOrder = new OEDataRow();
                if(cartobj.type.equalsIgnoreCase("s")){
                    editOrder = cartobj.ordersdb.select(cartobj.order_mid);
                }else if(cartobj.type.equalsIgnoreCase("p")){
                    editOrder = cartobj.primaryOrdersDB.select(cartobj.order_mid);
                }
                if(editOrder.hasField("config_json")){
                    configData = editOrder.getJSON("config_json");
                }
            } else {
                if(cartobj.bundle != null && cartobj.bundle.containsKey("config_json"))
                    configData = new JSONObject(cartobj.bundle.getString("config_json"));
            }

            // Shown for S orders with the secondary flag or P orders with the primary flag, since
            // the && pairs bind tighter than ||. Entry 0 is a placeholder, and inco_terms item i
            // sits at position i+1, shown as the upper-cased code with the description on a second
            // line. A stored code, matched ignoring case, preselects its position. Example: stored
            // "fob" with terms [EXW, FOB] selects position 2. The confirm button refuses position
            // 0 while this section is shown.
            if(displayIncoTerms){
                incoTermsLayout.setVisibility(View.VISIBLE);
                List<SpinnerObject> incoTerms = new ArrayList<>();
                incoTerms.add(new SpinnerObject(0 , "Select a option"));
                int selectedIncoTermIndex = 0;

                ApplicationDB application = new ApplicationDB(mContext);
                OEDataRow configOBJ = application.select().get(0);
                if(configOBJ != null && configOBJ.hasField("config_json")){
                    JSONObject jsonObject = new JSONObject(configOBJ.getString("config_json"));
                    if(jsonObject.has("inco_terms")){
                        JSONArray jsonArray = jsonObject.getJSONArray("inco_terms");
                        for(int i=0; i < jsonArray.length(); i++){
                            JSONObject data = jsonArray.getJSONObject(i);
                            String displayName = "";
                            if(data.has("code")){
                                displayName += data.getString("code").toUpperCase();
                            }
                            if(data.has("desc")){
                                displayName += "\n" + data.getString("desc");
                            }
                            if(configData != null && configData.has("inco_term")) {
                                String termCode = configData.getString("inco_term");
                                if (termCode.equalsIgnoreCase(data.getString("code"))) {
                                    selectedIncoTermIndex = i + 1;
                                }
                            }
                            incoTerms.add(new SpinnerObject(i+1 , displayName));
                        }
                    }
                }

                incoTermsSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui , incoTerms));
                incoTermsSpinner.setSelection(selectedIncoTermIndex);
                // The stored value is the text shown in the spinner, code and description
                // together, not the code alone. Position 0 stores an empty string.
                incoTermsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if(position > 0){
                            cartobj.selectedIncoTerm = incoTerms.get(position).getValue();
                        } else {
                            cartobj.selectedIncoTerm = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            } else {
                incoTermsLayout.setVisibility(View.GONE);
            }

            //SELECT PLANTS
            boolean displayPlants = ModulesConfig.IsInstalled("feature_select_plant", mContext) && cartobj.type.equalsIgnoreCase("s")
                    || ModulesConfig.IsInstalled("feature_select_primary_plant" , mContext) && cartobj.type.equalsIgnoreCase("p");

            // Plants come from the territory's attribute_json "plant" array, each shown as the
            // upper-cased code plus the name, with position 0 as the placeholder. A stored plant
            // code, compared ignoring case, preselects its position. The confirm button refuses
            // position 0 while this section is shown.
            if(displayPlants){
                plantSelection.setVisibility(View.VISIBLE);
                List<SpinnerObject> plants = new ArrayList<>();
                plants.add(new SpinnerObject(0 , "Select a option"));
                int selectedPlantIndex = 0;

                ResTerritoryDB resTerritoryDB = new ResTerritoryDB(mContext);
                OEDataRow territoryRow = resTerritoryDB.select((int) cartobj.territory_id);
                if(territoryRow != null && territoryRow.hasField("attribute_json")){
                    JSONObject jsonObject = new JSONObject(territoryRow.getString("attribute_json"));
                    if(jsonObject.has("plant")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("plant");
                        for(int i=0; i < jsonArray.length(); i++){
                            JSONObject data = jsonArray.getJSONObject(i);
                            String displayName = "";
                            if(data.has("code")){
                                displayName += data.getString("code").toUpperCase();
                            }
                            if(data.has("name")){
                                displayName += "\n" + data.getString("name");
                            }
                            if(configData != null && configData.has("plant")) {
                                String plantCode = configData.getString("plant");
                                if (plantCode.equalsIgnoreCase(data.getString("code"))) {
                                    selectedPlantIndex = i + 1;
                                }
                            }
                            plants.add(new SpinnerObject(i+1 , displayName));
                        }
                    }
                }

                plantSelectionSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui , plants));
                plantSelectionSpinner.setSelection(selectedPlantIndex);
                // As with inco terms, the selected display text goes to cartobj.selectedPlant, and
                // the placeholder sets it to an empty string.
                plantSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if(position > 0){
                            cartobj.selectedPlant = plants.get(position).getValue();
                        } else {
                            cartobj.selectedPlant = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                plantSelection.setVisibility(View.GONE);
            }


            //Proof of delivery confirmation setup
            List<SpinnerObject> deliveryConfirmationTypes = new ArrayList<>();
            List<SpinnerObject> contactDetails = new ArrayList<>();

            ApplicationDB application = new ApplicationDB(mContext);
            List<OEDataRow> appActs = application.select();

            //Processing for secondary orders
            boolean checkForPOD = cartobj.type.equalsIgnoreCase("s");
            if(checkForPOD) {
                checkForPOD = ModulesConfig.IsInstalled("feature_delivery_proof", mContext);
                if(checkForPOD){
                    boolean isDeliveryOrder = cartobj.comments.equalsIgnoreCase("delivery");
                    if(!isDeliveryOrder){
                        isDeliveryOrder = ModulesConfig.IsInstalled("feature_auto_delivery",mContext);
                    }
                    checkForPOD = isDeliveryOrder;
                }
            }

            // pod_config is a JSON string inside the first application row's config_json, keyed by
            // retailer type name with "default" as the fallback. An entry applies when the
            // retailer's payment_mode is one of its comma-separated modes. The layout then shows,
            // podRequired becomes true, and each listed type adds one option. Example:
            // {"default":{"payment_mode":"cash,credit","type":"otp, sign"}} with a cash retailer
            // gives "OTP Verification" then "Signature". Type names are trimmed but modes are not,
            // so in "cash, credit" the second mode keeps its leading space and no longer equals
            // "credit".
            if(checkForPOD){
                if(appActs.size() > 0) {
                    OEDataRow activation = appActs.get(0);
                    if(activation.hasField("config_json")){
                        JSONObject jsonObject = new JSONObject(activation.getString("config_json"));
                        if(jsonObject.has("pod_config")){
                            JSONObject allConfig = new JSONObject(jsonObject.getString("pod_config"));
                            if(cartobj.retailerObject.hasField("retailer_type")){
                                String retailer_type = cartobj.retailerObject.getM2ORecord("retailer_type").browse().getString("name");
                                if(allConfig.has(retailer_type)) {
                                    JSONObject paymentTypeObject = allConfig.getJSONObject(retailer_type);
                                    // An entry without "payment_mode", or one whose mode matches
                                    // but which has no "type", writes neither the layout nor
                                    // podRequired. The layout stays hidden from the reset above,
                                    // and podRequired keeps whatever value it held.
                                    if(paymentTypeObject.has("payment_mode")){
                                        String payment_mode = cartobj.retailerObject.getString("payment_mode");
                                        List<String> payModes = Arrays.asList(paymentTypeObject.getString("payment_mode").split(","));
                                        if(payModes.contains(payment_mode)){
                                            if(paymentTypeObject.has("type")){
                                                confirmationDeliveryLayout.setVisibility(View.VISIBLE);
                                                cartobj.podRequired = true;
                                                // Option ids are fixed per method: 0 OTP, 1
                                                // signature image, 2 drawn signature, 3 QR-validated
                                                // document. The confirmation listener switches on
                                                // these ids, while the list order follows the
                                                // configured type order. Unknown names are skipped.
                                                String[] types = paymentTypeObject.getString("type").split(",");
                                                for(String type : types){
                                                    if(type.trim().equalsIgnoreCase("otp")){
                                                        deliveryConfirmationTypes.add(new SpinnerObject(0, "OTP Verification"));
                                                    } else if(type.trim().equalsIgnoreCase("image")){
                                                        deliveryConfirmationTypes.add(new SpinnerObject(1, "Upload Signature Image"));
                                                    } else if(type.trim().equalsIgnoreCase("sign")){
                                                        deliveryConfirmationTypes.add(new SpinnerObject(2, "Signature"));
                                                    } else if(type.trim().equalsIgnoreCase("qr_validated")){
                                                        deliveryConfirmationTypes.add(new SpinnerObject(3, "QR Validated Document"));
                                                    }
                                                }
                                            }
                                        } else {
                                            confirmationDeliveryLayout.setVisibility(View.GONE);
                                            cartobj.podRequired = false;
                                        }
                                    }
                                } else {
                                    if(allConfig.has("default")) {
                                        JSONObject paymentTypeObject = allConfig.getJSONObject("default");
                                        if(paymentTypeObject.has("payment_mode")){
                                            String payment_mode = cartobj.retailerObject.getString("payment_mode");
                                            List<String> payModes = Arrays.asList(paymentTypeObject.getString("payment_mode").split(","));
                                            if(payModes.contains(payment_mode)){
                                                if(paymentTypeObject.has("type")){
                                                    confirmationDeliveryLayout.setVisibility(View.VISIBLE);
                                                    cartobj.podRequired = true;
                                                    String[] types = paymentTypeObject.getString("type").split(",");
                                                    for(String type : types){
                                                        if(type.trim().equalsIgnoreCase("otp")){
                                                            deliveryConfirmationTypes.add(new SpinnerObject(0, "OTP Verification"));
                                                        } else if(type.trim().equalsIgnoreCase("image")){
                                                            deliveryConfirmationTypes.add(new SpinnerObject(1, "Upload Signature Image"));
                                                        } else if(type.trim().equalsIgnoreCase("sign")){
                                                            deliveryConfirmationTypes.add(new SpinnerObject(2, "Signature"));
                                                        } else if(type.trim().equalsIgnoreCase("qr_validated")){
                                                            deliveryConfirmationTypes.add(new SpinnerObject(3, "QR Validated Document"));
                                                        }
                                                    }
                                                }
                                            } else {
                                                confirmationDeliveryLayout.setVisibility(View.GONE);
                                                cartobj.podRequired = false;
                                            }
                                        }
                                    } else {
                                        confirmationDeliveryLayout.setVisibility(View.GONE);
                                        cartobj.podRequired = false;
                                    }
                                }
                            } else {
                                confirmationDeliveryLayout.setVisibility(View.GONE);
                                cartobj.podRequired = false;
                            }
                        } else {
                            confirmationDeliveryLayout.setVisibility(View.GONE);
                            cartobj.podRequired = false;
                        }
                    } else {
                        confirmationDeliveryLayout.setVisibility(View.GONE);
                        cartobj.podRequired = false;
                    }
                }
                // Even when configured, proof is dropped when the cart has no normal line, for
                // instance a cart holding only returns.
                boolean podRequired = false;
                for(OEDataRow product : cartobj.cartItemList){
                    if(product.hasField("type") && product.getString("type").equalsIgnoreCase("normal")){
                        podRequired = true;
                        break;
                    }
                }
                if(!podRequired) {
                    confirmationDeliveryLayout.setVisibility(View.GONE);
                    cartobj.podRequired = false;
                }
            } else {
                confirmationDeliveryLayout.setVisibility(View.GONE);
                cartobj.podRequired = false;
            }

            // For S orders with a partner, the OTP contact list is built from the retailer's
            // mobile and phone, then each child contact's mobile and phone, skipping empty
            // numbers. Each entry reads "name[number]", and the retailer is named by ref when that
            // field exists. Example: ref "R1" with mobile "5550100" gives "R1[5550100]". Ids count
            // up from 0 in insertion order.
            if(cartobj.type.equalsIgnoreCase("s")) {
                if(cartobj.partner_id > 0){
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    OEDataRow retailerRow = retailerDB.select(cartobj.partner_id);
                    String name = "";
                    if(retailerRow.hasField("ref")){
                        name = retailerRow.getString("ref");
                    } else {
                        name = retailerRow.getString("name");
                    }

                    int contactNo = 0;

                    if(retailerRow.hasField("mobile") && !retailerRow.getString("mobile").equalsIgnoreCase("")){
                        contactDetails.add(new SpinnerObject(contactNo++ , name + "[" + retailerRow.getString("mobile") + "]"));
                    }
                    if(retailerRow.hasField("phone") && !retailerRow.getString("phone").equalsIgnoreCase("")){
                        contactDetails.add(new SpinnerObject(contactNo++ , name + "[" + retailerRow.getString("phone") + "]"));
                    }
                    ContactDB contactDB = new ContactDB(mContext);
                    List<OEDataRow> contactRows = contactDB.selectRaw("parent_id = " +cartobj.partner_id);
                    if(contactRows != null && contactRows.size() > 0){
                        for(OEDataRow contactRow : contactRows){
                            // Child contacts without a name, or without any phone field, are
                            // skipped. The empty-string checks then drop blank numbers.
                            if(contactRow.hasField("name") && (contactRow.hasField("phone") || contactRow.hasField("mobile"))){
                                String cName = contactRow.getString("name");
                                if(contactRow.hasField("mobile") && !contactRow.getString("mobile").equalsIgnoreCase("")){
                                    contactDetails.add(new SpinnerObject(contactNo++ , cName + "[" + contactRow.getString("mobile") + "]"));
                                }
                                if(contactRow.hasField("phone") && !contactRow.getString("phone").equalsIgnoreCase("")){
                                    contactDetails.add(new SpinnerObject(contactNo++ , cName + "[" + contactRow.getString("phone") + "]"));
                                }
                            }
                        }
                    }
                }
            }



            confirmationTypeSpinner.setAdapter(new ArrayAdapter(mContext , R.layout.spinner_item_newui , deliveryConfirmationTypes));
            contactSpinner.setAdapter(new ArrayAdapter(mContext , R.layout.spinner_item_newui , contactDetails));

            // The first entry is preselected for OTP. "R1[5550100]" splits at '[' into "R1" and
            // "5550100]", and removing ']' leaves "5550100". A name that itself contains '[' makes
            // the split pick the wrong piece. An entry with no '[' leaves both values unchanged.
            if(contactDetails.size() > 0){
                String value = contactDetails.get(0).getValue();
                String[] sp = value.split("\\[");
                if(sp.length > 1) {
                    selectedNumberForOTP = sp[1].replace("]", "");
                    cartobj.otpContact = value;
                }
            }

            // otpContact takes the full entry text even when no number could be split out. The
            // number field changes only when a '[' is found.
            contactSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String value = contactDetails.get(position).getValue();
                    String[] sp = value.split("\\[");
                    if(sp.length > 1) {
                        selectedNumberForOTP = sp[1].replace("]", "");
                    }
                    cartobj.otpContact = value;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Switches on the option id, not the position, so the configured order does not
            // matter. Each branch shows one panel and records the method in
            // deliveryConfirmationType, which the confirm check and StartConfirmOrder read.
            // addSignTV, uploadDeliverySignatureTV and proofSubtext are assigned later in show.
            // This works because the listener only runs once show has returned.
            confirmationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    int paytype = (Integer) deliveryConfirmationTypes.get(position).getId();
                    if(paytype == 0){
                        //OTP Verification
                        otpVerification.setVisibility(View.VISIBLE);
                        signature_upload.setVisibility(View.GONE);
                        signatureDrawLayout.setVisibility(View.GONE);
                        otpVerificationLayout.setVisibility(View.GONE);
                        sendOTP.setVisibility(View.VISIBLE);
                        cartobj.deliveryConfirmationType = "otp";
                    } else if(paytype == 1) {
                        //Upload image verification
                        otpVerification.setVisibility(View.GONE);
                        signature_upload.setVisibility(View.VISIBLE);
                        signatureDrawLayout.setVisibility(View.GONE);
                        otpVerificationLayout.setVisibility(View.GONE);
                        addSignTV.setText("Add Signature Photo");
                        uploadDeliverySignatureTV.setText("Upload Signature");
                        proofSubtext.setVisibility(View.VISIBLE);
                        cartobj.deliveryConfirmationType = "signature_image";
                    } else if(paytype == 2) {
                        //Signature verification
                        otpVerification.setVisibility(View.GONE);
                        signature_upload.setVisibility(View.GONE);
                        signatureDrawLayout.setVisibility(View.VISIBLE);
                        otpVerificationLayout.setVisibility(View.GONE);
                        cartobj.deliveryConfirmationType = "signature";
                    } else if(paytype == 3) {
                        //qr_validated Verification
                        otpVerification.setVisibility(View.GONE);
                        signature_upload.setVisibility(View.VISIBLE);
                        signatureDrawLayout.setVisibility(View.GONE);
                        otpVerificationLayout.setVisibility(View.GONE);
                        uploadDeliverySignatureTV.setText("Upload Valid Document");
                        cartobj.deliveryConfirmationType = "qr_validated";
                        addSignTV.setText("Take Photo");
                        proofSubtext.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Sending needs a selected number. It reveals the code boxes, starts the request and
            // hides the Send button, leaving Resend for later attempts.
            sendOTP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!selectedNumberForOTP.equalsIgnoreCase("")){
                        otpVerificationLayout.setVisibility(View.VISIBLE);
                        otpAsyncCall(mContext , selectedNumberForOTP);
                        sendOTP.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(mContext , "Enter a valid number for sending OTP!" , Toast.LENGTH_SHORT).show();
                    }

                }
            });

            // Joins the six boxes into one code, for example 1,2,3,4,5,6 into "123456", and
            // compares it ignoring case with the fetched code. A match hides the buttons and
            // boxes, shows the verified panel and sets orderDeliveryVerifiedViaOTP, which the
            // strict POD check requires for "otp".
            verifyOTP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String otp = first.getText().toString() + second.getText().toString()+ third.getText().toString() + fourth.getText().toString() + fifth.getText().toString() + sixth.getText().toString();
                    if(!fetchedOTP.isEmpty() && otp.equalsIgnoreCase(fetchedOTP)){
                        buttonLayout.setVisibility(View.GONE);
                        verifiedOTPLayout.setVisibility(View.VISIBLE);
                        otpEditTextLayout.setVisibility(View.GONE);
                        cartobj.orderDeliveryVerifiedViaOTP = true;
                    } else {
                        Toast.makeText(mContext , "Invalid OTP" , Toast.LENGTH_SHORT).show();
                    }
                }
            });


            SignaturePad mSignaturePad = (SignaturePad) mView.findViewById(R.id.signature_pad);
            LinearLayout distributorBillTo = (LinearLayout) mView.findViewById(R.id.distributor_bill_to);
            LinearLayout customerAddressSelect  = (LinearLayout) mView.findViewById(R.id.customerAddressSelect);



            // Both address pickers start hidden, which is what T and any other type keep. P and S
            // orders hide each picker only when its own hide flag is installed.
            boolean supplierAddressChangeNotPossible = true;
            boolean customerAddressChangeNotPossible = true;
            if(cartobj.type.equalsIgnoreCase("P")){
                supplierAddressChangeNotPossible = ModulesConfig.IsInstalled("feature_hide_primary_supplier_address_select" , mContext);
                customerAddressChangeNotPossible = ModulesConfig.IsInstalled("feature_hide_primary_customer_address_select" , mContext);
            } else if (cartobj.type.equalsIgnoreCase("S")){
                supplierAddressChangeNotPossible = ModulesConfig.IsInstalled("feature_hide_supplier_address_select" , mContext);
                customerAddressChangeNotPossible = ModulesConfig.IsInstalled("feature_hide_customer_address_select" , mContext);

            }

            if(supplierAddressChangeNotPossible){
                distributorBillTo.setVisibility(View.GONE);
            } else {
                distributorBillTo.setVisibility(View.VISIBLE);
            }
            if(customerAddressChangeNotPossible){
                customerAddressSelect.setVisibility(View.GONE);
            } else {
                customerAddressSelect.setVisibility(View.VISIBLE);
            }








            LinearLayout stockLayout = (LinearLayout) mView.findViewById(R.id.stockLayout);
            addSignTV = (TextView) mView.findViewById(R.id.addSignTV);
            proofSubtext = (TextView) mView.findViewById(R.id.proofSubtext);
            uploadDeliverySignatureTV = (TextView) mView.findViewById(R.id.uploadDeliverySignature);
            //SaleHeading
            RelativeLayout saleHeadingLayout = (RelativeLayout) mView.findViewById(R.id.saleHeadingLayout);
            TextView collaspeChild = (TextView) mView.findViewById(R.id.collapseChild);

            LinearLayout productionOrderNumberLayout = (LinearLayout) mView.findViewById(R.id.productionOrderNumberLayout);
            productionOrderNumber = (EditText) mView.findViewById(R.id.productionOrderNumber);

            deliveryDate = (TextView) mView.findViewById(R.id.deliveryDate);
            deliveredDate = (TextView) mView.findViewById(R.id.deliveredDate);
            LinearLayout delivery_info_lyt = (LinearLayout) mView.findViewById(R.id.delivery_info_lyt);
            LinearLayout delivered_date_lyt = (LinearLayout) mView.findViewById(R.id.delivered_date_lyt);

            LinearLayout invoiceNumberLayout = (LinearLayout) mView.findViewById(R.id.invoiceNumberLayout);
            LinearLayout grnNumberLayout = (LinearLayout) mView.findViewById(R.id.grnNumberLayout);

            ImageView clearInvoiceNumberButton = (ImageView) mView.findViewById(R.id.clearInvoiceNumber);
            invoiceNumber = (EditText) mView.findViewById(R.id.invoiceNumber);
            grnNumber = (EditText) mView.findViewById(R.id.grnNumber);
            grvNumber = (EditText) mView.findViewById(R.id.grvNumber);

            tertiaryOrderCustomerInfoLayout = (LinearLayout) mView.findViewById(R.id.tertiaryOrderCustomerInfoLayout);
            customerName = (EditText) mView.findViewById(R.id.customerName);
            customerMobileNumber = (EditText) mView.findViewById(R.id.customerMobileNumber);
            orderDateText = (TextView) mView.findViewById(R.id.orderDateText);

            // The order date caption uses the configured label for the order type. The T label
            // also covers any unrecognised type.
            if(cartobj.type.equalsIgnoreCase("S")){
                orderDateText.setText(LabelConfigModel.SecondaryNewOrder + " Date :");
            } else if(cartobj.type.equalsIgnoreCase("P")){
                orderDateText.setText(LabelConfigModel.PrimaryPlaceOrder + " Date :");
            } else {
                orderDateText.setText(LabelConfigModel.TertiaryNewOrder + " Date :");
            }


            clearInvoiceNumberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invoiceNumber.setText("");
                }
            });
            // Tertiary orders collect a customer name and mobile in place of the address pickers.
            // StartConfirmOrder copies both boxes into cartobj for every order type.
            if (cartobj.type.equalsIgnoreCase("T")) {
                customerAddressSelect.setVisibility(View.GONE);
                distributorBillTo.setVisibility(View.GONE);
                tertiaryOrderCustomerInfoLayout.setVisibility(View.VISIBLE);
            } else {
                tertiaryOrderCustomerInfoLayout.setVisibility(View.GONE);
            }
            saleHeadingLayout.setVisibility(View.VISIBLE);
            // Edit mode fills the address ids and labels from the saved order. For S, the invoice
            // and shipping contacts come from ContactDB and the supplier from
            // DistributorContactDB; for P, all three come from DistributorContactDB. The id is
            // taken even when its contact is missing or has no name; in that case the label is
            // left as it was.
            if (cartobj.editmode) {
                if (cartobj.type.equalsIgnoreCase("s")) {

                    OEDataRow editRow = cartobj.ordersdb.select(cartobj.order_mid);
                    if (editRow.hasField("partner_invoice_id")) {
                        cartobj.partner_invoice_id = editRow.getInt("partner_invoice_id");
                        ContactDB contactDB = new ContactDB(mContext);
                        OEDataRow row = contactDB.select(cartobj.partner_invoice_id);
                        if (row != null && row.hasField("name")) {
                            retailer_billing_address.setText(row.getString("name"));
                        }
                    }
                    if (editRow.hasField("partner_shipping_id")) {
                        cartobj.partner_shipping_id = editRow.getInt("partner_shipping_id");
                        ContactDB contactDB = new ContactDB(mContext);
                        OEDataRow row = contactDB.select(cartobj.partner_shipping_id);
                        if (row != null && row.hasField("name")) {
                            retailer_delivery_address.setText(row.getString("name"));
                        }
                    }
                    if (editRow.hasField("inv_supplier_id")) {

                        cartobj.inv_supplier_id = editRow.getInt("inv_supplier_id");
                        DistributorContactDB distributorContactDB = new DistributorContactDB(mContext);
                        OEDataRow row = distributorContactDB.select(cartobj.inv_supplier_id);
                        if (row != null && row.hasField("name")) {
                            distributor_billing_address.setText(row.getString("name"));
                        }
                    }
                } else if (cartobj.type.equalsIgnoreCase("p")) {
                    OEDataRow editRow = cartobj.primaryOrdersDB.select(cartobj.order_mid);
                    if (editRow.hasField("partner_invoice_id")) {
                        cartobj.partner_invoice_id = editRow.getInt("partner_invoice_id");
                        DistributorContactDB distributorContactDB = new DistributorContactDB(mContext);
                        OEDataRow row = distributorContactDB.select(cartobj.partner_invoice_id);
                        if (row != null && row.hasField("name")) {
                            retailer_billing_address.setText(row.getString("name"));
                        }
                    }
                    if (editRow.hasField("partner_shipping_id")) {
                        cartobj.partner_shipping_id = editRow.getInt("partner_shipping_id");
                        DistributorContactDB distributorContactDB = new DistributorContactDB(mContext);
                        OEDataRow row = distributorContactDB.select(cartobj.partner_shipping_id);
                        if (row != null && row.hasField("name")) {
                            retailer_delivery_address.setText(row.getString("name"));
                        }
                    }

                    if (editRow.hasField("inv_supplier_id")) {
                        cartobj.inv_supplier_id = editRow.getInt("inv_supplier_id");
                        DistributorContactDB distributorContactDB = new DistributorContactDB(mContext);
                        OEDataRow row = distributorContactDB.select(cartobj.inv_supplier_id);
                        if (row != null && row.hasField("name")) {
                            distributor_billing_address.setText(row.getString("name"));
                        }
                    }
                }
            }

            // Runs after the edit-mode block, so an id present in the bundle overrides the one
            // read from the saved order. The same lookup tables are used per order type.
            if (cartobj.bundle != null) {
                if (cartobj.type.equalsIgnoreCase("s")) {

                    if (cartobj.bundle.containsKey("partner_invoice_id")) {
                        cartobj.partner_invoice_id = cartobj.bundle.getInt("partner_invoice_id");

                        ContactDB contactDB = new ContactDB(mContext);
                        OEDataRow row = contactDB.select(cartobj.partner_invoice_id);
                        if (row != null && row.hasField("name")) {
                            retailer_billing_address.setText(row.getString("name"));
                        }
                    }

                    if (cartobj.bundle.containsKey("partner_shipping_id")) {
                        cartobj.partner_shipping_id = cartobj.bundle.getInt("partner_shipping_id");
                        ContactDB contactDB = new ContactDB(mContext);
                        OEDataRow row = contactDB.select(cartobj.partner_shipping_id);
                        if (row != null && row.hasField("name")) {
                            retailer_delivery_address.setText(row.getString("name"));
                        }
                    }

                    if (cartobj.bundle.containsKey("inv_supplier_id")) {
                        cartobj.inv_supplier_id = cartobj.bundle.getInt("inv_supplier_id");
                        DistributorContactDB distributorContactDB = new DistributorContactDB(mContext);
                        OEDataRow row = distributorContactDB.select(cartobj.inv_supplier_id);
                        if (row != null && row.hasField("name")) {
                            distributor_billing_address.setText(row.getString("name"));
                        }
                    }
                } else if (cartobj.type.equalsIgnoreCase("p")) {
                    if (cartobj.bundle.containsKey("partner_invoice_id")) {
                        cartobj.partner_invoice_id = cartobj.bundle.getInt("partner_invoice_id");
                        DistributorContactDB distributorContactDB = new DistributorContactDB(mContext);
                        OEDataRow row = distributorContactDB.select(cartobj.partner_invoice_id);
                        if (row != null && row.hasField("name")) {
                            retailer_billing_address.setText(row.getString("name"));
                        }
                    }

                    if (cartobj.bundle.containsKey("partner_shipping_id")) {
                        cartobj.partner_shipping_id = cartobj.bundle.getInt("partner_shipping_id");
                        DistributorContactDB distributorContactDB = new DistributorContactDB(mContext);
                        OEDataRow row = distributorContactDB.select(cartobj.partner_shipping_id);
                        if (row != null && row.hasField("name")) {
                            retailer_delivery_address.setText(row.getString("name"));
                        }
                    }

                    if (cartobj.bundle.containsKey("inv_supplier_id")) {
                        cartobj.inv_supplier_id = cartobj.bundle.getInt("inv_supplier_id");
                        DistributorContactDB distributorContactDB = new DistributorContactDB(mContext);
                        OEDataRow row = distributorContactDB.select(cartobj.inv_supplier_id);
                        if (row != null && row.hasField("name")) {
                            distributor_billing_address.setText(row.getString("name"));
                        }
                    }
                }
            }

            // Both branches wire identical handlers. The invoice and delivery pickers list
            // children of the retailer, and the supplier picker lists children of the distributor
            // in "dist" mode.
            if (cartobj.type.equalsIgnoreCase("S")) {
                retailer_billing_address_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showAddressPickerPopup("invoice", cartobj.retailerObject.getInt("id"), "");

                    }
                });
                retailer_delivery_address_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddressPickerPopup("delivery", cartobj.retailerObject.getInt("id"), "");
                    }
                });

                distributor_billing_address_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddressPickerPopup("invoice", cartobj.distributor_id, "dist");
                    }
                });

            } else {


                retailer_billing_address_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddressPickerPopup("invoice", cartobj.retailerObject.getInt("id"), "");
                    }
                });
                retailer_delivery_address_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddressPickerPopup("delivery", cartobj.retailerObject.getInt("id"), "");
                    }
                });

                distributor_billing_address_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddressPickerPopup("invoice", cartobj.distributor_id, "dist");
                    }
                });

            }

            // A purchase order number already on the cart is shown and locked. null, empty text
            // and the text "null" all count as absent.
            if(cartobj.poNumber != null && cartobj.poNumber.length()> 0 && !cartobj.poNumber.equalsIgnoreCase("") && !cartobj.poNumber.equalsIgnoreCase("null")){
                productionOrderNumber.setText(cartobj.poNumber);
                productionOrderNumber.setEnabled(false);
                productionOrderNumber.setFocusable(false);
            }

            // Expected delivery date for new S orders that are not deliveries, when the feature is
            // on. The box starts with cartobj.delivery_date, and the picker allows today onward.
            // StartConfirmOrder later converts the text to the server format.
            if ( cartobj.type.equalsIgnoreCase("S") && !cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_delivery_date" , mContext)) {
                delivery_info_lyt.setVisibility(View.VISIBLE);
                deliveryDate.setText(cartobj.delivery_date);
                deliveryDate.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        showDayPicker( mContext , deliveryDate);
                    }
                });
            } else{
                delivery_info_lyt.setVisibility(View.GONE);
            }

            // Delivered date for S deliveries (or auto delivery) when the pick feature is on. It
            // starts at today in display format, and the picker allows today or earlier.
            // StartConfirmOrder parses the text with OEDate.androidDisplayDayFormat in English, so
            // the picker's "day Mon year" output and that pattern must agree.
            if ( cartobj.type.equalsIgnoreCase("S") && (cartobj.comments.equalsIgnoreCase("delivery") || ModulesConfig.IsInstalled("feature_auto_delivery",mContext)) && ModulesConfig.IsInstalled("feature_pick_delivered_date",mContext) ) {
                delivered_date_lyt.setVisibility(View.VISIBLE);
                deliveredDate.setText(OEDate.convertToDisplayDate(OEDate.getDate(),OEDate.androidDayFormat,OEDate.androidDisplayDayFormat));
                deliveredDate.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        showDayPickerOnlyPreviousDays(mContext,deliveredDate);
                    }
                });
            } else{
                delivered_date_lyt.setVisibility(View.GONE);
            }

            // The stock capture section shows only when the cart carries stock lines; its adapter
            // is attached either way.
            if (cartobj.stockItemList.size() > 0) {
                stockLayout.setVisibility(View.VISIBLE);
            } else {
                stockLayout.setVisibility(View.GONE);
            }
            // For S orders, the PO box shows when both the retailer and its retailer type have
            // has_purchase_order, prefilled from the bundle's poNumber. Otherwise the manual PO
            // feature shows it empty, and with neither it is hidden. A retailer flagged true but
            // without a retailer type falls through to the manual check.
            if (cartobj.type.equalsIgnoreCase("S")) {
                boolean po_boolean = cartobj.retailerObject.getBoolean("has_purchase_order");
                boolean show_po_layout = false;
                if(po_boolean){
                    if(cartobj.retailerObject.hasField("retailer_type")) {
                        po_boolean = cartobj.retailerObject.getM2ORecord("retailer_type").browse().getBoolean("has_purchase_order");
                        if(po_boolean){
                            show_po_layout =true;
                        }
                    }
                }

                if(show_po_layout){
                    productionOrderNumberLayout.setVisibility(View.VISIBLE);
                    if(cartobj.bundle != null && cartobj.bundle.containsKey("poNumber") && cartobj.bundle.getString("poNumber") != null){
                        productionOrderNumber.setText(cartobj.bundle.getString("poNumber"));
                    }
                } else if(ModulesConfig.IsInstalled("feature_po_manually" , mContext)){
                    productionOrderNumberLayout.setVisibility(View.VISIBLE);
                } else {
                    productionOrderNumberLayout.setVisibility(View.GONE);
                }
            } else {
                productionOrderNumberLayout.setVisibility(View.GONE);
            }
            // Edit mode reloads the saved order by mid from the table for its type. get(0) expects
            // the order to exist and throws when the query returns nothing. The row feeds the GRN
            // and invoice boxes and the QR-validated photo check.
            OEDataRow fetchOrderRow = null;
            if (cartobj.editmode) {

                if (cartobj.type.equalsIgnoreCase("S")) {
                    OrdersDB ordersDB = new OrdersDB(mContext);
                    List<OEDataRow> orderRows = ordersDB.selectRaw("mid = '" + cartobj.order_mid + "'");
                    fetchOrderRow = orderRows.get(0);

                } else if (cartobj.type.equalsIgnoreCase("P")) {
                    PrimaryOrdersDB ordersDB = new PrimaryOrdersDB(mContext);
                    List<OEDataRow> orderRows = ordersDB.selectRaw("mid = '" + cartobj.order_mid + "'");
                    fetchOrderRow = orderRows.get(0);

                } else if (cartobj.type.equalsIgnoreCase("T")) {
                    TertiaryOrdersDB ordersDB = new TertiaryOrdersDB(mContext);
                    List<OEDataRow> orderRows = ordersDB.selectRaw("mid = '" + cartobj.order_mid + "'");
                    fetchOrderRow = orderRows.get(0);

                }
            }
            // GRN entry appears only for S orders with the feature, and edit mode prefills the
            // saved grn.
            if (cartobj.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_grn_entry", mContext)) {
                grnNumberLayout.setVisibility(View.VISIBLE);
                if (cartobj.editmode) {
                    if (fetchOrderRow != null && fetchOrderRow.hasField("grn")) {
                        grnNumber.setText(fetchOrderRow.getString("grn"));
                    }
                }
            } else {
                grnNumberLayout.setVisibility(View.GONE);
            }


            Typeface tf1 = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            cartobj.scheme_code.setTypeface(tf1);
            cartobj.scheme_desc.setTypeface(tf1);


            RecyclerView cartItemList = (RecyclerView) mView.findViewById(R.id.cart_itemlist);
            RecyclerView stockItemList = (RecyclerView) mView.findViewById(R.id.stock_itemlist);
            final RecyclerView serialNumberList = (RecyclerView) mView.findViewById(R.id.serialNumberList);
            final RecyclerView returnItemList = (RecyclerView) mView.findViewById(R.id.returnAndReplaceItemList);
            final RecyclerView returnSingleItemList = (RecyclerView) mView.findViewById(R.id.returnItemList);
            final LinearLayout replaceContentLayout = (LinearLayout) mView.findViewById(R.id.replaceContentLayout);
            final LinearLayout saleAndReturnContentLayout = (LinearLayout) mView.findViewById(R.id.saleAndReturnLayout);
            final LinearLayout simpleSerialNumberLayout = (LinearLayout) mView.findViewById(R.id.simpleSerialNumberLayout);

            final LinearLayout salePaymentLayout = (LinearLayout) mView.findViewById(R.id.salePaymentLayout);
            final LinearLayout returnContentLayout = (LinearLayout) mView.findViewById(R.id.returnContentLayout);
            final LinearLayout returnPaymentLayout = (LinearLayout) mView.findViewById(R.id.returnPaymentLayout);
            LinearLayout grvNumberLayout = (LinearLayout) mView.findViewById(R.id.grvNumberLayout);
            final LinearLayout topSection = (LinearLayout) mView.findViewById(R.id.topSection);
            LinearLayout distributorLayout = (LinearLayout) mView.findViewById(R.id.distributor_lyt);
            TextView distributorName = (TextView) mView.findViewById(R.id.distributor_name);
            TextView orderDate = (TextView) mView.findViewById(R.id.orderDate);
            // The order date shows the bundle's primarysale_date when that value is non-empty,
            // else today. A midnight time is appended before the value is converted for display.
            if(cartobj.bundle != null && (cartobj.bundle.containsKey("primarysale_date") && !cartobj.bundle.get("primarysale_date").toString().equalsIgnoreCase(""))){
                orderDate.setText(OEDate.getDisplayDay(cartobj.bundle.getString("primarysale_date") +" 00:00:00"));
            } else {
                orderDate.setText(OEDate.getDisplayDay(OEDate.getDate() + " 00:00:00"));
            }

            TextView distributorGST = (TextView) mView.findViewById(R.id.dist_gst);
            TextView distributorGSTLabel = (TextView) mView.findViewById(R.id.distributor_gst_txv);
            LinearLayout distributor_gst_lyt = (LinearLayout) mView.findViewById(R.id.dist_gst_lyt);

            TextView retailerName = (TextView) mView.findViewById(R.id.retailer_name);
            TextView retailerGST = (TextView) mView.findViewById(R.id.retailer_gst);
            TextView retailerGSTLabel = (TextView) mView.findViewById(R.id.retailer_gst_txv);
            LinearLayout retailer_gst_lyt = (LinearLayout) mView.findViewById(R.id.retailer_gst_lyt);


            RelativeLayout bill_upload_lyt = (RelativeLayout) mView.findViewById(R.id.bill_upload_lyt);
            LinearLayout addPhotoButton = (LinearLayout) mView.findViewById(R.id.addPhotoButton);
            final ImageView billImage = (ImageView) mView.findViewById(R.id.billImage);
            cartobj.signatureImage = (ImageView) mView.findViewById(R.id.signatureImage);
            cartobj.returnImage = (ImageView) mView.findViewById(R.id.returnImage);
            addSignPhotoButton = (LinearLayout) mView.findViewById(R.id.addSignPhotoButton);
            cartobj.return_upload_lyt = (RelativeLayout) mView.findViewById(R.id.return_upload_lyt);
            LinearLayout addReturnPhotoButton = (LinearLayout) mView.findViewById(R.id.addReturnPhotoButton);

            // Serial entry uses a separate feature flag per order type. The mandatory flags are
            // read only when entry is enabled, so a mandatory flag without entry has no effect.
            serialNumber = false;
            if(cartobj.type.equalsIgnoreCase("s")) {
                serialNumber = ModulesConfig.IsInstalled("feature_add_serial_number", mContext);
            } else if(cartobj.type.equalsIgnoreCase("p")){
                serialNumber = ModulesConfig.IsInstalled("feature_primary_add_serial_number", mContext);
            } else if(cartobj.type.equalsIgnoreCase("t")){
                serialNumber = ModulesConfig.IsInstalled("feature_tertiary_add_serial_number", mContext);
            }

            if(cartobj.type.equalsIgnoreCase("s")) {
                returnSerialNumber = ModulesConfig.IsInstalled("feature_add_return_serial_number", mContext);
            } else if(cartobj.type.equalsIgnoreCase("p")){
                returnSerialNumber = ModulesConfig.IsInstalled("feature_primary_add_return_serial_number", mContext);
            }

            mandatorySerialNumber = false;
            if(serialNumber) {
                if (cartobj.type.equalsIgnoreCase("s")) {
                    mandatorySerialNumber = ModulesConfig.IsInstalled("feature_mandatory_serial_number", mContext);
                } else if (cartobj.type.equalsIgnoreCase("p")) {
                    mandatorySerialNumber = ModulesConfig.IsInstalled("feature_primary_mandatory_serial_number", mContext);
                } else if (cartobj.type.equalsIgnoreCase("t")) {
                    mandatorySerialNumber = ModulesConfig.IsInstalled("feature_tertiary_mandatory_serial_number", mContext);
                }
            }

            if(returnSerialNumber) {
                if (cartobj.type.equalsIgnoreCase("s")) {
                    returnMandatorySerialNumber = ModulesConfig.IsInstalled("feature_return_mandatory_serial_number", mContext);
                } else if (cartobj.type.equalsIgnoreCase("p")) {
                    returnMandatorySerialNumber = ModulesConfig.IsInstalled("feature_primary_return_mandatory_serial_number", mContext);
                }
            }


            retailerGSTLabel.setText(LabelConfigModel.TaxLabel+" : ");
            distributorGSTLabel.setText(LabelConfigModel.TaxLabel+" : ");

            // The capture flags start cleared for each popup, so a photo result that arrives
            // before any button is pressed matches no slot.
            bill = false;
            grv = false;
            signature = false;
            qr_validated = false;
            MainActivity main = new AppScope(mContext).main();

            // Return goods photo: sets only grv, so the cropped image lands in return_local_path.
            addReturnPhotoButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    bill = false;
                    grv = true;
                    signature = false;
                    qr_validated = false;
                    FileHelper.imageCaptureIntent(mContext);
                }
            });

            // Bill photo: sets only bill, so the image goes to local_file_path.
            addPhotoButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    bill = true;
                    grv = false;
                    signature = false;
                    qr_validated = false;
                    FileHelper.imageCaptureIntent(mContext);
                }
            });

            OEDataRow finalFetchOrderRow = fetchOrderRow;
            // In QR-validated mode, a photo is accepted only for a saved order with an invoice_no.
            // That exists only in edit mode, because fetchOrderRow is read only there. Other modes
            // capture a signature photo.
            addSignPhotoButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    bill = false;
                    grv = false;
                    signature = false;
                    qr_validated = false;

                    if(cartobj.deliveryConfirmationType.equalsIgnoreCase("qr_validated")){
                        if(finalFetchOrderRow != null && finalFetchOrderRow.hasField("invoice_no")){
                            qr_validated = true;
                            FileHelper.imageCaptureIntent(mContext);
                        } else {
                            Toast.makeText(mContext , "Invoice number not available." , Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        signature = true;
                        FileHelper.imageCaptureIntent(mContext);
                    }
                }
            });

            // Retaking from the bill image sets bill and clears grv. Since bill is tested first in
            // the result listener, the other flags cannot win.
            billImage.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    bill = true;
                    grv = false;
                    FileHelper.imageCaptureIntent(mContext);
                }
            });

            // A finished stroke stores the drawn bitmap in cartobj.sign, which the strict check
            // for "signature" requires. Clearing the pad does not reset it.
            mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
                @Override
                public void onStartSigning() {
                }

                @Override
                public void onSigned() {
                    cartobj.sign = mSignaturePad.getSignatureBitmap();
                }

                @Override
                public void onClear() {
                }
            });

            // Replaces the main activity's result listener, so photo results come here while the
            // cart is open. A picked image goes to cropping, and request code 1 reads temp.jpg
            // from local files and crops it. A crop result is reduced by handleCrop, stored under
            // "pc_" plus the current milliseconds (for example "pc_123456.jpg") and routed by the
            // capture flags. Any result other than RESULT_OK only toasts.
            main.setResponseListener(new ResponseListener() {
                @Override
                public void ResultResponse(int request, int result, Intent data) throws IOException {
                    if (result == Activity.RESULT_OK) {
                        if (request == Crop.REQUEST_PICK) {
                            CameraHelper.beginCrop(mContext, data.getData(), 2);
                        } else if (request == 1) {
                            File f = new File(FileHelper.getLocalFile(mContext, "temp.jpg").getPath());
                            if (f.exists()) {
                                CameraHelper.beginCrop(mContext, Uri.fromFile(f), 2);
                            } else {
                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (request == UCrop.REQUEST_CROP) {
                            Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                            if (bitmap != null) {
                                String filePath = "pc_" + new Date().getTime() + ".jpg";
                                FileHelper.StoreImage(mContext, bitmap, filePath);
                                if (bill) {
                                    cartobj.local_file_path = filePath;
                                    billImage.setImageBitmap(bitmap);
                                    billImage.setVisibility(View.VISIBLE);
                                    addPhotoButton.setVisibility(View.GONE);
                                } else if(grv) {
                                    cartobj.return_local_path = filePath;
                                    cartobj.returnImage.setImageBitmap(bitmap);
                                    cartobj.returnImage.setVisibility(View.VISIBLE);
                                    addReturnPhotoButton.setVisibility(View.GONE);
                                } else if(signature) {
                                    cartobj.sign_local_path = filePath;
                                    cartobj.signatureImage.setImageBitmap(bitmap);
                                    cartobj.signatureImage.setVisibility(View.VISIBLE);
                                    addSignPhotoButton.setVisibility(View.GONE);
                                } else if(qr_validated) {
                                    // The QR photo counts as valid when splitImage finds the saved
                                    // invoice number in exactly three of its four quarters. If
                                    // not, the online-verify feature still keeps the photo with
                                    // podValid false. Without that feature the photo is discarded
                                    // and a re-upload is requested.
                                    if(splitImage(bitmap , finalFetchOrderRow.getString("invoice_no"))){
                                        cartobj.sign_local_path = filePath;
                                        cartobj.signatureImage.setImageBitmap(bitmap);
                                        cartobj.signatureImage.setVisibility(View.VISIBLE);
                                        addSignPhotoButton.setVisibility(View.GONE);
                                        cartobj.podValid = true;
                                    } else {
                                        if(ModulesConfig.IsInstalled("feature_pod_online_verify" , mContext)) {
                                            cartobj.sign_local_path = filePath;
                                            cartobj.signatureImage.setImageBitmap(bitmap);
                                            cartobj.signatureImage.setVisibility(View.VISIBLE);
                                            addSignPhotoButton.setVisibility(View.GONE);
                                            cartobj.podValid = false;
                                        } else {
                                            Toast.makeText(mContext , "Invalid PDF image, kindly re-upload . . ", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                            }
                        } else if (request == 404) {
                            Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Bill upload uses the strict or plain flag for the order type and is off for T. A
            // bill path already on the cart is reloaded from the app's external "salesdiary"
            // folder; otherwise the image stays hidden until a photo exists.
            boolean show_bill_uploads = false;
            if (cartobj.type.equalsIgnoreCase("S")) {
                show_bill_uploads = ModulesConfig.IsInstalled("feature_strict_upload_bill", mContext) || ModulesConfig.IsInstalled("feature_upload_bill", mContext);
            } else if (cartobj.type.equalsIgnoreCase("P")) {
                show_bill_uploads = ModulesConfig.IsInstalled("feature_primary_strict_upload_bill", mContext) || ModulesConfig.IsInstalled("feature_primary_upload_bill", mContext);
            } else if (cartobj.type.equalsIgnoreCase("T")) {
                show_bill_uploads = false;
            }

            if (show_bill_uploads) {
                bill_upload_lyt.setVisibility(View.VISIBLE);
                if ((cartobj.local_file_path != null) && (!cartobj.local_file_path.equalsIgnoreCase(""))) {
                    billImage.setVisibility(View.VISIBLE);
                    billImage.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + cartobj.local_file_path).toString()));
                } else {
                    billImage.setVisibility(View.GONE);
                }
            } else {
                bill_upload_lyt.setVisibility(View.GONE);
            }

            // The return photo section shows when any line is a return or damaged line. The loop
            // breaks at the first such line after making the section visible, and every line
            // before it sets the section hidden.
            for (OEDataRow obj : cartobj.cartItemList) {
                if (obj.hasField("type") && ((obj.getString("type").equalsIgnoreCase("return")) || (obj.getString("type").equalsIgnoreCase("damaged")))) {
                    cartobj.return_upload_lyt.setVisibility(View.VISIBLE);
                    if ((cartobj.return_local_path != null) && (!cartobj.return_local_path.equalsIgnoreCase(""))) {

                        cartobj.returnImage.setVisibility(View.VISIBLE);
                        cartobj.returnImage.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + cartobj.return_local_path).toString()));
                    } else {
                        cartobj.returnImage.setVisibility(View.GONE);
                    }
                    break;
                } else {
                    cartobj.return_upload_lyt.setVisibility(View.GONE);
                }
            }
            // The distributor and retailer headers show "name (code)" when a non-empty code
            // exists, else just the name. hasField returns a Boolean here, unwrapped with
            // booleanValue().
            if (cartobj.distributor_obj == null) {
                distributorLayout.setVisibility(View.GONE);
            } else {
                String name = cartobj.distributor_obj.getString("name");
                if (cartobj.distributor_obj.hasField("code").booleanValue() && !cartobj.distributor_obj.getString("code").equalsIgnoreCase("")) {
                    distributorName.setText(name + " (" + cartobj.distributor_obj.getString("code") + ")");
                } else {
                    distributorName.setText(name);
                }
                // When tax display is hidden, the tax rows are removed entirely. Otherwise a
                // missing gst_id shows "Not Set".
                if (ModulesConfig.IsInstalled("feature_hide_tax" , mContext)) {
                    distributor_gst_lyt.setVisibility(View.GONE);
                } else {
                    distributor_gst_lyt.setVisibility(View.VISIBLE);
                    if (cartobj.distributor_obj.hasField("gst_id")) {
                        distributorGST.setText(cartobj.distributor_obj.getString("gst_id"));
                    } else {
                        distributorGST.setText("Not Set");
                    }
                }
            }

            String name = cartobj.retailerObject.getString("name");
            if (cartobj.retailerObject.hasField("code").booleanValue() && !cartobj.retailerObject.getString("code").equalsIgnoreCase("")) {
                retailerName.setText(name + " (" + cartobj.retailerObject.getString("code") + ")");
            } else {
                retailerName.setText(name);
            }

            if (ModulesConfig.IsInstalled("feature_hide_tax" , mContext)) {
                retailer_gst_lyt.setVisibility(View.GONE);
            } else {
                retailer_gst_lyt.setVisibility(View.VISIBLE);
                if (cartobj.retailerObject.hasField("gst_id")) {
                    retailerGST.setText(cartobj.retailerObject.getString("gst_id"));
                } else {
                    retailerGST.setText("Not Set");
                }
            }


            //Order Instuctions
            special_instruction = false;
            // Order instructions are offered for S and P orders, each with its own flag; T leaves
            // the flag false. The box starts from cartobj.special_instructions, and
            // StartConfirmOrder copies its text back.
            if (cartobj.type.equalsIgnoreCase("S")) {
                special_instruction = ModulesConfig.IsInstalled("feature_order_instructions", mContext);
            } else if (cartobj.type.equalsIgnoreCase("P")) {
                special_instruction = ModulesConfig.IsInstalled("feature_primary_order_instructions", mContext);
            }

            cart_special_instructions = (EditText)mView.findViewById(R.id.cart_special_instructions);
            LinearLayout layout_instructions = (LinearLayout) mView.findViewById(R.id.layout_instructions);
            if(special_instruction){
                layout_instructions.setVisibility(View.VISIBLE);
                cart_special_instructions.setText(cartobj.special_instructions);
            } else {
                layout_instructions.setVisibility(View.GONE);
            }




            // The main adapter gets the chart, table and legend views, while the return and damage
            // adapters get null for them. The adapter splits the cart into orderitemlist,
            // returnItems and otherItems, and the sizes of these lists decide which sections below
            // are visible.
            cartproductsadapter = new ComboCartAdapter(mContext, cartobj, canEdit, "normal",parentLayout,manualSchemeLayout,schemeAvailableTV,mPieChart,mTableView,legendLayout);
            cartItemList.setBackground(mContext.getResources().getDrawable(R.drawable.black_rounded_corner_outline));
            if (cartproductsadapter.orderitemlist.size() > 0) {
                cartItemList.setAdapter(cartproductsadapter);
                cartItemList.setHasFixedSize(true);
                cartItemList.setNestedScrollingEnabled(false);
                cartproductsadapter.notifyDataSetChanged();
                cartItemList.setLayoutManager(new LinearLayoutManager(mContext));
            }else{
                // With no sale rows, the sale list gets no adapter, and its content and payment
                // sections are hidden.
                saleAndReturnContentLayout.setVisibility(View.GONE);
                salePaymentLayout.setVisibility(View.GONE);
            }

            // Return lines get their own adapter in "return" mode, plus the return payment and GRV
            // sections. The GRV box is copied into the bundle at confirm.
            if (cartproductsadapter.returnItems.size() > 0) {
                returnContentLayout.setVisibility(View.VISIBLE);
                returnPaymentLayout.setVisibility(View.VISIBLE);
                grvNumberLayout.setVisibility(View.VISIBLE);
                returnSingleItemList.setVisibility(View.VISIBLE);
                ComboCartAdapter returnadapter = new ComboCartAdapter(mContext, cartobj, canEdit,"return",parentLayout,manualSchemeLayout,schemeAvailableTV,null,null,null);
                returnSingleItemList.setAdapter(returnadapter);
                returnSingleItemList.setHasFixedSize(true);
                returnSingleItemList.setNestedScrollingEnabled(false);
                returnadapter.notifyDataSetChanged();
                returnSingleItemList.setLayoutManager(new LinearLayoutManager(mContext));
            } else {
                returnContentLayout.setVisibility(View.GONE);
                returnPaymentLayout.setVisibility(View.GONE);
                grvNumberLayout.setVisibility(View.GONE);
            }

            // New PO delivery flow: the whole sale and return view is hidden, leaving only serial
            // number entry when serials are enabled.
            if(cartobj.type.equalsIgnoreCase("S") && (cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_new_po_delivery",mContext))) {
                saleAndReturnContentLayout.setVisibility(View.GONE);
                returnContentLayout.setVisibility(View.GONE);
                returnPaymentLayout.setVisibility(View.GONE);
                topSection.setVisibility(View.GONE);
                salePaymentLayout.setVisibility(View.GONE);
                if(serialNumber) {
                    simpleSerialNumberLayout.setVisibility(View.VISIBLE);
                    if (cartproductsadapter.orderitemlist.size() > 0) {
                        SerialNumberCartAdapter serialNumberCartAdapter = new SerialNumberCartAdapter(mContext, cartobj, canEdit, "normal", parentLayout);
                        serialNumberList.setAdapter(serialNumberCartAdapter);
                        serialNumberList.setHasFixedSize(true);
                        serialNumberList.setNestedScrollingEnabled(false);
                        cartproductsadapter.notifyDataSetChanged();
                        serialNumberList.setLayoutManager(new LinearLayoutManager(mContext));
                    }
                }

            }
            // Replacement and damage lines use a third adapter in "damage" mode. With none, the
            // section keeps the layout's default visibility.
            if (cartproductsadapter.otherItems.size() > 0) {
                replaceContentLayout.setVisibility(View.VISIBLE);
                returnItemList.setVisibility(View.VISIBLE);
                ComboCartAdapter otherItemAdapter = new ComboCartAdapter(mContext, cartobj, canEdit,"damage",parentLayout,manualSchemeLayout,schemeAvailableTV,null,null,null);
                returnItemList.setAdapter(otherItemAdapter);
                returnItemList.setHasFixedSize(true);
                returnItemList.setNestedScrollingEnabled(false);
                otherItemAdapter.notifyDataSetChanged();
                returnItemList.setLayoutManager(new LinearLayoutManager(mContext));
            }


            // Bound unconditionally over the same cartobj whose stockItemList updateStock reads
            // after confirming.
            ComboStockAdapter stockCartAdapter = new ComboStockAdapter(mContext, cartobj, canEdit);
            stockItemList.setAdapter(stockCartAdapter);
            stockItemList.setHasFixedSize(true);
            stockItemList.setNestedScrollingEnabled(false);
            stockCartAdapter.notifyDataSetChanged();
            stockItemList.setLayoutManager(new LinearLayoutManager(mContext));


            // Manual invoice numbers for S orders. New orders start from the last number saved in
            // preferences, and edits start from the saved order's invoice_no.
            if ((cartobj.type.equalsIgnoreCase("S")) && (ModulesConfig.IsInstalled("feature_invoice_manually",mContext))) {
                invoiceNumberLayout.setVisibility(View.VISIBLE);
                if(!cartobj.editmode) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    if (prefs.contains("lastInvoiceNumber")) {
                        lastInvoiceNumber = prefs.getString("lastInvoiceNumber", "");
                    }
                    try {
                        invoiceNumber.setText(lastInvoiceNumber);
                    } catch (Exception e) {
                        invoiceNumber.setText("");
                        e.printStackTrace();
                    }
                } else {
                    if(fetchOrderRow != null && fetchOrderRow.hasField("invoice_no")) {
                        invoiceNumber.setText(fetchOrderRow.getString("invoice_no"));
                    }
                }
            } else {
                invoiceNumberLayout.setVisibility(View.GONE);
            }

            // A cart counts as a sale when it has a normal, return or sample line. Without one,
            // the invoice box is emptied and the confirm step skips the invoice checks.
            cartobj.salePresentInCart = false;
            for(OEDataRow rows : cartobj.cartItemList){
                if(rows.hasField("type") && (rows.getString("type").equalsIgnoreCase("normal") || rows.getString("type").equalsIgnoreCase("return") || rows.getString("type").equalsIgnoreCase("sample"))){
                    cartobj.salePresentInCart = true;
                }
            }

            if(!cartobj.salePresentInCart){
                invoiceNumber.setText("");
            }

            // Final pricing pass before display: VPS is computed, the list refreshed and taxes
            // computed. A non-empty string from CalculateAllTaxes(true) names a missing tax
            // component. The problem is then logged with user, retailer and cart contents, an
            // alert is shown and a tax master sync runs in the background. show returns without
            // displaying the popup and clears popupShown itself, since no dismiss will fire.
            cartobj.ComputeVPS(null);
            cartproductsadapter.setData(cartobj.cartItemList, false);
            String taxError = cartobj.CalculateAllTaxes(true);
            if(!taxError.equalsIgnoreCase("")){

                String message = "Error : - "+taxError+"User : "+OEUser.current(mContext).getAndroidName()+" , Retailer : "+cartobj.retailerObject.getString("name")+" , Error : " +cartobj.cartItemList.toString();
                aLog.performLogging("TAX MISSING" ,message, Level.SEVERE );
                BaseFragment.ShowAlertDialog(mContext,"Tax Component Missing",taxError+"\nKindly discard order and try again.");

                BaseFragment.PerformBackGroundTask(mContext, "Syncing Tax", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        TaxMasterDB.PerformSyncData(mContext);
                        return null;
                    }
                });
                popupShown = false;
                return;
            }



            //Manual Scheme Refresh
            updateManualSchemeUI(manualSchemeLayout,schemeAvailableTV);

            // The button starts with the secondary order label for every order type. Delivery mode
            // renames it to "Deliver" below.
            final Button confirmOrderButton = (Button) mView.findViewById(R.id.cart_confirmorder);
            confirmOrderButton.setText(LabelConfigModel.SecondaryPlaceOrder);
            chk_delivery = (CheckBox) mView.findViewById(R.id.chk_delivery);
            CheckBox chk_cash_discount = (CheckBox) mView.findViewById(R.id.chk_cash_discount);
            // The cash discount box appears only when cartobj allows it, and starts ticked when a
            // cash discount is already applied. It is ticked before its listener is attached, so
            // this initial state starts no pricing pass.
            if (cartobj.allowCashDiscount) {
                chk_cash_discount.setVisibility(View.VISIBLE);
                if (cartobj.CashDiscountApplied) {
                    chk_cash_discount.setChecked(true);
                }
            } else {
                chk_cash_discount.setVisibility(View.GONE);
            }

            // Default delivered state: T never, a vansales beat plan always, P by the primary
            // auto-delivery flag, others by the auto-delivery flag. The box shows only when that
            // default is true, the order is new and auto delivery is not installed. Example: a
            // vansales beat without auto delivery shows the box ticked, and StartConfirmOrder then
            // reads the tick. The tick is set before the listener exists, so it runs no listener
            // code.
            BeatPlanDB beatplanDB = new BeatPlanDB(mContext);
            OEDataRow beatplanObject = beatplanDB.select(cartobj.beatplanid);
            if(cartobj.type.equalsIgnoreCase("T")){
                cartobj.MarkDelivered = false;
            } else if ((beatplanObject != null) && beatplanObject.hasField("vansales") && beatplanObject.getBoolean("vansales")) {
                cartobj.MarkDelivered = true;
            } else if (cartobj.type.equalsIgnoreCase("P")) {
                cartobj.MarkDelivered = ModulesConfig.IsInstalled("feature_primary_auto_delivery", mContext);
            } else {
                cartobj.MarkDelivered = ModulesConfig.IsInstalled("feature_auto_delivery", mContext);
            }
            if (cartobj.MarkDelivered && (!cartobj.editmode) && !ModulesConfig.IsInstalled("feature_auto_delivery", mContext)) {
                chk_delivery.setVisibility(View.VISIBLE);
                chk_delivery.setChecked(true);
            } else {
                chk_delivery.setVisibility(View.GONE);
                chk_delivery.setChecked(false);
            }
            removeScheme.setVisibility(View.GONE);
            // Delivery orders hide schemes, the delivered box and the cash discount box, unticking
            // both so StartConfirmOrder reads false from the delivered box.
            if (cartobj.comments.equalsIgnoreCase("delivery")) {
                layoutScheme.setVisibility(View.GONE);
                chk_delivery.setVisibility(View.GONE);
                chk_delivery.setChecked(false);
                chk_cash_discount.setVisibility(View.GONE);
                chk_cash_discount.setChecked(false);
                confirmOrderButton.setText("Deliver");
            } 
            // The applied-scheme panel shows whenever a scheme id is held after the recomputation
            // above.
            if(cartobj.scheme_id>0){
                cartobj.layoutAppliedSaleScheme.setVisibility(View.VISIBLE);
            }else{
                cartobj.layoutAppliedSaleScheme.setVisibility(View.GONE);
            }
            // Tapping while the label reads "Show Less" (any case) changes it to "Show More" and
            // passes true to setData. Any other label becomes "Show Less" and passes false.
            collaspeChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean showAllItems = false;
                    if (collaspeChild.getText().toString().equalsIgnoreCase("show less")) {
                        collaspeChild.setText("Show More");
                        showAllItems = true;
                    } else {
                        collaspeChild.setText("Show Less");
                    }
                    cartproductsadapter.setData(cartobj.cartItemList, showAllItems);
                }
            });

            // The box is disabled for 800 ms after each change, so repeated taps cannot start
            // another pricing pass straight away. The new state is saved on cartobj before pricing
            // is recomputed.
            chk_cash_discount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    compoundButton.setEnabled(false);
                    cartobj.CashDiscountApplied = b;
                    cartobj.RecomputePricing(false);
                    cartproductsadapter.setData(cartobj.cartItemList, false);
                    compoundButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            compoundButton.setEnabled(true);
                        }
                    }, 800);

                }
            });
            // Ticking shows the bill section according to the secondary bill flags and hides the
            // expected delivery date. Unticking restores the date according to its feature flag,
            // resets the button label and hides the bill section. The same 800 ms lock applies.
            chk_delivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    compoundButton.setEnabled(false);
                    if (b) {
                        if (ModulesConfig.IsInstalled("feature_strict_upload_bill", mContext)||ModulesConfig.IsInstalled("feature_upload_bill",mContext)) {
                            bill_upload_lyt.setVisibility(View.VISIBLE);
                        } else {
                            bill_upload_lyt.setVisibility(View.GONE);
                        }

                        delivery_info_lyt.setVisibility(View.GONE);
                    } else {
                        if(!cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_delivery_date" , mContext) ){
                            delivery_info_lyt.setVisibility(View.VISIBLE);
                        } else{
                            delivery_info_lyt.setVisibility(View.GONE);
                        }


                        confirmOrderButton.setText(LabelConfigModel.SecondaryPlaceOrder);
                        bill_upload_lyt.setVisibility(View.GONE);
                    }
                    compoundButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            compoundButton.setEnabled(true);
                        }
                    }, 800);
                }
            });


            // Checks run in a fixed order, and each failure toasts and returns: territory mapping
            // for P, proof of delivery, inco term, plant, batches, sale serials, return serials,
            // and finally the manual invoice number. Only then is confirmOrderLogic called.
            confirmOrderButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {

                    // Without the territory product module, a P order needs both a customer and a
                    // supplier territory; an id of 0 is treated as missing.
                    if (cartobj.type.equalsIgnoreCase("P") && (! ModulesConfig.IsInstalled("module_territory_product" , mContext))) {
                        if (cartobj.territory_id == 0) {
                            Toast.makeText(mContext, "Customer Territory mapping is missing..", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            if (cartobj.supplier_territory_id == 0) {
                                Toast.makeText(mContext, "Supplier Territory mapping is missing..", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }


                    //Proof of delivery
                    if(ModulesConfig.IsInstalled("feature_strict_pod_delivery" , mContext) && cartobj.podRequired){
                        // Reached only with strict POD and podRequired. If no method was chosen,
                        // the check fails. "otp" needs the verified flag, "signature_image" and
                        // "qr_validated" need a stored photo path, and "signature" needs a drawn
                        // bitmap. A QR photo kept with podValid false still passes this check.
                        if(cartobj.deliveryConfirmationType.equalsIgnoreCase("")){
                            Toast.makeText(mContext , "Please verify the delivery before proceeding." , Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            if(cartobj.deliveryConfirmationType.equalsIgnoreCase("otp")){
                                if(!cartobj.orderDeliveryVerifiedViaOTP){
                                    Toast.makeText(mContext , "Please verify the delivery before proceeding." , Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else {
                                if(cartobj.deliveryConfirmationType.equalsIgnoreCase("signature_image")){
                                    if(cartobj.sign_local_path == null || cartobj.sign_local_path.equalsIgnoreCase("")){
                                        Toast.makeText(mContext , "Please verify the delivery before proceeding." , Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } else if(cartobj.deliveryConfirmationType.equalsIgnoreCase("signature")){
                                    if(cartobj.sign == null){
                                        Toast.makeText(mContext , "Please verify the delivery before proceeding." , Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } else if(cartobj.deliveryConfirmationType.equalsIgnoreCase("qr_validated")){
                                    if(cartobj.sign_local_path == null || cartobj.sign_local_path.equalsIgnoreCase("")){
                                        Toast.makeText(mContext , "Please verify the delivery before proceeding." , Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    //Inco Terms
                    if(displayIncoTerms && incoTermsSpinner.getSelectedItemPosition() == 0){
                        // Position 0 is the placeholder entry; the plant check below works the
                        // same way.
                        Toast.makeText(mContext, "Please select a valid Inco term before placing order.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //Select Plants
                    if(displayPlants && plantSelectionSpinner.getSelectedItemPosition() == 0){
                        Toast.makeText(mContext, "Please select a plant before placing order.", Toast.LENGTH_SHORT).show();
                        return;
                    }


                    // Every cart line needs batch_json, and its batch quantities must add up to
                    // the absolute line quantity. Example: a return line of -4 passes with batches
                    // of 3 and 1, since 4 equals |-4|. A JSONException is rethrown unchecked and
                    // leaves the click handler.
                    if(ModulesConfig.IsInstalled("feature_sale_add_batch", mContext)){
                        try {
                            JSONArray batchJson;
                            for(OEDataRow orderlineRow : cartobj.cartItemList){
                                if(orderlineRow.hasField("batch_json")){
                                    batchJson = orderlineRow.getJSONArray("batch_json");
                                } else {
                                    Toast.makeText(mContext, "Please enter all the batch details for " + orderlineRow.getString("name"), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                int sumOfQty = 0;
                                for(int i = 0; i<batchJson.length(); i++) {
                                    JSONObject batch = batchJson.getJSONObject(i);
                                    sumOfQty += batch.getInt("qty");
                                }

                                if(sumOfQty != Math.abs(orderlineRow.getInt("product_uom_qty"))){
                                    Toast.makeText(mContext, "Batch quantity and order quantity does not match for "+orderlineRow.getString("name")+", Kindly update the batch details." , Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // Applies to each normal line whose product's attribute_json has "Has Serial"
                    // set to "true"; products without the flag pass. The serials in serialKeys
                    // must match the product's URL-decoded "Serial Regex" when one is set. They
                    // must also be unique across the whole cart and unused on non-cancelled sale
                    // orders. Finally, their count must equal product_uom_qty exactly.
                    if(mandatorySerialNumber) {
                        int hasSerialNumberConfirmed = 1;
                        List<String> myserialkeys = new ArrayList<>();
                        for (OEDataRow orderlineRow : cartobj.cartItemList) {

                            if (orderlineRow.hasField("type") && orderlineRow.getString("type").equalsIgnoreCase("normal")) {
                                boolean hasSerial = false;
                                String serialRegex = "";
                                // A product lookup or attribute parse failure is rethrown
                                // unchecked and leaves the click handler.
                                try {
                                    ProductsDB productsDB = new ProductsDB(mContext);
                                    OEDataRow productOBJ = productsDB.select(orderlineRow.getInt("product_id"));

                                    if (productOBJ.hasField("attribute_json")) {
                                        JSONObject attributeJson = productOBJ.getJSON("attribute_json");
                                        if (attributeJson != null && attributeJson.has("Has Serial")) {
                                            hasSerial = attributeJson.getString("Has Serial").equalsIgnoreCase("true") ? true : false;

                                            if (attributeJson.has("Serial Regex")) {
                                                serialRegex = attributeJson.getString("Serial Regex");
                                                serialRegex = URLDecoder.decode(serialRegex).trim();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                                if (hasSerial) {
                                    if (orderlineRow.hasField("serialKeys")) {
                                        String serialKeyString = "";
                                        try {
                                            JSONObject serialKeys = new JSONObject(orderlineRow.getString("serialKeys"));
                                            serialKeyString = serialKeys.getString("serial");
                                            // serialKeys holds a JSON field "serial" whose text is
                                            // a bracketed list. Dropping the first and last
                                            // characters and splitting on commas turns "[A1, A2]"
                                            // into "A1" and " A2", which are trimmed before use.
                                            // An empty "[]" leaves one empty string, which counts
                                            // as one serial.
                                            serialKeyString = serialKeyString.substring(1, serialKeyString.length() - 1);

                                            String[] strings = serialKeyString.split(",");
                                            for (String serialKey : strings) {
                                                if(!serialRegex.equalsIgnoreCase("") && !serialKey.trim().matches(serialRegex)){
                                                    String error = "Pattern does not match for " + orderlineRow.getString("name")+" with serial number "+serialKey;
                                                    Log.d("serials" , error);
                                                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                // myserialkeys lives across all lines, so the same
                                                // serial on two different lines is caught as a
                                                // duplicate.
                                                if (!myserialkeys.contains(serialKey.trim())) {
                                                    myserialkeys.add(serialKey.trim());
                                                } else {
                                                    String error = "Duplicate Serial Number for " + orderlineRow.getString("name") + " has been found.";
                                                    Log.d("serials" , error);
                                                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                            }

                                            //Serial numbers already used in other orders
                                            List<String> duplicateSerials = new ArrayList<>();
                                            // The IN list is built from the text form of
                                            // myserialkeys. In "[A1, A2]", quotes are doubled and
                                            // spaces removed, so a key containing a space is
                                            // looked up without it. Brackets and commas then
                                            // become quote marks, giving 'A1','A2'. Because every
                                            // key collected so far is included, each line's query
                                            // also covers earlier lines. The joined table depends
                                            // on order type, and other types skip the check.
                                            Cursor cursor_error;
                                            if(cartobj.type.equalsIgnoreCase("t")){
                                                SaleItemsSerialDB saleItemsSerialDB = new SaleItemsSerialDB(mContext);
                                                cursor_error = saleItemsSerialDB.RawQuery("select serial_no from sale_items_serial sis left join tertiary_order so on sis.order_id = so.id where so.state != 'cancel' and so.order_type = 'sale' and serial_no in ("+myserialkeys.toString().replace("'", "''").replace(" ","").replace("[" , "'").replace("]" , "'").replace("," , "','") + ")");
                                            } else if(cartobj.type.equalsIgnoreCase("s")){
                                                SaleItemsSerialDB saleItemsSerialDB = new SaleItemsSerialDB(mContext);
                                                cursor_error = saleItemsSerialDB.RawQuery("select serial_no from sale_items_serial sis left join sale_order so on sis.order_id = so.id where so.state != 'cancel' and so.order_type = 'sale' and serial_no in ("+myserialkeys.toString().replace("'", "''").replace(" ","").replace("[" , "'").replace("]" , "'").replace("," , "','") + ")");
                                            } else if(cartobj.type.equalsIgnoreCase("p")){
                                                SaleItemsSerialDB saleItemsSerialDB = new SaleItemsSerialDB(mContext);
                                                cursor_error = saleItemsSerialDB.RawQuery("select serial_no from sale_items_serial sis left join primary_order so on sis.order_id = so.id where so.state != 'cancel' and so.order_type = 'sale' and serial_no in ("+myserialkeys.toString().replace("'", "''").replace(" ","").replace("[" , "'").replace("]" , "'").replace("," , "','") + ")");
                                            } else {
                                                cursor_error = null;
                                            }
                                            if (cursor_error != null) {
                                                if (cursor_error.moveToFirst()) {
                                                    do {
                                                        duplicateSerials.add(cursor_error.getString(0));
                                                    } while (cursor_error.moveToNext());
                                                }
                                            }
                                            if (cursor_error != null) {
                                                cursor_error.close();
                                            }

                                            // Blank serials returned by the query are left out of
                                            // the message, and the trailing ", " is cut off, so
                                            // "A1, A2, " becomes "A1, A2".
                                            if (duplicateSerials.size() > 0) {
                                                String duplicates = "";
                                                for (String duplicate : duplicateSerials) {
                                                    if (!duplicate.equalsIgnoreCase("")) {
                                                        duplicates += duplicate + ", ";
                                                    }
                                                }
                                                if (duplicates.length() > 0) {
                                                    String error = "Serial numbers " + duplicates.substring(0 , duplicates.length() - 2) + " already exists.";
                                                    Log.d("serials" , error);
                                                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                            }

                                            // This count compares against the signed quantity,
                                            // while the return check below uses the absolute
                                            // value. Example: quantity 3 with "[A1,A2]" gives 2
                                            // serials and fails.
                                            if (strings.length == orderlineRow.getInt("product_uom_qty")) {
                                                hasSerialNumberConfirmed = 1;
                                            } else {
                                                hasSerialNumberConfirmed = 0;
                                            }
                                        } catch (Exception e) {
                                            // Parse or query failures are printed and leave
                                            // hasSerialNumberConfirmed as the previous line left
                                            // it.
                                            e.printStackTrace();
                                            Log.d("Combo Cart Popup", "ConfirmOrder: Something wrong with serial numbers.");
                                        }
                                    } else {
                                        hasSerialNumberConfirmed = 0;
                                    }
                                } else {
                                    hasSerialNumberConfirmed = 1;
                                }
                                if (hasSerialNumberConfirmed == 0) {
                                    Toast.makeText(mContext, "Add all serial numbers for " + orderlineRow.getString("name") + " before confirming order.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                    }

                    // The same rules apply to return lines, with two differences. Earlier use is
                    // looked up among non-cancelled return orders in sale_order, whatever the cart
                    // type. The count uses the absolute quantity, so a -2 line needs two serials.
                    if (returnMandatorySerialNumber) {
                        int hasSerialNumberConfirmed = 1;
                        List<String> myserialkeys = new ArrayList<>();
                        for (OEDataRow orderlineRow : cartobj.cartItemList) {

                            if (orderlineRow.hasField("type") && orderlineRow.getString("type").equalsIgnoreCase("return")) {
                                boolean hasSerial = false;
                                String serialRegex = "";
                                try {
                                    ProductsDB productsDB = new ProductsDB(mContext);
                                    OEDataRow productOBJ = productsDB.select(orderlineRow.getInt("product_id"));

                                    if (productOBJ.hasField("attribute_json")) {
                                        JSONObject attributeJson = productOBJ.getJSON("attribute_json");
                                        if (attributeJson != null && attributeJson.has("Has Serial")) {
                                            hasSerial = attributeJson.getString("Has Serial").equalsIgnoreCase("true") ? true : false;

                                            if (attributeJson.has("Serial Regex")) {
                                                serialRegex = attributeJson.getString("Serial Regex");
                                                serialRegex = URLDecoder.decode(serialRegex).trim();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                                if (hasSerial) {
                                    if (orderlineRow.hasField("serialKeys")) {
                                        String serialKeyString = "";
                                        try {
                                            JSONObject serialKeys = new JSONObject(orderlineRow.getString("serialKeys"));
                                            serialKeyString = serialKeys.getString("serial");
                                            serialKeyString = serialKeyString.substring(1, serialKeyString.length() - 1);

                                            String[] strings = serialKeyString.split(",");
                                            for (String serialKey : strings) {
                                                if(!serialRegex.equalsIgnoreCase("") && !serialKey.trim().matches(serialRegex)){
                                                    String error = "Pattern does not match for " + orderlineRow.getString("name")+" with serial number "+serialKey;
                                                    Log.d("serials" , error);
                                                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                if (!myserialkeys.contains(serialKey.trim())) {
                                                    myserialkeys.add(serialKey.trim());
                                                } else {
                                                    String error = "Duplicate Serial Number for " + orderlineRow.getString("name") + " has been found.";
                                                    Log.d("serials" , error);
                                                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                            }

                                            //Serial numbers already used in other returns
                                            List<String> duplicateSerials = new ArrayList<>();
                                            SaleItemsSerialDB saleItemsSerialDB = new SaleItemsSerialDB(mContext);
                                            String query_serial = "select serial_no from sale_items_serial sis left join sale_order so on sis.order_id = so.id where so.state != 'cancel' and so.order_type = 'return' and serial_no in (";

                                            Cursor cursor_error = saleItemsSerialDB.RawQuery(query_serial + myserialkeys.toString().replace("'", "''").replace(" ","").replace("[" , "'").replace("]" , "'").replace("," , "','") + ")");
                                            if (cursor_error.moveToFirst()) {
                                                do {
                                                    duplicateSerials.add(cursor_error.getString(0));
                                                } while (cursor_error.moveToNext());
                                            }
                                            if (cursor_error != null) {
                                                cursor_error.close();
                                            }

                                            if (duplicateSerials.size() > 0) {
                                                String duplicates = "";
                                                for (String duplicate : duplicateSerials) {
                                                    if (!duplicate.equalsIgnoreCase("")) {
                                                        duplicates += duplicate + ", ";
                                                    }
                                                }
                                                if (duplicates.length() > 0) {
                                                    String error = "Serial numbers " + duplicates.substring(0 , duplicates.length() - 2) + " already exists.";
                                                    Log.d("serials" , error);
                                                    Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                            }

                                            if (strings.length == Math.abs(orderlineRow.getInt("product_uom_qty"))) {
                                                hasSerialNumberConfirmed = 1;
                                            } else {
                                                hasSerialNumberConfirmed = 0;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.d("Combo Cart Popup", "ConfirmOrder: Something wrong with serial numbers.");
                                        }
                                    } else {
                                        hasSerialNumberConfirmed = 0;
                                    }
                                } else {
                                    hasSerialNumberConfirmed = 1;
                                }
                                if (hasSerialNumberConfirmed == 0) {
                                    Toast.makeText(mContext, "Add all serial numbers for " + orderlineRow.getString("name") + " before confirming order.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                    }

                    Toast.makeText(main, "Confirming Delivery . . .", Toast.LENGTH_SHORT).show();

                    // Manual invoice check for new S orders that contain a sale line. A filled
                    // number must not already be used by a non-cancelled sale order; quotes are
                    // doubled in the query. If the number is free, it is saved as the next prefill
                    // and confirming continues. An empty number passes only for a retailer without
                    // gst_id whose payment_mode is cash.
                    if(cartobj.type.equalsIgnoreCase("s") && ModulesConfig.IsInstalled("feature_invoice_manually",mContext) && !cartobj.editmode){
                        if(cartobj.salePresentInCart){
                            if(!invoiceNumber.getText().toString().equalsIgnoreCase("")) {
                                try {
                                    OrdersDB ordersDB = new OrdersDB(mContext);
                                    List<OEDataRow> list = ordersDB.selectRaw("invoice_no ='" +invoiceNumber.getText().toString().replace("'", "''")+"' and order_type = 'sale' and state != 'cancel'");
                                    if(list.size() > 0){
                                        Toast.makeText(main , "Invoice Number already Exists." , Toast.LENGTH_SHORT).show();
                                    } else {
                                        new AppScope(mContext).main();
                                        SharedPreferences.Editor editor = MainActivity.pref.edit();
                                        editor.putString("lastInvoiceNumber", invoiceNumber.getText().toString());
                                        editor.commit();
                                        confirmOrderLogic();
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            } else {
                                if (cartobj.retailerObject.hasField("gst_id")) {
                                    Toast.makeText(main , "Invoice number cannot be empty." , Toast.LENGTH_SHORT).show();
                                } else if(cartobj.retailerObject.getString("payment_mode").equalsIgnoreCase("cash")){
                                    confirmOrderLogic();
                                } else {
                                    Toast.makeText(main, "Invoice number cannot be empty.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            confirmOrderLogic();
                        }
                    } else {
                        confirmOrderLogic();
                    }
                }
            });

            // Close button; the dismiss listener below does the cleanup.
            Button dismiss_cartpopup = (Button) mView.findViewById(R.id.dismiss_cartpopup);
            dismiss_cartpopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cartPopupWindow.dismiss();
                }
            });

            // Runs on every dismissal path. It clears QPS and VPS results on the shared cart,
            // allows the next show and runs the one-shot action once.
            cartPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    cartobj.clearQPSandVPS();
                    popupShown = false;
                    if(onDismissAction != null) {
                        try {
                            onDismissAction.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        onDismissAction = null;
                    }
                }
            });
            // Posting to the drawer layout defers showAtLocation until that view's message queue
            // runs, when the anchor can supply the window token the popup needs.
            main.mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    cartPopupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER, 0, 0);
                }
            });

        }else{
            // popupShown was set at the top of show, so it is cleared here since no window was
            // opened.
            popupShown = false;
            Toast.makeText(mContext,"Add at least 1 item" ,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists the manually selectable schemes, one row each, and dims the screen behind with
     * foreground alpha 220; the alpha is restored to 0 on close or dismiss. VPS rows replace the
     * applied VPS scheme, and other rows are applied through ComputeQPS.
     */
    private void showManualSchemePopup(Context mContext, List<OEDataRow> qualifiedSchemes, TextView schemeAvailableTV, RelativeLayout manualSchemeLayout) throws Exception {
        LayoutInflater layoutInflater
                =(LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.manual_scheme_picker_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        final LinearLayout itemsView = popupView.findViewById(R.id.itemsView);
        itemsView.removeAllViews();
        ImageView closeView = popupView.findViewById(R.id.closePopUp);
        closeView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        for(OEDataRow row:qualifiedSchemes){
            LayoutInflater li=(LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout convertView = (RelativeLayout) li.inflate(R.layout.manual_scheme_item, null);
            TextView schemeName = convertView.findViewById(R.id.schemeName),
                     schemeDesc = convertView.findViewById(R.id.schemeDesc), schemeApply = convertView.findViewById(R.id.schemeApply);
            schemeName.setText(row.getString("name"));
            // Applying a VPS scheme first removes the one in force. It then loads the scheme, sets
            // vps_amount from its first mapping row's value (and measure_type when present),
            // records the id and recomputes the reward on the untaxed amount. If the mapping has
            // no row or no value, vpsScheme stays null and the next step throws. The catch prints
            // the error with the old scheme already removed and the picker still open.
            if(row.getString("scheme_type").equalsIgnoreCase("vps")){
                schemeApply.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            OEDataRow vpsScheme = null;
                            if (cartobj.scheme_id > 0) {
                                removeVPSSchemes(cartobj.scheme_id);
                            }
                            List<OEDataRow> slavedata = new SchemeProductMappingDB(mContext).selectRaw("scheme_id = " + row.getInt("id"));
                            if (slavedata.size() > 0) {
                                if (slavedata.get(0).hasField("value")) {
                                    vpsScheme = new SaleSchemeDB(mContext).select(row.getInt("id"));
                                    if(slavedata.get(0).hasField("measure_type")){
                                        vpsScheme.put("measure_type", slavedata.get(0).getString("measure_type"));
                                    }
                                    vpsScheme.put("vps_amount", slavedata.get(0).getDouble("value"));
                                }
                            }
                            cartobj.scheme_id = vpsScheme.getInt("id");
                            cartobj.updateVPSSchemeReward(vpsScheme, cartobj.UntaxedAmount);
                            cartobj.manualVpsApplied = true;
                            cartproductsadapter.setData(cartobj.cartItemList, false);
                            cartobj.CalculateAllTaxes(false);
                            if (cartobj.layoutAppliedSaleScheme != null)
                                cartobj.layoutAppliedSaleScheme.setVisibility(View.VISIBLE);
                            // The remove button is wired only after a manual VPS application. It
                            // undoes the scheme, recomputes the manual scheme lists and hides the
                            // applied-scheme panel.
                            if (cartobj.manualVpsApplied) {
                                removeScheme.setVisibility(View.VISIBLE);
                                removeScheme.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            removeVPSSchemes(cartobj.scheme_id);
                                            cartobj.ComputeManualSchemes(cartobj.availableSchemes);

                                            updateManualSchemeUI(manualSchemeLayout, schemeAvailableTV);
                                            cartproductsadapter.setData(cartobj.cartItemList, false);
                                            cartobj.CalculateAllTaxes(false);
                                            if (cartobj.layoutAppliedSaleScheme != null)
                                                cartobj.layoutAppliedSaleScheme.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            // Applying changes which schemes still qualify, so the lists and the
                            // counter are recomputed before the picker closes.
                            cartobj.ComputeManualSchemes(cartobj.availableSchemes);
                            updateManualSchemeUI(manualSchemeLayout, schemeAvailableTV);
                            popupWindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Non-VPS rows are rule rows. The criteria reference id is chosen by criteria_type
                // (product, template, brand or category, else 0), and the parent scheme comes from
                // scheme_id; both produce the description text. VPS rows keep the layout's default
                // description.
                int criteria_ref_id = 0;
                if (row.getString("criteria_type").equalsIgnoreCase("product")) {
                    criteria_ref_id = row.getInt("criteria_product_id");
                } else if (row.getString("criteria_type").equalsIgnoreCase("template")) {
                    criteria_ref_id = row.getInt("criteria_template_id");
                } else if (row.getString("criteria_type").equalsIgnoreCase("brand")) {
                    criteria_ref_id = row.getInt("criteria_brand_id");
                } else if (row.getString("criteria_type").equalsIgnoreCase("category")) {
                    criteria_ref_id = row.getInt("criteria_category_id");
                }
                SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                OEDataRow schemeRow = schemeDB.select(row.getInt("scheme_id"));
                String desc = SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, row.getString("criteria_type"), criteria_ref_id, "popup");
                schemeDesc.setText(desc);
                // Applies this one rule through ComputeQPS with the manual flag and keeps the
                // list's current collapse state. The counter is then updated from
                // qualifiedManualSchemesData alone.
                schemeApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<OEDataRow> qps = new ArrayList<>();
                        qps.add(row);
                        try {
                            cartobj.ComputeQPS(qps, true);
                            cartproductsadapter.setData(cartobj.cartItemList, cartproductsadapter.showLess);
                            if (cartobj.qualifiedManualSchemesData.size() == 0)
                                manualSchemeLayout.setVisibility(View.GONE);
                            else {
                                manualSchemeLayout.setVisibility(View.VISIBLE);
                                schemeAvailableTV.setText(cartobj.qualifiedManualSchemesData.size() + " more Scheme(s) Available.");
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        popupWindow.dismiss();
                    }
                });
            }
            itemsView.addView(convertView);
        }
        popupWindow.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post( new Runnable() {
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
     * Collects the promo and return_promo lines created by the given scheme and removes them after
     * the loop, because removing while iterating would throw ConcurrentModificationException.
     * Every other non-promo line has its discount reset to 0 on the way, including user and cash
     * discount shares. Promo lines of other schemes stay. All VPS state is then cleared.
     */
    private void removeVPSSchemes(int scheme_id) {
        List<OEDataRow> tmpRows = new ArrayList<>();
        for (OEDataRow line : cartobj.cartItemList) {
            if(line.hasField("type") && (line.getString("type").equalsIgnoreCase("promo") || line.getString("type").equalsIgnoreCase("return_promo"))){
                if(line.hasField("scheme_id") && line.getInt("scheme_id") == scheme_id){
                    tmpRows.add(line);
                }
            } else {
                line.put("discount", 0);
            }
        }
        if(tmpRows.size() > 0)
            cartobj.cartItemList.removeAll(tmpRows);
        cartobj.scheme_id = 0;
        cartobj.vpsApplied = false;
        cartobj.manualVpsApplied = false;
        cartobj.vps_discount = 0.0;
    }

    /**
     * Shows the counter when either qualified list has entries; for example, 2 QPS and 1 VPS give
     * "3 more Scheme(s) Available.". A tap opens the picker with QPS rows first. Both lists are
     * read once the check passes, so neither may be null at that point.
     */
    private void updateManualSchemeUI(RelativeLayout manualSchemeLayout, TextView schemeAvailableTV) {
        if ((cartobj.qualifiedManualSchemesData != null && cartobj.qualifiedManualSchemesData.size() > 0) || (cartobj.qualifiedVPSManualSchemesData != null && cartobj.qualifiedVPSManualSchemesData.size() > 0)) {
            manualSchemeLayout.setVisibility(View.VISIBLE);
            int size = cartobj.qualifiedManualSchemesData.size();
            int vpsSize = cartobj.qualifiedVPSManualSchemesData.size();
            schemeAvailableTV.setText(size + vpsSize + " more Scheme(s) Available.");
            manualSchemeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        List<OEDataRow> qualifiedSchemes = new ArrayList<>();
                        qualifiedSchemes.addAll(cartobj.qualifiedManualSchemesData);
                        qualifiedSchemes.addAll(cartobj.qualifiedVPSManualSchemesData);
                        showManualSchemePopup(mContext, qualifiedSchemes, schemeAvailableTV, manualSchemeLayout);

                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } else {
            manualSchemeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Address picker. type is "invoice" or "delivery" and filters the contact rows, and contact_id
     * is their parent. Mode "dist" selects distributor contacts and writes the choice to
     * inv_supplier_id. The popup opens at once, and its rows are added when the async task
     * finishes.
     */
    private void showAddressPickerPopup(String type, int contact_id, String mode) {
        LayoutInflater layoutInflater
                =(LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.address_picker_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        final LinearLayout itemsView = popupView.findViewById(R.id.itemsView);
        itemsView.removeAllViews();
        ImageView closeView = popupView.findViewById(R.id.closePopUp);

        Button pickRetailerLocation = popupView.findViewById(R.id.pickRetailerLocation);
        // The retailer-location button appears only for a P order's delivery picker in "dist"
        // mode. It swaps the list for the retailers in the cart's territory and writes the chosen
        // retailer id as partner_shipping_id.
        if(type.equalsIgnoreCase("delivery") && mode.equalsIgnoreCase("dist") && cartobj.type.equalsIgnoreCase("p")) {
            pickRetailerLocation.setVisibility(View.VISIBLE);
        } else {
            pickRetailerLocation.setVisibility(View.GONE);
        }
        pickRetailerLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemsView.removeAllViews();
                try {
                    // Retailers are looked up by the cart's territory. An empty result shows an
                    // alert and leaves the list cleared.
                    List<OEDataRow> locations = new RetailerDB(mContext).selectRaw("territory_id = " + cartobj.territory_id);
                    if (locations.size() > 0) {
                        pickRetailerLocation.setVisibility(View.GONE);
                        for (OEDataRow contact : locations) {
                            LayoutInflater li=(LayoutInflater)mContext
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            RelativeLayout convertView = (RelativeLayout) li.inflate(R.layout.address_line_item, null);
                            TextView nameTV = convertView.findViewById(R.id.contactName), addressTV = convertView.findViewById(R.id.contactAddress);
                            if(contact.hasField("name")) {
                                nameTV.setText(contact.getString("name"));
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
                            addressTV.setText(address);
                            convertView.setTag(contact.getInt("id"));
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The id is checked before use here; a row without one toasts
                                    // and keeps the popup open.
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
                            itemsView.addView(convertView);
                        }
                    } else {
                        BaseFragment.ShowAlertDialog(mContext, "No Retailers found in this territory!", "No retailers are mapped to this territory to deliver.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        closeView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        try {
            // S orders use distributor or retailer contacts depending on mode, and P orders use
            // distributor contacts. For other types, contacts keeps the rows of the previous
            // picker.
            if(cartobj.type.equalsIgnoreCase("s")) {
                if (mode.equalsIgnoreCase("dist")) {
                    contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
                } else {
                    contacts = new ContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
                }
            } else if(cartobj.type.equalsIgnoreCase("p")){
                contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
            }
            // The background step syncs contacts from the server only when nothing matched
            // locally. In that case the foreground step queries again, then builds one row per
            // contact.
            BaseFragment.PerformAsyncTask(mContext, "Syncing Contacts . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {

                    if(contacts.size() == 0){
                        if(!mode.equalsIgnoreCase("dist")) {
                            ContactService.performSyncData(mContext, null);
                        } else {
                            DistributorContactService.performSyncData(mContext);
                        }
                    }

                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {

                    if(contacts.size() == 0){
                        if(cartobj.type.equalsIgnoreCase("s")) {
                            if (mode.equalsIgnoreCase("dist")) {
                                contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
                            } else {
                                contacts = new ContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
                            }
                        } else if(cartobj.type.equalsIgnoreCase("p")){
                            contacts = new DistributorContactDB(mContext).selectRaw("type = '" + type + "' and parent_id = " + contact_id);
                        }
                    }
                    // Each row shows the name and an address built from street, street2, city and
                    // zip; the parts present are joined by line breaks, so street and city give
                    // "street\ncity".
                    for (OEDataRow contact : contacts) {
                        LayoutInflater li=(LayoutInflater)mContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        RelativeLayout convertView = (RelativeLayout) li.inflate(R.layout.address_line_item, null);
                        TextView nameTV = convertView.findViewById(R.id.contactName), addressTV = convertView.findViewById(R.id.contactAddress);
                        if(contact.hasField("name")) {
                            nameTV.setText(contact.getString("name"));
                        }
                        String address = "";
                        if(contact.hasField("street")) {
                            address = address + contact.getString("street");
                        }
                        if(contact.hasField("street2")) {
                            address = address + "\n" + contact.getString("street2");
                        }
                        if(contact.hasField("city")) {
                            address = address + "\n" + contact.getString("city");
                        }
                        if(contact.hasField("zip")) {
                            address = address + "\n" + contact.getString("zip");
                        }
                        addressTV.setText(address);
                        convertView.setTag(contact.getInt("id"));
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // In "dist" mode, the choice goes to inv_supplier_id and the
                                // distributor label whatever type was passed. Otherwise type picks
                                // the invoice or the shipping id.
                                if(mode.equalsIgnoreCase("dist")) {
                                    cartobj.inv_supplier_id = contact.getInt("id");
                                    distributor_billing_address.setText(contact.getString("name"));
                                } else {
                                    if (contact.hasField("id")) {
                                        if(type.equalsIgnoreCase("invoice")) {
                                            cartobj.partner_invoice_id = contact.getInt("id");
                                            retailer_billing_address.setText(contact.getString("name"));
                                        } else if(type.equalsIgnoreCase("delivery")){
                                            cartobj.partner_shipping_id = contact.getInt("id");
                                            retailer_delivery_address.setText(contact.getString("name"));
                                        }
                                    } else {
                                        Toast.makeText(mContext, "Something went wrong.. Contact Support Team..", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                                popupWindow.dismiss();
                            }
                        });
                        itemsView.addView(convertView);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shown dimmed like the scheme picker, and every way out resets the foreground alpha to 0.
        popupWindow.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post( new Runnable() {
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
     * Date picker capped at today. The result reads "day Mon year", taking the English
     * three-letter month from the 0-based month index; for example, index 2 gives "Mar".
     */
    private static void showDayPickerOnlyPreviousDays(Context mContext, TextView scheduledate) {
        Calendar c = Calendar.getInstance();

        int startYear = c.get(Calendar.YEAR);
        int startMonth = c.get(Calendar.MONTH);
        int startDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener myDateListener = new
                DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        scheduledate.setText(i2 + " " + (new DateFormatSymbols(Locale.ENGLISH).getMonths()[i1]).substring(0,3) + " " + i);
                    }
                };
        DatePickerDialog myDateDialog = new DatePickerDialog(mContext,
                myDateListener, startYear, startMonth, startDay);
        DatePicker datePicker = myDateDialog.getDatePicker();
        datePicker.setMaxDate(c.getTimeInMillis());
        myDateDialog.show();
    }

    /**
     * Date picker with days before today blocked. The text is year-month-day without zero padding,
     * with the 0-based month raised by one; for example, month index 2 and day 5 end in "-3-5".
     */
    private static void showDayPicker(Context mContext, TextView scheduledate) {
        Calendar c = Calendar.getInstance();

        int startYear = c.get(Calendar.YEAR);
        int startMonth = c.get(Calendar.MONTH);
        int startDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener myDateListener = new
                DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        scheduledate.setText(i + "-" + (i1+1) + "-" + i2);
                    }
                };
        DatePickerDialog myDateDialog = new DatePickerDialog(mContext,
                myDateListener, startYear, startMonth, startDay);
        DatePicker datePicker = myDateDialog.getDatePicker();
        datePicker.setMinDate(c.getTimeInMillis());
        myDateDialog.show();
    }

	/**
	 * Writes one stock record per stock line with a positive sale_val or stock_val. closing_qty is
	 * stock_val when positive, else stock_qty, and quantity adds sale_val to it. inward_qty is
	 * sale_val when positive, else 0. Example: stock_val 0, stock_qty 7 and sale_val 3 give
	 * quantity 10, closing 7 and inward 3. A failure on one line is printed and the loop
	 * continues.
	 */
	public void updateStock() throws Exception {
		for(OEDataRow stockItemListObj : cartobj.stockItemList ){
			try {
				if (stockItemListObj.getInt("sale_val") >0 ||  stockItemListObj.getInt("stock_val") >0 ) {
					OEValues values = new OEValues();
					values.put("retailer_id", cartobj.retailerObject.getInt("id"));
					values.put("product_id", stockItemListObj.getInt("id"));
					if(stockItemListObj.getInt("stock_val")>0) {
						values.put("quantity", stockItemListObj.getInt("stock_val") + stockItemListObj.getInt("sale_val"));
						values.put("closing_qty", stockItemListObj.getInt("stock_val"));
					} else {
						values.put("quantity",stockItemListObj.getInt("stock_qty") + stockItemListObj.getInt("sale_val"));
						values.put("closing_qty", stockItemListObj.getInt("stock_qty"));
					}
					if (stockItemListObj.getInt("sale_val") > 0) {
						values.put("inward_qty", stockItemListObj.getInt("sale_val"));
					}else{
						values.put("inward_qty", 0);
					}
					values.put("stock_date", OEDate.getDate());
					values.put("uom_id", Integer.parseInt(stockItemListObj.getM2ORecord("uom_id").getValue()));
					int mID =0;
					// The record is tied to the beat order behind the retailer's stock activity
					// for this plan and schedule; without one, activity_id is 0.
					OEDataRow  activityObj = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext,
							cartobj.retailerObject.getInt("id").intValue(), cartobj.beatplanid, cartobj.beatscheduleid, false, false));
					if(activityObj !=null && activityObj.hasField("id")){
						mID = activityObj.getInt("id");
					}
					values.put("activity_id", mID);
					new RetailerProductStockDB(mContext).create(values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Delivery orders, unless background sync may run during ordering, first wait for a running
	 * background sync for up to about 12 seconds. The foreground callable checks only the counter.
	 * So if the sync ends during the 60th sleep, it still reports failure.
	 */
	private void confirmOrderLogic() {
		if(cartobj.comments.equalsIgnoreCase("delivery") && !ModulesConfig.IsInstalled("feature_allow_background_sync_while_ordering",mContext)){
			BaseFragment.PerformAsyncTask(mContext, "Delivering . . .", new Callable<String>() {
				@Override
				public String call() throws Exception {
					// Wait up to 60 * 200 ms for a running background sync to finish
					backgroundWaitLoop = 0;
					do {
						if (SalesOfficerTrackService.background_sync_inprogress) {
							Thread.sleep(200);
							backgroundWaitLoop++;
						}
					} while (backgroundWaitLoop < 60 && SalesOfficerTrackService.background_sync_inprogress);
					return null;
				}
			}, new Callable<String>() {
				@Override
				public String call() throws Exception {
					if (backgroundWaitLoop >= 60) {
						BaseFragment.ShowAlertDialog(mContext, "Failed!!", "Background sync in progress, please try later.");
					} else {
						StartConfirmOrder();
					}
					return null;
				}
			});
		}else {
			StartConfirmOrder();
		}
	}

	/**
	 * deliveryObj carries the values deliverPOOrder needs and is built before the checks, but it
	 * is used only in the new PO delivery branch.
	 */
	private void StartConfirmOrder(){
		final OEDataRow deliveryObj;
		deliveryObj = new OEDataRow();
		deliveryObj.put("order_mid", cartobj.order_mid);
		deliveryObj.put("schedule_id", cartobj.beatscheduleid);
		deliveryObj.put("beat_plan_id", cartobj.beatplanid);
		deliveryObj.put("territory_id", cartobj.territory_id);
		deliveryObj.put("distributor_id", cartobj.distributor_id);
		deliveryObj.put("TotalItemCount", cartobj.TotalItemCount);
		deliveryObj.put("payment_mode", cartobj.retailerObject.getString("payment_mode"));
		deliveryObj.put("partner_invoice_id", cartobj.partner_invoice_id);
		deliveryObj.put("partner_shipping_id", cartobj.partner_shipping_id);
		deliveryObj.put("inv_supplier_id", cartobj.inv_supplier_id);
		deliveryObj.put("local_file_path", cartobj.local_file_path);
		deliveryObj.put("deliveryConfirmationType",cartobj.deliveryConfirmationType);
		deliveryObj.put("orderDeliveryVerifiedViaOTP",cartobj.orderDeliveryVerifiedViaOTP);
		deliveryObj.put("podRequired",cartobj.podRequired);
		deliveryObj.put("otpContact",cartobj.otpContact);
		deliveryObj.put("special_instructions",cartobj.special_instructions);

		// Stops on any error code already held in cartobj.comments, reporting it through hasErrors
		// before anything is placed.
		if(hasErrors(cartobj.comments)){
			return;
		}
		// A second call made while this one is still in its synchronous part returns here.
		if (OrderConfirmingInProgress) {
			return;
		} else {
			OrderConfirmingInProgress = true;
		}
		try {
			cartobj.customer_name = customerName.getText().toString();
			cartobj.customer_mobile = customerMobileNumber.getText().toString();
			// The delivered state is decided again at confirm. Auto delivery for S and primary
			// auto delivery for P force true, T forces false, and everything else follows the
			// checkbox.
			if (cartobj.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_auto_delivery", mContext)) {
				cartobj.MarkDelivered = true;
			} else if (cartobj.type.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_primary_auto_delivery", mContext)) {
				cartobj.MarkDelivered = true;
			} else if (cartobj.type.equalsIgnoreCase("T")) {
				cartobj.MarkDelivered = false;
			} else {
				cartobj.MarkDelivered = chk_delivery.isChecked();
			}
			// Strict bill upload rejects only a null path, and this check uses the secondary flag
			// for every order type.
			if(ModulesConfig.IsInstalled("feature_strict_upload_bill",mContext) && cartobj.local_file_path==null){
			Toast.makeText(mContext, "Kindly Upload Bill Before Delivering Order", Toast.LENGTH_SHORT).show();
			} else if (cartobj.cartItemList.size() > 0) {
				// An expected delivery date is converted from OEDate.androidDayFormat to
				// OEDate.serverFilterDayFormat. If that parse fails, the text is parsed with the
				// server format instead. Text already in that shape is kept unchanged. Otherwise
				// the ParseException reaches the outer catch, which logs, toasts and dismisses the
				// popup.
				if(!cartobj.comments.equalsIgnoreCase("delivery") &&
						ModulesConfig.IsInstalled("feature_delivery_date", mContext) &&
						!deliveryDate.getText().toString().equalsIgnoreCase("")) {
					String displayDeliveryDate = deliveryDate.getText().toString();
					try {
						Date dateObj = new SimpleDateFormat(OEDate.androidDayFormat).parse(displayDeliveryDate);
						displayDeliveryDate = new SimpleDateFormat(OEDate.serverFilterDayFormat).format(dateObj);
					} catch (Exception e) {
						new SimpleDateFormat(OEDate.serverFilterDayFormat).parse(displayDeliveryDate);
					}
					cartobj.delivery_date = displayDeliveryDate;
				}
				if ((cartobj.type.equalsIgnoreCase("S")) && (cartobj.comments.equalsIgnoreCase("delivery") ||
						ModulesConfig.IsInstalled("feature_auto_delivery", mContext)) && ModulesConfig.IsInstalled("feature_pick_delivered_date", mContext)) {
					// The delivered date is parsed from its display text in English and
					// reformatted with OEDate.androidFormat. Text that does not parse throws to
					// the outer catch.
					String displayDeliveryDate = deliveredDate.getText().toString();
					Date dateObj = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).parse(displayDeliveryDate);
					String check = new SimpleDateFormat(OEDate.androidFormat).format(dateObj);
					cartobj.delivered_date = check;
				}
				// The bundle carries the typed PO, invoice, GRN and GRV numbers into the confirm
				// step, and is created if the cart had none.
				if (cartobj.bundle == null) {
					cartobj.bundle = new Bundle();
				}
				cartobj.bundle.putString("poNumber", productionOrderNumber.getText().toString());
				cartobj.bundle.putString("invoiceNumber", invoiceNumber.getText().toString());
				cartobj.bundle.putString("grnNumber", grnNumber.getText().toString());
				cartobj.bundle.putString("grvNumber", grvNumber.getText().toString());

				if (special_instruction) {
					cartobj.special_instructions = cart_special_instructions.getText().toString();
				}
				// Placing goes ahead only when date changes are allowed or the device time checks
				// out. The background callable only sleeps 100 ms, and all order work runs in the
				// foreground callable.
				if (ModulesConfig.IsInstalled("feature_allow_date_change", mContext) || ServerStatusCheck.checkDateTimeIsCorrect(mContext)) {
						BaseFragment.PerformAsyncTask(mContext, "Placing Order", new Callable<String>() {
							@Override
							public String call() throws Exception {
								Thread.sleep(100);
								return null;
							}
						}, new Callable<String>() {
							@Override
							public String call() throws Exception {
								// A non-empty stock message is returned as the callable's result,
								// and the order is not placed.
								if (cartobj.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_check_tp_stock_before_order", mContext)) {
									String status = performStockCheck(mContext, cartobj.cartItemList);
									if (!status.equalsIgnoreCase("")) {
										return status;
									}
								}
								// Same-day duplicate guard for S orders: non-cancelled orders for
								// this partner dated today (local day) trigger a Yes/No dialog.
								// Yes places the order anyway, and No leaves the popup open.
								if (cartobj.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_prevent_duplicate_order_check", mContext)) {
									List<OEDataRow> todaySameOrders = new OrdersDB(mContext).selectRaw(" partner_id=" + cartobj.partner_id +
											" and state!='cancel' and strftime('%Y-%m-%d',date_order) = '" + OEDate.getLocalDay() + "'");
									if(todaySameOrders.size()>0){
											BaseFragment.ShowAlertDialog(mContext, LabelConfigModel.SecondaryNewOrder+" Already Taken", "Already " + todaySameOrders.size() + " " +
													LabelConfigModel.SecondaryNewOrder+" have been placed for this retailer today. Are you sure you want to place another order?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
												@Override
												public void onClick(SweetAlertDialog sweetAlertDialog) {
													try {
														sweetAlertDialog.dismiss();
														// The Yes handler runs after the callable has
														// returned, so its exceptions are wrapped unchecked
														// and leave the dialog's click handler.
														if (cartobj.type.equalsIgnoreCase("S") && cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_new_po_delivery", mContext)) {
															cartobj.deliverPOOrder(mContext, deliveryObj);
														} else {
															cartobj.ConfirmOrder();
														}
														postOrderPlacedCall();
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
										} else {
											if (cartobj.type.equalsIgnoreCase("S") && cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_new_po_delivery", mContext)) {
												cartobj.deliverPOOrder(mContext, deliveryObj);
											} else {
												cartobj.ConfirmOrder();
											}
											postOrderPlacedCall();
										}
									}else {
									// New PO deliveries go through deliverPOOrder with
									// deliveryObj, and everything else goes through ConfirmOrder.
									// postOrderPlacedCall follows either way and checks the status
									// the call left.
									if (cartobj.type.equalsIgnoreCase("S") && cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_new_po_delivery", mContext)) {
										cartobj.deliverPOOrder(mContext, deliveryObj);
									} else {
										cartobj.ConfirmOrder();
									}
									postOrderPlacedCall();
								}
								return null;
							}
						});
				}
			} else {
				Toast.makeText(mContext, "Add at least 1 item", Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			// Logs the message with the method name and position from the top stack frame, then
			// toasts and closes the popup.
			aLog.performLogging("CREATE ORDER ERROR", "User : " + OEUser.current(mContext).getAndroidName() + " Error : " +
					e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " +
					e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
			Toast.makeText(mContext, "Failed to confirm Order : " + e.getMessage(), Toast.LENGTH_SHORT).show();
			if (cartPopupWindow != null) {
				cartPopupWindow.dismiss();
			}
		}
		// Cleared right after the placing task is scheduled, not when that task finishes.
		OrderConfirmingInProgress = false;
	}

	/**
	 * Runs after ConfirmOrder or deliverPOOrder; an error code left in cartobj.comments stops it
	 * through hasErrors. Otherwise it writes stock records as the features require, and for
	 * non-delivery orders it shows a confirmation and leaves the screen. It then resets the
	 * discount, tells the product selector an order was confirmed, broadcasts the update and
	 * dismisses the popup. Returns the comments on error, null otherwise.
	 */
	private String postOrderPlacedCall(){
		try {
			if (hasErrors(cartobj.comments)) {
				return cartobj.comments;
			}
			if (ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)) {
				updateStock();
			}
			// Retailer stock follows delivered S orders and all T orders; updateRetailerStock
			// negates T quantities.
			if (ModulesConfig.IsInstalled("feature_update_retailer_stock", mContext)) {
				if (cartobj.MarkDelivered && cartobj.type.equalsIgnoreCase("S")) {
					updateRetailerStock();
				} else if (cartobj.type.equalsIgnoreCase("T")) {
					updateRetailerStock();
				}
			}
			if (!cartobj.comments.equalsIgnoreCase("delivery")) {
				String orderType = "";
				if (cartobj.type.equalsIgnoreCase("S")) {
					orderType = LabelConfigModel.SecondaryNewOrder;
				} else if (cartobj.type.equalsIgnoreCase("P")) {
					orderType = LabelConfigModel.PrimaryPlaceOrder;
				} else if (cartobj.type.equalsIgnoreCase("T")) {
					orderType = LabelConfigModel.TertiaryNewOrder;
				} else {
					orderType = "Order";
				}
				Toast.makeText(mContext, orderType + " Confirmed", Toast.LENGTH_SHORT).show();
				MainActivity mainObj = new AppScope(mContext).main();
				mainObj.setOnBackPressed(null, null);
				mainObj.onBackPressed();
			}
			cartobj.additionalDiscount = 0;
			SecondaryComboProductSelector.orderConfirmed = true;
			// setPackage restricts the broadcast to receivers inside this app.
			Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
			intent.putExtra("status", "order_updated");
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
			cartPopupWindow.dismiss();
		}catch (Exception e){
			e.printStackTrace();
		}
        return null;
	}

    /**
     * Maps the status in cartobj.comments to a dialog and returns true when the order must stop.
     * The early codes must match the whole string ignoring case, while later ones match by
     * substring in this order, so "tax" wins over any later phrase containing it. The failed,
     * vansale, einvoice_failed, territoryID and tax branches back out only when the dialog button
     * is tapped.
     */
    private boolean hasErrors(String cartComments) {
        if (cartobj.comments.equalsIgnoreCase("failed")) {
            BaseFragment.ShowAlertDialog(mContext, "Config Error", "Kindly perform master sync and try again or Contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    AppScope scope = new AppScope(mContext);
                    MainActivity main = scope.main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    sweetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("OutletCashLimit")) {
            List<OEDataRow> aData = new ArrayList<>();
            try {
                aData = new ApplicationDB(mContext).select();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The limit is shown as 0 when the first application row is missing or has no positive
            // outlet_cash_limit.
            double outletCashLimit = aData.size() > 0 && aData.get(0).hasField("outlet_cash_limit") && aData.get(0).getDouble("outlet_cash_limit") > 0 ? aData.get(0).getDouble("outlet_cash_limit") : 0;
            String msgTxt = "Cannot collect payment more than " + outletCashLimit + " in Cash " + LabelConfigModel.Retailer;
            BaseFragment.ShowAlertDialog(mContext, "Outlet Cash Limit", msgTxt, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("PendingManualScheme")) {
            // Blocks only while at least one manual scheme qualifies; with none, the method falls
            // through and returns false. Closing the dialog clears comments, so the next attempt
            // is not stopped by this code.
            int aSchemeCount = cartobj.qualifiedManualSchemesData.size() + cartobj.qualifiedVPSManualSchemesData.size();
            if (aSchemeCount > 0) {
                String msgTxt = "You have " + aSchemeCount + " scheme(s) eligible for this order. Kindly apply them before you can proceed with placing this order.";
                BaseFragment.ShowAlertDialog(mContext, "Schemes not applied!", msgTxt, new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        cartobj.comments = "";
                    }
                });
                return true;
            }
        } else if (cartobj.comments.equalsIgnoreCase("OutletCreditLimit")) {
            // The title uses the supplier label for P orders and the retailer label otherwise.
            String aTitle = LabelConfigModel.Retailer + " Credit Limit";
            if (cartobj.type.equalsIgnoreCase("P")) {
                aTitle = LabelConfigModel.SupplierLabel + " Credit Limit";
            }
            BaseFragment.ShowAlertDialog(mContext, aTitle, "Cannot Place Order more than Credit Limit", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("CheckAutoReconcileCredit")) {
            BaseFragment.ShowAlertDialog(mContext, "Auto Reconcile Error", "Cannot Place Return Order more than Normal Sale Order", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("vansale")) {
            BaseFragment.ShowAlertDialog(mContext, "Van sale record missing.", "Kindly start Vansale or Perform master sync and try again or Contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    AppScope scope = new AppScope(mContext);
                    MainActivity main = scope.main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    sweetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("einvoice_failed")) {
            BaseFragment.ShowAlertDialog(mContext, "Einvoice Error", "Kindly check outlet details like GSTIN,Pincode,etc or Contact support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    AppScope scope = new AppScope(mContext);
                    MainActivity main = scope.main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    sweetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.equalsIgnoreCase("territoryID")) {
            BaseFragment.ShowAlertDialog(mContext, "Territory Sync Error", "Kindly perform master sync and try again or Contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    AppScope scope = new AppScope(mContext);
                    MainActivity main = scope.main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    sweetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.contains("tax")) {
            // Shows the text after the first '+'; for example, "tax+No component" shows "No
            // component". A comment containing "tax" but no '+' throws
            // ArrayIndexOutOfBoundsException.
            BaseFragment.ShowAlertDialog(mContext, "Tax Missing", cartobj.comments.split("\\+")[1] + "\nKindly Discard Order and try again, or contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    AppScope scope = new AppScope(mContext);
                    MainActivity main = scope.main();
                    main.setOnBackPressed(null, null);
                    main.onBackPressed();
                    sweetAlertDialog.dismissWithAnimation();
                    cartPopupWindow.dismiss();
                }
            });
            return true;
        } else if (cartobj.comments.contains("order_error")) {
            // From here on, the popup is dismissed and the screen backed out before the dialog
            // appears, so these errors end the cart session.
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Order Error", "Kindly Discard Order and try again, or contact Admin/support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Order Edit")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Can not edit order.", "This order can not be modified, Kindly contact support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Order type mismatch")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            // The dialog names the order by its configured label, falling back to "Order".
            String aType = "Order";
            if (cartobj.type.equalsIgnoreCase("S")) {
                aType = LabelConfigModel.SecondaryNewOrder;
            } else if (cartobj.type.equalsIgnoreCase("P")) {
                aType = LabelConfigModel.PrimaryPlaceOrder;
            } else if (cartobj.type.equalsIgnoreCase("T")) {
                aType = LabelConfigModel.TertiaryNewOrder;
            }
            BaseFragment.ShowAlertDialog(mContext, "Can not edit " + aType + ".", aType + " type mismatch. Kindly remove the different type items or place a new " + aType + ".", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Compute Price")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Something went wrong.", "Error during computing price. Kindly exit and place the " + LabelConfigModel.SecondaryPlaceOrder + " again.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Unscheduled Order")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "No Beat Schedule found.", "Error during fetching schedule or No schedule available. Kindly create schedule and try again.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Territory ID")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "No Territory found.", "Error during fetching territory or No Territory available. Kindly cehck territory and try again.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Delivery Initialisation")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Delivery Initialisation Error.", "Error during intitalising for Delivery. Kindly check with support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Delivery Computation")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Delivery Computation Error.", "Error during computing for Delivery. Kindly check with support team.", new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                }
            });
            return true;
        } else if (cartobj.comments.contains("Delivery Updates")) {
            cartPopupWindow.dismiss();
            AppScope scope = new AppScope(mContext);
            MainActivity main = scope.main();
            main.setOnBackPressed(null, null);
            main.onBackPressed();
            BaseFragment.ShowAlertDialog(mContext, "Delivery Updates Error.", "Error during updating Delivery. Kindly check with support team.", new SweetAlertDialog.OnSweetClickListener() {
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
     * Adds each positive line to the retailer's stock in the product's base unit. Example: 2 units
     * of a UOM with factor_inv 12, against a default "bigger" UOM with factor_inv 6, give 2 × 12 /
     * 6 = 4; for other default UOMs the two factors are multiplied. The new quantity builds on the
     * latest record only when that record's quantity is positive; otherwise it is the converted
     * amount alone. Failures are printed per line and skipped.
     */
    private void updateRetailerStock() throws Exception {
        for (OEDataRow dataRow : cartobj.cartItemList) {
            try {
                if (dataRow.getInt("product_uom_qty") > 0) {
                    OEValues aValues = new OEValues();
                    aValues.put("retailer_id", cartobj.retailerObject.getInt("id"));
                    aValues.put("product_id", dataRow.getInt("product_id"));
                    double aQuantity = 0;
                    // T lines are subtracted, S lines are added, and any other type contributes 0.
                    if (cartobj.type.equalsIgnoreCase("T")) {
                        aQuantity = dataRow.getDouble("product_uom_qty") * -1;
                    } else if (cartobj.type.equalsIgnoreCase("S")) {
                        aQuantity = dataRow.getDouble("product_uom_qty");
                    }
                    OEDataRow aProdData = new ProductsDB(mContext).select(dataRow.getInt("product_id"));
                    ProductUomDB aProdUOMDB = new ProductUomDB(mContext);
                    OEDataRow aSelectedUom = aProdUOMDB.select(dataRow.getInt("product_uom"));
                    OEDataRow aDefaultUom = aProdUOMDB.select(aProdData.getM2ORecord("uom_id").getID());
                    double aBaseQty;
                    if (aDefaultUom.getString("uom_type").equalsIgnoreCase("bigger")) {
                        aBaseQty = aQuantity * aSelectedUom.getDouble("factor_inv") / aDefaultUom.getDouble("factor_inv");
                    } else {
                        aBaseQty = aQuantity * (aDefaultUom.getDouble("factor_inv") * aSelectedUom.getDouble("factor_inv"));
                    }
                    List<OEDataRow> stock = new RetailerProductStockDB(mContext).selectRaw("retailer_id = " + cartobj.retailerObject.getInt("id") + " AND product_id = " + dataRow.getInt("product_id"), " ORDER BY stock_date desc");
                    if (stock.size() > 0 && stock.get(0).getDouble("quantity") > 0) {
                        aValues.put("quantity", stock.get(0).getDouble("quantity") + aBaseQty);
                    } else {
                        aValues.put("quantity", aBaseQty);
                    }
                    aValues.put("stock_date", OEDate.getDate());
                    aValues.put("uom_id", dataRow.getInt("product_uom"));
                    OEDataRow record = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext, cartobj.retailerObject.getInt("id"), cartobj.beatplanid, cartobj.beatscheduleid, false, false));
                    int activity_id = record != null && record.hasField("id") ? record.getInt("id") : 0;

                    aValues.put("activity_id", activity_id);
                    new RetailerProductStockDB(mContext).create(aValues);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The background step clears fetchedOTP and calls the server method generateCustomOTP for a
     * POD code sent to the number, keeping its "otp" result. Any failure leaves the code empty, so
     * an older code no longer verifies. The foreground step then toasts failure or success.
     */
    private void otpAsyncCall(Context mContext, String contactNumber) {
        BaseFragment.PerformAsyncTask(mContext, "Generating OTP . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                fetchedOTP = "";
                try {
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    OdooSyncResponse obj = new OdooSyncResponse();
                    JSONObject aCred = new JSONObject();
                    aCred.put("mobile", contactNumber);
                    aCred.put("type", "POD");
                    obj = retailerDB.callMethod("generateCustomOTP", aCred, obj);
                    JSONObject jresult = obj.get().result;
                    fetchedOTP = jresult.getString("otp");
                } catch (Exception e) {
                    e.printStackTrace();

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

    /**
     * Returns "" when every non-return line fits the territory stock, else a message for the first
     * line that does not. The line quantity times the selected UOM's factor_inv is compared with
     * the territory's total_quantity, so 5 × 12 = 60 against 50 fails. The message shows the
     * product's avail_qty divided by its factor_inv, rounded, so 50 / 12 gives 4. When the
     * territory query does not return exactly one row, the comparison runs against an empty row.
     * Any exception returns a generic message.
     */
    private String performStockCheck(Context context, List<OEDataRow> cartItemList) {
        try {
            for (OEDataRow dataRow : cartItemList) {
                OEDataRow aTerritoryProdData = new OEDataRow();
                OEDataRow aProdData = new OEDataRow();
                if (!dataRow.getString("type").equalsIgnoreCase("return")) {
                    List<OEDataRow> aTerritoryItemList = new TerritoryProductDB(context).selectRaw("territory_id = " + cartobj.territory_id + " and product_id = " + dataRow.getInt("product_id"));
                    aProdData = new ProductsDB(context).select(dataRow.getInt("product_id"));
                    if (aTerritoryItemList.size() == 1) {
                        aTerritoryProdData = aTerritoryItemList.get(0);
                    }
                    OEDataRow aSelectedUom = new ProductUomDB(context).select(dataRow.getInt("product_uom"));
                    if ((dataRow.getInt("product_uom_qty") * aSelectedUom.getFloat("factor_inv")) > aTerritoryProdData.getInt("total_quantity")) {
                        return "Available stock of " + aProdData.getString("name") + " is only " + Math.round(aProdData.getInt("avail_qty") / aProdData.getFloat("factor_inv")) + " " + aProdData.getString("default_uom_name");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Failed to add product to cart!!!";
        }
        return "";
    }

    /**
     * Cuts the photo into a 2 × 2 grid in row order (top-left, top-right, bottom-left,
     * bottom-right) and decodes each quarter. The result is true only when exactly three quarters
     * carry the message, so a photo where all four match returns false. Integer division drops an
     * odd last pixel row or column; for example, width 1001 gives quarters 500 wide.
     */
    private boolean splitImage(Bitmap bitmap, String message) {
        ArrayList<Bitmap> chunkedImages = new ArrayList<Bitmap>();
        int rows, cols;
        int chunkHeight, chunkWidth;

        //Scaling the original bitmap
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        //Finding no.of rows and columns for the crop
        rows = cols = 2;

        chunkHeight = bitmap.getHeight() / rows;
        chunkWidth = bitmap.getWidth() / cols;

        int yCoord = 0;
        for (int x = 0; x < rows; x++) {
            int xCoord = 0;
            for (int y = 0; y < cols; y++) {
                chunkedImages.add(Bitmap.createBitmap(scaledBitmap, xCoord, yCoord, chunkWidth, chunkHeight));
                xCoord += chunkWidth;
            }

            yCoord += chunkHeight;
        }
        int aCount = 0;
        int aIndex = 0;
        for (Bitmap bmap : chunkedImages) {
            aCount += verifyImage(bmap, aIndex, message);
            aIndex++;
        }
        return aCount == 3 ? true : false;
    }

    /**
     * Decodes one quarter with ZXing's QR reader over an RGB luminance source and a hybrid
     * binarizer. Returns 1 when the decoded text matches the message, and 0 when the text differs
     * or no readable code is found; the index only labels the log lines.
     */
    private int verifyImage(Bitmap bmp, int aIndex, String message) {
        QRCodeReader reader = new QRCodeReader();
        //create a bitmap pixels array
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        //get pixels from bitmap
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

        // create RGBLuminance source
        RGBLuminanceSource source = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels);

        // prepare the binary image for the decoder
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        int aMatched = 0;
        // get the decoder result from binary image
        Result result = null;
        try {
            result = reader.decode(binaryBitmap);
            if (result != null) {
                String qrData = result.getText();
                // a chunk counts only when it holds the expected message
                if (qrData.equalsIgnoreCase(message)) {
                    Toast.makeText(mContext, qrData, Toast.LENGTH_SHORT).show();
                    aMatched = 1;
                }
                Log.d("QR Data " + aIndex, qrData);
            }
        } catch (NotFoundException | ChecksumException | FormatException e) {
            Log.d("QR Data " + aIndex, e.toString());
            e.printStackTrace();
        }
        return aMatched;
    }


}
