/*
 * Shows one invoice from the local invoice store. The screen covers header details, linked order
 * data, retailer and distributor cards, sync state, line items with type tags and prices, and
 * actions such as print, delivery marking, manual sync and cancelling a dispatched order.
 * renderPage is the hub. onCreateView binds every view and then calls it, and each background
 * action (sync, delivery, cancellation, e-invoice fetch, photo upload) calls it again when done,
 * so it must stay safe to repeat and must clear any container it appends to. Values picked up
 * while rendering (invoiceRow, productslist, invoice number, totals, retailer data) are kept in
 * fields and read later by the print popups and the product list builder. Background work runs
 * through PerformAsyncTask as a work callable followed by a UI callable, and the two pass their
 * outcome through fields.
 */
package com.renroza.salesdiary.invoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.AccountInvoiceLinesDB;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.orders.OrderEInvoiceDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersGalleryDB;
import com.renroza.salesdiary.orders.OrdersListTabFragment;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.print.CustomInvoicePrintWebview;
import com.renroza.salesdiary.print.InvoicePrintWebView;
import com.renroza.salesdiary.print.ReceiptPrintWebView;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.tax.AccountTaxDB;
import com.renroza.salesdiary.tax.AccountTaxMappingDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.PreferenceManager;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Uses mContext, scope, db(), PerformAsyncTask, ShowAlertDialog and aLog without declaring them,
 * so they come from BaseFragment. databaseHelper near the end returns an AccountInvoicesDB for the
 * base class. Every popup in this class dims the screen the same way: it sets the main frame's
 * foreground alpha to 220 before showing and back to 0 on close or dismiss.
 */
public class InvoiceDetails extends BaseFragment {
    View mView;
    private TextView retailerName, distributorName;
    private LinearLayout prodslist;
    private LinearLayout plantLayout, channelLayout, incoLayout;
    private Typeface openSanSemiBold, openSanReg, openSanBold;
    private LayoutInflater inflater;
    TextView plant_value, channel_value, inco_value;
    private LinearLayout orderLyt;
    private TextView orderNo;
    private TextView grn_no, grnIndicator;
    private TextView grn_no_txv;
    private LinearLayout grnLyt;
    private TextView note;
    private TextView fssaiNo;
    private TextView invoiceNo;
    private TextView distGstn;
    private TextView orderType;
    private LinearLayout paidLyt;
    private TextView cart_total_price;
    private LinearLayout pendingLyt;
    private TextView expected_delivery;
    private LinearLayout paymentList;
    private LinearLayout invoicesLayout;
    private TextView totalPaid;
    private LinearLayout print;
    private LinearLayout billOfSupplyPrint;
    private LinearLayout edit;
    private LinearLayout deliver;
    private LinearLayout notDelivered;
    private LinearLayout retailerGstLyt;
    private LinearLayout retailerLyt;
    private LinearLayout distGstLyt;
    LinearLayout pending_lyt;
    private LinearLayout deliveredLyt;
    private LinearLayout cancelLyt;
    private LinearLayout paymentLyt;
    private LinearLayout paymentTxv;
    private LinearLayout fssaiLyt;
    private LinearLayout distLyt;
    private LinearLayout routeLyt;
    private LinearLayout discountLyt;
    private LinearLayout confirm_lyt,tax_lyt;
    private LinearLayout actionsLyt, attachment_lyt;
    private LinearLayout return_lyt;
    LinearLayout paidValueLayout;
    private LinearLayout invoiceLyt;
    private TextView deliver_txv;
    private TextView pendingPrice;
    private TextView routeName;
    private TextView discountTxv;
    private ImageView syncStatus;
    LinearLayout einvoice_layout;
    private LinearLayout expected_delivery_lyt;
    TextView einvoice_value;
    private TextView ponumber_value;
    private LinearLayout ponumber_layout;
    private Button confirmOrder, cancel_order,generate_einvoice;
    ImageView order_details_d_status_img;
    TextView order_details_d_status_txt;
    private LinearLayout reorder;
    private TextView retailerGst;
    private TextView order_date,delivery_date;
    private LinearLayout order_date_lyt,order_due_lyt,delivery_date_lyt;
    RecyclerView childOrdersRV;

    /**
     * Invoice lines loaded by showProductsNew for the current invoice. getProductList turns them
     * into printer rows, so they stay null until a render has reached showProductsNew, and each
     * later render replaces the list.
     */
    List<OEDataRow> productslist;
    private LinearLayout noteLyt;
    private TextView order_due_date_txv;
    private TextView order_due_date;
    /**
     * Invoice date parsed from the localized date_invoice text during rendering, and passed to
     * every print view.
     */
    Date orderdate;
    /**
     * Latest bitmap taken from the signature pad in the proof-of-delivery popup. It is replaced
     * each time the pad reports a completed signature.
     */
    Bitmap sign;
    /**
     * Carries the outcome from loadEInvoice's work callable to its UI callable. The exact text
     * "success", in any case, means the fetch worked; any other value is shown to the user as the
     * error.
     */
    String einvoice_error_message = "";
    /**
     * Same handoff for callCancelOrder. It holds "success" after a confirmed cancellation and
     * otherwise holds the message to show.
     */
    String cancel_order_error_message="";
    /**
     * Template id for custom PDF printing. The custom print handler sets it directly when exactly
     * one template exists, and the spinner in shareCustomTemplatePopup sets it when there are
     * several. The last choice persists between popups.
     */
    int selectedTemplateID = 0;
    /**
     * Set by loadEInvoice's UI step: false after a failed or cancelled fetch, true after a
     * completed one.
     */
    boolean hasEinovice =true;
    /**
     * Tax amounts keyed by tax description, filled by CalculateAllTaxes. That method replaces the
     * map on every call.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();
    /**
     * Rows matching the id given in the fragment arguments. Code throughout reads only element 0,
     * so every action that touches it needs a render that found at least one row.
     */
    List<OEDataRow> invoiceRow;
    /**
     * Scheme discounts keyed by scheme label, summed in CalculateAllTaxes and handed to the print
     * views together with the other captured fields.
     */
    TreeMap<String, Double> qps_discounts = new TreeMap<String, Double>();
    boolean restrictFutureDelivery = false;
    /**
     * showProductsNew resets this to zero when the invoice has lines. For delivered invoices the
     * invoice-level scheme_discount is then subtracted from it, and it becomes the payable amount
     * whenever the advance-payment path does not apply.
     */
    double total_delivered_price;
    /**
     * These strings, together with distid, are filled by renderPage and passed unchanged to the
     * print views. A value keeps whatever an earlier render stored if a later render skips the
     * branch that sets it; for example, invoicenumber is only set when the invoice number is
     * displayed.
     */
    String invoicenumber = "";
    String retailergst = "";
    String retailerfssai = "";
    String orderno = "";
    String routename = "";
    String retaileraddress = "";
    int distid = 0;

    /**
     * Invoice total as text produced by MathHelper.roundFloat. It is parsed back with
     * Double.parseDouble on the advance-payment path, so it must hold plain numeric text.
     */
    String total_price = "";
    /**
     * Fragment arguments. renderPage re-reads them on every call, and the back handler and receipt
     * printing read this field instead of calling getArguments themselves.
     */
    Bundle bundle;
    boolean bill = false;
    boolean grv = false;
    /**
     * Number taken from the selected contact entry in the proof-of-delivery popup. While it is
     * empty, sending an OTP is refused with a toast.
     */
    String selectedNumberForOTP = "";
    /**
     * The full contact entry, name plus bracketed number, that the selected number came from.
     */
    String otpContact = "";
    /**
     * Holds "otp" or "signature", following the confirmation type spinner in the proof-of-delivery
     * popup.
     */
    String deliveryConfirmationType = "";
    /**
     * OTP returned by the server in otpAsyncCall. It is empty when none has been fetched or the
     * request failed, and an empty value never passes verification.
     */
    String fetchedOTP = "";
    OEDataRow distributorRow = null;

    /**
     * Inflates the shared order details layout, binds every view once and renders immediately.
     * Fonts are applied only after renderPage, which is fine because rendering sets text, colours
     * and visibility but no typefaces. Also adds the Sync menu entry and installs a back handler
     * on the main activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mView = inflater.inflate(R.layout.order_details, container, false);

        distributorName = (TextView) mView.findViewById(R.id.distributor_name);
        retailerName = (TextView) mView.findViewById(R.id.retailer_name);
        prodslist = (LinearLayout) mView.findViewById(R.id.orderitems_productslist);
        orderType = (TextView) mView.findViewById(R.id.orderType);
        orderNo = (TextView) mView.findViewById(R.id.order_no);
        invoiceNo = (TextView) mView.findViewById(R.id.invoice_no);
        invoiceLyt = (LinearLayout) mView.findViewById(R.id.invoice_lyt);
        fssaiNo = (TextView) mView.findViewById(R.id.fssai_no);
        fssaiLyt = (LinearLayout) mView.findViewById(R.id.fssai_lyt);
        grnLyt = (LinearLayout) mView.findViewById(R.id.grn_lyt);
        grn_no = (TextView) mView.findViewById(R.id.grn_no);
        grnIndicator = (TextView) mView.findViewById(R.id.grnIndicator);
        grn_no_txv = (TextView) mView.findViewById(R.id.grn_no_txv);
        distGstn = (TextView) mView.findViewById(R.id.dist_gst);
        distGstLyt = (LinearLayout) mView.findViewById(R.id.dist_gst_lyt);
        orderLyt = (LinearLayout) mView.findViewById(R.id.order_lyt);
        ponumber_value = (TextView) mView.findViewById(R.id.ponumber_value);
        ponumber_layout = (LinearLayout) mView.findViewById(R.id.ponumber_layout);
        reorder = (LinearLayout) mView.findViewById(R.id.reorder);
        // Reorder stays hidden; nothing in this class shows it again.
        reorder.setVisibility(View.GONE);
        cart_total_price = (TextView) mView.findViewById(R.id.cart_total_price);
        orderLyt = (LinearLayout) mView.findViewById(R.id.order_lyt);
        order_due_lyt = (LinearLayout) mView.findViewById(R.id.order_due_lyt);
        delivery_date_lyt = (LinearLayout) mView.findViewById(R.id.delivery_date_lyt);
        order_date_lyt = (LinearLayout) mView.findViewById(R.id.order_date_lyt);
        deliver_txv = (TextView) mView.findViewById(R.id.deliver_txv);
        order_date = (TextView) mView.findViewById(R.id.order_date);
        order_due_date_txv = (TextView) mView.findViewById(R.id.order_due_date_txv);
        delivery_date = (TextView) mView.findViewById(R.id.delivery_date);
        order_due_date = (TextView) mView.findViewById(R.id.order_due_date);
        confirmOrder = (Button) mView.findViewById(R.id.confirm_order);
        generate_einvoice = (Button) mView.findViewById(R.id.generate_einvoice);
        einvoice_layout = (LinearLayout) mView.findViewById(R.id.einvoice_layout);

        einvoice_value = (TextView) mView.findViewById(R.id.einvoice_value);

        // Button labels are built from LabelConfigModel, so their wording follows the configured
        // label set rather than fixed text.
        confirmOrder.setText(LabelConfigModel.SecondaryConfirmOrder);
        cancel_order = (Button) mView.findViewById(R.id.cancel_order);
        // Starts hidden. renderPage shows it only for a dispatched invoice with a positive id,
        // state "sale" and the dispatch-cancel feature installed.
        cancel_order.setText("Cancel "+LabelConfigModel.SecondaryNewOrder);
        cancel_order.setVisibility(View.GONE);
        paymentTxv = (LinearLayout) mView.findViewById(R.id.payment_txv);
        paymentList = (LinearLayout) mView.findViewById(R.id.paymentlist);
        print = (LinearLayout) mView.findViewById(R.id.share);
        billOfSupplyPrint = (LinearLayout) mView.findViewById(R.id.billOfSupplyPrint);
        invoicesLayout = (LinearLayout) mView.findViewById(R.id.invoicesLayout);
        deliver = (LinearLayout) mView.findViewById(R.id.deliver);
        edit = (LinearLayout) mView.findViewById(R.id.edit);
        notDelivered = (LinearLayout) mView.findViewById(R.id.not_deliver);
        discountLyt = (LinearLayout) mView.findViewById(R.id.discount_lyt);
        discountTxv = (TextView) mView.findViewById(R.id.discount_price);
        retailerGstLyt = (LinearLayout) mView.findViewById(R.id.retailer_gst_lyt);
        retailerGst = (TextView) mView.findViewById(R.id.retailer_gst);
        routeLyt = (LinearLayout) mView.findViewById(R.id.route_lyt);
        routeName = (TextView) mView.findViewById(R.id.route_name);
        paymentLyt = (LinearLayout) mView.findViewById(R.id.paycontentholder_card);
        pendingPrice = (TextView) mView.findViewById(R.id.pending_price);
        paidValueLayout = (LinearLayout) mView.findViewById(R.id.paidValueLayout);
        pending_lyt = (LinearLayout) mView.findViewById(R.id.pending_lyt);
        totalPaid = (TextView) mView.findViewById(R.id.total_paid);
        deliveredLyt = (LinearLayout) mView.findViewById(R.id.delivered_lyt);
        order_details_d_status_img = (ImageView)mView.findViewById(R.id.order_details_d_status_img);
        order_details_d_status_txt=(TextView)mView.findViewById(R.id.order_details_d_status_txt);
        paidLyt = (LinearLayout) mView.findViewById(R.id.paid_lyt);
        cancelLyt = (LinearLayout) mView.findViewById(R.id.cancel_lyt);
        actionsLyt = (LinearLayout) mView.findViewById(R.id.actions_lyt);
        pendingLyt = (LinearLayout) mView.findViewById(R.id.pending_lyt);
        TextView retailer_gst_txv = (TextView) mView.findViewById(R.id.retailer_gst_txv);
        TextView distributor_gst_txv = (TextView) mView.findViewById(R.id.distributor_gst_txv);
        TextView route_txv = (TextView) mView.findViewById(R.id.route_txv);
        TextView order_noTxv = (TextView) mView.findViewById(R.id.order_no_txv);
        TextView invoice_noTxv = (TextView) mView.findViewById(R.id.invoice_no_txv);
        TextView fssai_noTxv = (TextView) mView.findViewById(R.id.fssai_no_txv);
        TextView totalTxv = (TextView) mView.findViewById(R.id.total_txv);
        TextView paidTxv = (TextView) mView.findViewById(R.id.paid_txv);
        TextView pendingTxv = (TextView) mView.findViewById(R.id.pending_txv);
        TextView shareTxv = (TextView) mView.findViewById(R.id.share_txv);
        TextView paymTxv = (TextView) mView.findViewById(R.id.paym_txv);
        TextView not_deliverTxv = (TextView) mView.findViewById(R.id.not_deliver_txv);
        TextView editTxv = (TextView) mView.findViewById(R.id.edit_txv);
        confirm_lyt = (LinearLayout) mView.findViewById(R.id.confirm_lyt);
        distLyt = (LinearLayout) mView.findViewById(R.id.distributor_lyt);
        retailerLyt = (LinearLayout) mView.findViewById(R.id.retailer_lyt);
        syncStatus = (ImageView) mView.findViewById(R.id.sync_status);
        noteLyt = (LinearLayout) mView.findViewById(R.id.note_lyt);
        TextView note_txv = (TextView) mView.findViewById(R.id.note_txv);
        note = (TextView) mView.findViewById(R.id.note);
        attachment_lyt = (LinearLayout) mView.findViewById(R.id.attachment_lyt);
        expected_delivery_lyt=(LinearLayout)mView.findViewById(R.id.expected_delivery_lyt);
        expected_delivery=(TextView)mView.findViewById(R.id.expected_delivery);
        return_lyt=(LinearLayout)mView.findViewById(R.id.return_lyt);
        childOrdersRV=(RecyclerView)mView.findViewById(R.id.childOrdersRV);
        incoLayout = (LinearLayout) mView.findViewById(R.id.incoLayout);
        plantLayout = (LinearLayout) mView.findViewById(R.id.plantLayout);
        channelLayout = (LinearLayout) mView.findViewById(R.id.channelLayout);
        tax_lyt = (LinearLayout) mView.findViewById(R.id.tax_lyt);
        plant_value = (TextView) mView.findViewById(R.id.plant_value);
        inco_value = (TextView) mView.findViewById(R.id.inco_value);
        channel_value = (TextView) mView.findViewById(R.id.channel_value);
        // renderPage runs before bundle is assigned further down, but it calls getArguments
        // itself, so it does not depend on that later assignment.
        renderPage();

        openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

        retailerName.setTypeface(openSanSemiBold);
        retailer_gst_txv.setTypeface(openSanReg);
        retailerGst.setTypeface(openSanBold);
        distributorName.setTypeface(openSanSemiBold);
        distributor_gst_txv.setTypeface(openSanReg);
        distGstn.setTypeface(openSanBold);
        route_txv.setTypeface(openSanBold);
        routeName.setTypeface(openSanBold);

        order_noTxv.setTypeface(openSanSemiBold);
        // The order layout is reused for invoices, so the order number and date captions are
        // relabelled with invoice wording here.
        order_noTxv.setText("Invoice Number :");
        orderNo.setTypeface(openSanSemiBold);
        invoice_noTxv.setTypeface(openSanSemiBold);
        invoiceNo.setTypeface(openSanSemiBold);

        fssai_noTxv.setTypeface(openSanSemiBold);
        fssaiNo.setTypeface(openSanSemiBold);
        totalTxv.setTypeface(openSanBold);
        paidTxv.setTypeface(openSanBold);
        totalPaid.setTypeface(openSanBold);
        pendingTxv.setTypeface(openSanBold);
        pendingPrice.setTypeface(openSanBold);
        shareTxv.setTypeface(openSanSemiBold);
        paymTxv.setTypeface(openSanSemiBold);
        deliver_txv.setTypeface(openSanSemiBold);
        not_deliverTxv.setTypeface(openSanSemiBold);
        editTxv.setTypeface(openSanSemiBold);
        note_txv.setTypeface(openSanSemiBold);
        note.setTypeface(openSanSemiBold);
        TextView order_date_txv = (TextView) mView.findViewById(R.id.order_date_txv);
        order_date_txv.setTypeface(openSanSemiBold);
        order_date_txv.setText("Invoice Date :");
        order_date.setTypeface(openSanSemiBold);
        TextView delivery_date_txv = (TextView) mView.findViewById(R.id.delivery_date_txv);
        delivery_date_txv.setTypeface(openSanSemiBold);
        delivery_date.setTypeface(openSanSemiBold);
        // Stored for the back handler, which reads this field when back is pressed.
        bundle = getArguments();
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        // The back callback chooses where back leads from how the screen was opened. Opened from
        // the order list, it restarts the list fragment. Opened from a notification whose flag is
        // true, it goes home. Otherwise it falls through to the activity's normal back handling.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (InvoiceDetails.this.bundle != null && InvoiceDetails.this.bundle.containsKey("called_from_order_list")) {
                    scope.main().startMainFragment(new OrdersListTabFragment(),false);
                }else if(InvoiceDetails.this.bundle != null && InvoiceDetails.this.bundle.containsKey("called_from_notification") && InvoiceDetails.this.bundle.getBoolean("called_from_notification")) {
                    // The custom callback is cleared before navigating home, so the home screen
                    // starts without this handler installed.
                    scope.main().setOnBackPressed(null, null);
                    scope.main().startHomeFragment();
                } else {
                    // The search click listener and the custom callback are both cleared before
                    // delegating to the activity's onBackPressed, so the screen leaves without
                    // anything from this fragment left installed.
                    scope.main().searchView.setOnSearchClickListener(null);
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }
        }, requireActivity());

        return mView;
    }

    /**
     * Adds a Sync entry to the fragment's menu. It closes the menu, runs SyncIndividualInvoice on
     * the invoice loaded by the last render inside the task callable, and re-renders in the
     * follow-up callable.
     */
    public void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    closeMenuFragment();
                    PerformAsyncTask(mContext, "Syncing Invoice", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // invoiceRow.get(0) is read inside the task callable. If the last
                            // render found no row, the failure happens there rather than in the
                            // surrounding try.
                            AccountInvoicesDB.SyncIndividualInvoice(mContext, invoiceRow.get(0));
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            renderPage();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Re-renders when a sync broadcast reports order_sync_complete, order_cancelled, order_updated
     * or payment_sync_complete. The base class handles the broadcast first. Because && binds
     * tighter than ||, each clause is "has status and equals value". requireNonNull throws if the
     * intent carries no extras at all.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        if (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_sync_complete") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_cancelled") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_updated") ||
                Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("payment_sync_complete")) {
            renderPage();
        }
    }

    /**
     * Builds the print options popup. Only Android print and custom PDF print get click handlers
     * here. Receipt and text sharing are hidden, TCP, USB and custom PDF depend on installed
     * features, and Epson visibility follows the configured printer name.
     */
    private void ShowPrintPopup() throws Exception {
        // A one-element array so the anonymous dismiss listener can read it. Nothing here sets it
        // to false, so every dismissal clears the dim.
        final boolean[] dismissBackground = {true};
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.print_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissBackground[0]) {
                    AppScope scope = new AppScope(mContext);
                    scope.main().mainframe.getForeground().setAlpha(0);
                }
            }
        });
        LinearLayout printAndroid = (LinearLayout) popupView.findViewById(R.id.print_android);
        LinearLayout customPrintAndroid = (LinearLayout) popupView.findViewById(R.id.custom_print_android);
        LinearLayout receipt = (LinearLayout) popupView.findViewById(R.id.share_receipt);
        receipt.setVisibility(View.GONE);
        LinearLayout printThermal = (LinearLayout) popupView.findViewById(R.id.print_thermal);
        printThermal.setVisibility(View.GONE);
        LinearLayout printEpson = (LinearLayout) popupView.findViewById(R.id.print_epson);
        printEpson.setVisibility(View.GONE);
        LinearLayout shareText = (LinearLayout) popupView.findViewById(R.id.share_text);
        LinearLayout share = (LinearLayout) popupView.findViewById(R.id.share_pdf);
        LinearLayout print_tcp = (LinearLayout) popupView.findViewById(R.id.print_tcp);
        LinearLayout print_usb = (LinearLayout) popupView.findViewById(R.id.print_usb);
        LinearLayout tcpDetailsLyt = (LinearLayout) popupView.findViewById(R.id.tcpDetailsLyt);
        EditText edittext_tcp_id = (EditText) popupView.findViewById(R.id.edittext_tcp_ip);
        EditText edittext_tcp_port = (EditText) popupView.findViewById(R.id.edittext_tcp_port);
        shareText.setVisibility(View.GONE);
        ShareTemplateDB shareTemplateDB = new ShareTemplateDB(mContext);
        // Reads templates of type "Secondary POS Print". The custom print handler below runs its
        // own query for "Invoice PDF" templates.
        List<OEDataRow> templates = shareTemplateDB.selectRaw("type = 'Secondary POS Print'");
        Button btnCancel = (Button) popupView.findViewById(R.id.btn_share_cancel);
        // With the TCP feature the TCP entry shows, and the IP and port fields are pre-filled from
        // MainActivity's static values, but the address block itself stays hidden in this popup.
        if (ModulesConfig.IsInstalled("feature_print_tcp", mContext)) {
            tcpDetailsLyt.setVisibility(View.GONE);
            print_tcp.setVisibility(View.VISIBLE);
            edittext_tcp_id.setText(MainActivity.ipAddress);
            edittext_tcp_port.setText(MainActivity.portAddress);
        } else {
            tcpDetailsLyt.setVisibility(View.GONE);
            print_tcp.setVisibility(View.GONE);
        }
        if (ModulesConfig.IsInstalled("feature_print_usb", mContext)) {
            print_usb.setVisibility(View.VISIBLE);
        } else {
            print_usb.setVisibility(View.GONE);
        }
        if (ModulesConfig.IsInstalled("feature_custom_print_pdf", mContext)) {
            customPrintAndroid.setVisibility(View.VISIBLE);
        } else {
            customPrintAndroid.setVisibility(View.GONE);
        }

        final PreferenceManager preferenceManager = new PreferenceManager(mContext);
        String configuredPrinter = preferenceManager.getPrinter();
        // The configured printer name is compared case-insensitively with "epson" and "THERMAL
        // POS". Any other value leaves both options hidden, as set earlier.
        if (configuredPrinter.equalsIgnoreCase("epson")) {
            printThermal.setVisibility(View.GONE);
            printEpson.setVisibility(View.VISIBLE);
        } else if (configuredPrinter.equalsIgnoreCase("THERMAL POS")) {
            printEpson.setVisibility(View.GONE);
            printThermal.setVisibility(View.VISIBLE);
        }
        if (ModulesConfig.IsInstalled("module_printer", mContext)) {
            printThermal.setVisibility(View.VISIBLE);
        }

        // Whatever the printer checks above decided, the thermal option always ends up hidden.
        printThermal.setVisibility(View.GONE);
        printAndroid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Android print builds the invoice print view from the current lines
                // (getProductList) and the fields captured by renderPage, then opens it as a child
                // fragment and closes this popup.
                InvoicePrintWebView invoicePrintWebView = new InvoicePrintWebView(getProductList(), OEUser.current(mContext).getUsername(), retailerName.getText().toString(), orderdate, invoiceRow.get(0).getString("mid"), 0.0, mContext, "invoice", total_price, invoiceRow.get(0).getString("amount_total"), null, invoicenumber, retailergst, distid, orderno, routename, retaileraddress, qps_discounts, 0.0);
                new AppScope(mContext).main().startChildFragment(invoicePrintWebView, null, true);
                popupWindow.dismiss();
            }
        });


        customPrintAndroid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ShareTemplateDB shareTemplateDB = new ShareTemplateDB(mContext);
                    List<OEDataRow> templates = shareTemplateDB.selectRaw("type = 'Invoice PDF'");
                    // The template count decides the path. Exactly one template: its id is used
                    // directly. Several: shareCustomTemplatePopup lets the user choose. None: a
                    // toast asks for configuration. If nothing throws, the print popup closes in
                    // all three cases.
                    if (templates.size() == 1) {
                        selectedTemplateID = templates.get(0).getInt("id");
                        CustomInvoicePrintWebview customInvoicePrintWebview = new CustomInvoicePrintWebview(getProductList(), OEUser.current(mContext).getUsername(), retailerName.getText().toString(), orderdate, invoiceRow.get(0).getString("mid"), 0.0, mContext, "invoice", total_price, invoiceRow.get(0).getString("amount_total"), null, invoicenumber, retailergst, distid, orderno, routename, retaileraddress, qps_discounts, 0.0,selectedTemplateID);
                        new AppScope(mContext).main().startChildFragment(customInvoicePrintWebview, null, true);
                    } else if (templates.size() > 1) {
                        // Built with whatever selectedTemplateID holds now. The chooser's OK
                        // button overwrites it with setTemplateID before opening the view.
                        CustomInvoicePrintWebview customInvoicePrintWebview = new CustomInvoicePrintWebview(getProductList(), OEUser.current(mContext).getUsername(), retailerName.getText().toString(), orderdate, invoiceRow.get(0).getString("mid"), 0.0, mContext, "invoice", total_price, invoiceRow.get(0).getString("amount_total"), null, invoicenumber, retailergst, distid, orderno, routename, retaileraddress, qps_discounts, 0.0,selectedTemplateID);
                        shareCustomTemplatePopup(mContext, "custom", templates, customInvoicePrintWebview, null);
                    }else {
                        Toast.makeText(mContext,"No Templates found. Kindly configure a template.",Toast.LENGTH_SHORT).show();
                    }
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // Focusable so the popup receives key input, including back. The foreground alpha of 220
        // dims the frame behind it until a dismiss listener resets it to 0.
        popupWindow.setFocusable(true);
        AppScope scope = new AppScope(mContext);
        scope.main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Template chooser for custom PDF printing. The spinner is filled only when more than one
     * template is passed. OK pushes selectedTemplateID into the prepared print view and opens it
     * with bundle b. A config of "tcp" reveals the IP and port fields, pre-filled from
     * MainActivity.
     */
    public void shareCustomTemplatePopup(Context mContext, String config, List<OEDataRow> templates, CustomInvoicePrintWebview customInvoicePrintWebview, Bundle b) {
        try {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.share_selection_popup, null);

            final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Resets the dim on every dismissal, including the one that follows OK.
                    AppScope scope = new AppScope(mContext);
                    scope.main().mainframe.getForeground().setAlpha(0);
                }
            });
            EditText edittext_tcp_id = (EditText) popupView.findViewById(R.id.edittext_tcp_ip);
            EditText edittext_tcp_port = (EditText) popupView.findViewById(R.id.edittext_tcp_port);
            Spinner spnShareTemplate = (Spinner) popupView.findViewById(R.id.spnShareTemplate);
            Button btnCancel = (Button) popupView.findViewById(R.id.btn_share_cancel);
            Button btnSave = (Button) popupView.findViewById(R.id.btn_share_ok);
            LinearLayout tcpDetailsLyt = (LinearLayout) popupView.findViewById(R.id.tcpDetailsLyt);
            LinearLayout multishareLyt = (LinearLayout) popupView.findViewById(R.id.multishareLyt);
            if (config.equalsIgnoreCase("tcp")) {
                tcpDetailsLyt.setVisibility(View.VISIBLE);
                edittext_tcp_id.setText(MainActivity.ipAddress);
                edittext_tcp_port.setText(MainActivity.portAddress);
            } else {
                tcpDetailsLyt.setVisibility(View.GONE);
            }
            List<SpinnerObject> shareTemplateObjects = new ArrayList<>();
            // With one template or none, the spinner section stays hidden and empty, so OK opens
            // the view with whatever selectedTemplateID already holds.
            if (templates.size() > 1) {
                multishareLyt.setVisibility(View.VISIBLE);
                for (OEDataRow dr : templates) {
                    shareTemplateObjects.add(new SpinnerObject(dr.getInt("id"), dr.getString("name")));
                }
                ArrayAdapter<SpinnerObject> arrayAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, shareTemplateObjects);
                //Setting the ArrayAdapter data on the Spinner
                spnShareTemplate.setAdapter(arrayAdapter);
            } else {
                multishareLyt.setVisibility(View.GONE);
            }
            spnShareTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Positions map one-to-one onto shareTemplateObjects because the adapter wraps
                    // that same list. Android spinners also report their initial selection once
                    // laid out, so the first template's id is normally stored before the user
                    // touches anything.
                    selectedTemplateID = (Integer) shareTemplateObjects.get(i).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The template id must be set before the view is started, because the view
                        // is handed over already built.
                        customInvoicePrintWebview.setTemplateID(selectedTemplateID);
                        new AppScope(mContext).main().startChildFragment(customInvoicePrintWebview, b, true);
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            popupWindow.setFocusable(true);
            AppScope scope = new AppScope(mContext);
            scope.main().mainframe.getForeground().setAlpha(220);
            popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The single render path, run on creation and after every background action. In order it loads
     * the invoice row, then fills header fields, GRN, the sync dot, parties, state and delivery
     * status, config_json extras, line items, amounts and the activity-result listener, then wires
     * the print and delivery actions. Every exception lands in the final catch, so a failure
     * part-way leaves earlier sections rendered and later ones as the previous render left them.
     */
    private void renderPage() {
        try{
            bundle = getArguments();
            // Cleared first because weight and measure rows are appended further down. Without
            // this, each re-render would stack another copy.
            tax_lyt.removeAllViews();
            if (bundle != null && bundle.containsKey("order_mid")) {
                // The order_mid argument is matched against the id column. When no row matches,
                // nothing below runs and no message appears; the error alert only covers missing
                // arguments.
                invoiceRow = db(getActivity()).select("id = ?", new String[]{bundle.getString("order_mid") + ""});
                if (invoiceRow.size()>0) {
                    order_due_lyt.setVisibility(View.GONE);
                    // The partner is resolved through the partner_id many-to-one. It may be null,
                    // and later uses check for that.
                    OEDataRow partner = invoiceRow.get(0).getM2ORecord("partner_id").browse();
                    if (ModulesConfig.IsInstalled("feature_display_invoice", getActivity())) {
                        // Shown only with the display feature and a non-empty invoice_no.
                        // invoicenumber is set only here, so prints carry the number only when it
                        // is also on screen.
                        if (invoiceRow.get(0).hasField("invoice_no") && !invoiceRow.get(0).getString("invoice_no").equalsIgnoreCase("")) {
                            invoiceLyt.setVisibility(View.VISIBLE);
                            invoiceNo.setText(invoiceRow.get(0).getString("invoice_no"));
                            invoicenumber = invoiceRow.get(0).getString("invoice_no");
                        } else {
                            invoiceLyt.setVisibility(View.GONE);
                        }
                    } else {
                        invoiceLyt.setVisibility(View.GONE);
                    }

                    orderType.setVisibility(View.GONE);
                    List<OEDataRow> orders = new ArrayList<>();
                    // Linked orders are found by matching the invoice's origin against order
                    // names. The list stays empty without an origin field, and only the first
                    // match is used below for GRN and the distributor.
                    if (invoiceRow.get(0).hasField("origin")) {
                        OrdersDB ordersDB = new OrdersDB(mContext);

                        orders = ordersDB.select("name = ?", new String[]{invoiceRow.get(0).getString("origin")});
                    }
                    cart_total_price.setText(MathHelper.roundConfig(invoiceRow.get(0).getString("amount_total")) + "");
                    order_date.setText(invoiceRow.get(0).getLocalDate("date_invoice"));

                    // The date is parsed back from the localized text shown above, for the print
                    // views.
                    orderdate = OEDate.convertToDate(invoiceRow.get(0).getLocalDate("date_invoice"));
                    // The supplier's id is kept as distid for the print views.
                    distid = invoiceRow.get(0).getM2ORecord("supplier_id").getID();
                    if (ModulesConfig.IsInstalled("feature_grn_entry", mContext)) {
                        // If the linked order has a grn field, the number is shown read-only.
                        // Otherwise a coloured prompt appears, and tapping it opens showGRNpopup.
                        // Return-type invoices relabel GRN as GRV in both cases.
                        if (orders.size() > 0 && orders.get(0).hasField("grn")) {
                            grnLyt.setVisibility(View.VISIBLE);
                            grn_no.setText(orders.get(0).getString("grn"));
                            grn_no.setEnabled(false);
                            grn_no.setClickable(false);
                            if (invoiceRow.get(0).getString("order_type").equalsIgnoreCase("return")) {
                                grnIndicator.setText("GRV");
                                grn_no_txv.setText("GRV No: ");
                            }
                        } else {
                            grn_no.setText(" Add GRN number");
                            if (invoiceRow.get(0).getString("order_type").equalsIgnoreCase("return")) {
                                grn_no.setText(" Add GRV number");
                                grnIndicator.setText("GRV");
                                grn_no_txv.setText("GRV No: ");
                            }
                            grn_no.setTextColor(getResources().getColor(R.color.colorPrimary));
                            grn_no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        showGRNpopup(invoiceRow.get(0).getInt("id"));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }


                    } else {
                        grnLyt.setVisibility(View.GONE);
                    }
                    // Confirm and e-invoice controls are always hidden on this screen. The
                    // e-invoice listener is cleared so a handler from an earlier render cannot
                    // fire.
                    confirmOrder.setVisibility(View.GONE);
                    generate_einvoice.setVisibility(View.GONE);
                    generate_einvoice.setOnClickListener(null);
                    einvoice_layout.setVisibility(View.GONE);

                    if (invoiceRow.get(0).hasField("note") && ModulesConfig.IsInstalled("feature_order_instructions", mContext)) {
                        noteLyt.setVisibility(View.VISIBLE);
                        note.setText(invoiceRow.get(0).getString("note"));
                    } else {
                        noteLyt.setVisibility(View.GONE);
                    }

                    /*Sync Status*/
                    syncStatus.setVisibility(View.VISIBLE);
                    // A red dot wins whenever error_status contains "error". Otherwise unsynced
                    // rows get green for a negative id and yellow for a positive one, and synced
                    // rows hide the dot. Example: sync_status UN_SYNCED with id -5 gives green;
                    // the same status with id 12 gives yellow.
                    if (invoiceRow.get(0).hasField("error_status") && invoiceRow.get(0).getString("error_status").contains("error")) {
                        syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    } else {
                        if (invoiceRow.get(0).hasField("sync_status") && invoiceRow.get(0).getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                            if (invoiceRow.get(0).getInt("id") < 0) {
                                syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                            } else {
                                syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                            }
                        } else {
                            syncStatus.setVisibility(View.GONE);
                        }
                    }

                    // Without a po field the row is hidden. With one, the text is filled and
                    // visibility is left as the layout or an earlier render set it.
                    if (invoiceRow.get(0).hasField("po")) {
                        ponumber_value.setText(invoiceRow.get(0).getString("po"));
                    } else {
                        ponumber_layout.setVisibility(View.GONE);
                    }
                    syncStatus.setClickable(false);
                    // The invoice name is shown under the "Invoice Number :" caption set in
                    // onCreateView and kept as orderno for printing.
                    if (invoiceRow.get(0).hasField("name")) {
                        orderLyt.setVisibility(View.VISIBLE);
                        orderNo.setText(invoiceRow.get(0).getString("name"));
                        orderno = invoiceRow.get(0).getString("name");
                    } else {
                        orderLyt.setVisibility(View.GONE);
                    }
                    if (partner != null) {
                        retailerLyt.setVisibility(View.VISIBLE);
                        // Tapping the retailer card opens its actions screen with the partner's id
                        // and mid.
                        retailerLyt.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                Bundle b = new Bundle();
                                b.putInt("id", partner.getInt("id"));
                                b.putString("mid", partner.getString("mid"));
                                ConfigurableRetailerActionsFragment retailer = new ConfigurableRetailerActionsFragment();
                                new AppScope(getActivity()).main().startChildFragment(retailer, b, true);
                            }
                        });
                        // The retailer GST number is shown unless the hide-tax feature is
                        // installed. retailergst also feeds the print views and keeps its old
                        // value when this branch is skipped.
                        if (!ModulesConfig.IsInstalled("feature_hide_tax", getActivity()) && partner.hasField("gst_id")) {
                            retailerGstLyt.setVisibility(View.VISIBLE);
                            retailerGst.setText(partner.getString("gst_id"));
                            retailergst = partner.getString("gst_id");
                        } else {
                            retailerGstLyt.setVisibility(View.GONE);
                        }
                        if (partner.hasField("street")) {
                            retaileraddress = partner.getString("street");
                        }
                        retailerName.setText(partner.getString("name"));
                    } else {
                        retailerLyt.setVisibility(View.GONE);
                    }

                    // The distributor comes from the linked order, not the invoice. Without a
                    // linked order, or when the link resolves to nothing, the card is hidden.
                    if (orders.size() > 0 && orders.get(0).hasField("distributor_id")) {
                        OEDataRow distributor = orders.get(0).getM2ORecord("distributor_id").browse();
                        if (distributor != null) {
                            distLyt.setVisibility(View.VISIBLE);
                            distLyt.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) {
                                    ConfigurableDistributorActionDialog distributorActionDialog = new ConfigurableDistributorActionDialog();
                                    new AppScope(getActivity()).main().startChildListFragment(distributorActionDialog, distributor.getInt("id"), true);
                                }
                            });
                            distributorName.setText(distributor.getString("name"));
                            // With an fssai field only the text is set and visibility is left
                            // alone. Without one, the FSSAI row is hidden.
                            if (distributor.hasField("fssai")) {
                                fssaiNo.setText(distributor.getString("fssai"));
                            } else {
                                fssaiLyt.setVisibility(View.GONE);
                            }
                            if (!ModulesConfig.IsInstalled("feature_hide_tax", getActivity()) && distributor.hasField("gst_id")) {
                                distGstLyt.setVisibility(View.VISIBLE);
                                distGstn.setText(distributor.getString("gst_id"));
                            } else {
                                distGstLyt.setVisibility(View.GONE);
                            }
                        } else {
                            distLyt.setVisibility(View.GONE);
                        }
                    } else {
                        distLyt.setVisibility(View.GONE);
                    }

                    // State handling. "cancel" shows the banner and hides the actions. "draft"
                    // hides the banner and shows the actions. "sale" shows confirm_lyt. Any other
                    // state hides confirm_lyt. Each branch touches only the views it names, so the
                    // rest keep their earlier visibility.
                    if (invoiceRow.get(0).getString("state").equalsIgnoreCase("cancel")) {
                        cancelLyt.setVisibility(View.VISIBLE);
                        actionsLyt.setVisibility(View.GONE);
                    } else if (invoiceRow.get(0).getString("state").equalsIgnoreCase("draft")) {
                        cancelLyt.setVisibility(View.GONE);
                        actionsLyt.setVisibility(View.VISIBLE);
                    } else if (invoiceRow.get(0).getString("state").equalsIgnoreCase("sale")) {
                        confirm_lyt.setVisibility(View.VISIBLE);
                    } else {
                        confirm_lyt.setVisibility(View.GONE);
                    }

                    boolean isDelivered = false;
                    cancel_order.setVisibility(View.GONE);
                    // isDelivered drives line rendering, the payable amount, the delivery date row
                    // and the deliver button below.
                    if (invoiceRow.get(0).hasField("d_status") && invoiceRow.get(0).getString("d_status").equalsIgnoreCase("delivered")) {
                        isDelivered = true;
                        deliveredLyt.setVisibility(View.VISIBLE);
                    } else {
                        if (invoiceRow.get(0).hasField("d_status") && invoiceRow.get(0).getString("d_status").equalsIgnoreCase("dispatched")) {
                            deliveredLyt.setVisibility(View.GONE);
                            // Cancel is offered only for a dispatched invoice with a positive id,
                            // state "sale" and the dispatch-cancel feature. The handler reads
                            // invoiceRow when it is tapped, not when it was attached.
                            if (invoiceRow.get(0).getInt("id") > 0 && invoiceRow.get(0).getString("state").equalsIgnoreCase("sale") && ModulesConfig.IsInstalled("feature_secondary_dispatch_cancel", mContext)) {
                                cancel_order.setVisibility(View.VISIBLE);
                                cancel_order.setOnClickListener(new SingleClickListener() {
                                    @Override
                                    public void onClicked(View v) throws Exception {
                                        callCancelOrder(invoiceRow.get(0));
                                    }
                                });
                            }
                        } else {
                            deliveredLyt.setVisibility(View.GONE);
                        }
                    }

                    if (invoiceRow.get(0).hasField("config_json")) {
                        // config_json is parsed as a JSON object. Malformed JSON throws into the
                        // outer catch and stops the rest of this render.
                        JSONObject config = new JSONObject(invoiceRow.get(0).getString("config_json"));

                        // A verified delivery swaps the status badge and text, and makes the
                        // delivered banner open showVerifiedDeliveryPopup with the invoice and
                        // partner.
                        if(config.has("delivery_verified") && config.getBoolean("delivery_verified")){
                            order_details_d_status_img.setImageResource(R.drawable.ic_verified_delivery);
                            order_details_d_status_txt.setText("VERIFIED DELIVERY");
                            order_details_d_status_txt.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                            deliveredLyt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showVerifiedDeliveryPopup(mContext,invoiceRow.get(0),partner);
                                }
                            });
                        }

                        if (config.has("inco_term")) {
                            incoLayout.setVisibility(View.VISIBLE);
                            inco_value.setText(config.getString("inco_term"));
                        } else {
                            incoLayout.setVisibility(View.GONE);
                        }

                        if (config.has("plant_name")) {
                            plantLayout.setVisibility(View.VISIBLE);
                            plant_value.setText(config.getString("plant_name"));
                        } else {
                            plantLayout.setVisibility(View.GONE);
                        }
                        if (config.has("channel")) {
                            channelLayout.setVisibility(View.VISIBLE);
                            channel_value.setText(config.getString("channel"));

                        } else {
                            channelLayout.setVisibility(View.GONE);
                        }

                        // A weight or measure row is added only when the key is present, non-blank
                        // and above zero. getString followed by getDouble lets numeric strings
                        // pass, while a non-numeric string throws into the outer catch. Example:
                        // "12.5" adds a row showing 12.5; "0" adds nothing.
                        if (config.has("totalWeight") && !config.getString("totalWeight").equalsIgnoreCase("") && config.getDouble("totalWeight") > 0) {
                            AddPriceComponent(tax_lyt, "totalWeight", config.getDouble("totalWeight"));
                        }

                        if (config.has("totalMeasure") && !config.getString("totalMeasure").equalsIgnoreCase("") && config.getDouble("totalMeasure") > 0) {
                            AddPriceComponent(tax_lyt, "totalMeasure", config.getDouble("totalMeasure"));
                        }
                    }
					
					  /*Order Items*/
                    prodslist.removeAllViews();
                    // Appends one view per invoice line into the list cleared just above. It also
                    // resets total_delivered_price whenever the invoice has lines.
                    showProductsNew(getActivity(), invoiceRow.get(0).getInt("id"), prodslist, isDelivered);

                    /*Payments*/
                    paymentList.removeAllViews();
                    // Text form of the rounded total. The advance-payment path below reparses it
                    // with Double.parseDouble.
                    total_price = MathHelper.roundFloat(invoiceRow.get(0).getFloat("amount_total")).toString();
                    if (invoiceRow.get(0).getString("d_status").equalsIgnoreCase("delivered")) {
                        total_delivered_price = total_delivered_price - invoiceRow.get(0).getFloat("scheme_discount");
                    }
                    Double payableAmount = 0.0, pendingAmount = 0.0;
                    String orderID = invoiceRow.get(0).getInt("id") + "";
                    // Worked example: with advance payment installed and not delivered,
                    // total_price "100" and tax_source 0.4 give payable 100, pending 100.4, and
                    // paid 100 − 100.4 + 0.4 = 0. In every other case the payable amount is
                    // total_delivered_price.
                    if (ModulesConfig.IsInstalled("feature_advance_payment", mContext) && !isDelivered) {
                        payableAmount = Double.parseDouble(total_price);
                    } else {
                        payableAmount = total_delivered_price;
                    }
                    double roundingOffAmount = 0.0;
                    if (invoiceRow.get(0).hasField("tax_source")) {
                        roundingOffAmount = invoiceRow.get(0).getDouble("tax_source");
                    }
                    pendingAmount = payableAmount + roundingOffAmount;
                    paidLyt.setVisibility(View.GONE);
                    pendingLyt.setVisibility(View.GONE);
                    paidValueLayout.setVisibility(View.GONE);
                    pendingPrice.setText(MathHelper.round(pendingAmount, 2) + "");
                    if (ModulesConfig.IsInstalled("feature_advance_payment", mContext) && !isDelivered) {
                        totalPaid.setText(MathHelper.round((Double.parseDouble(total_price) - pendingAmount + roundingOffAmount), 2) + "");

                    } else {
                        totalPaid.setText(MathHelper.round((total_delivered_price - pendingAmount + roundingOffAmount), 2) + "");

                    }
                    // Math.round gives a long, so any pending amount below 0.5 counts as zero. For
                    // example, 0.3 rounds to 0 and hides the pending rows.
                    if (Math.round(pendingAmount) == 0) {
                        pendingLyt.setVisibility(View.GONE);
                        paidValueLayout.setVisibility(View.GONE);
                    }

                    // Hide the payment section
                    paymentTxv.setVisibility(View.GONE);
                    pendingLyt.setVisibility(View.GONE);
                    paidLyt.setVisibility(View.GONE);
                    paymentTxv.setVisibility(View.GONE);
                    paidValueLayout.setVisibility(View.GONE);

                    // Return invoices hide the payment rows once more.
                    if (invoiceRow.get(0).hasField("order_type") && invoiceRow.get(0).getString("order_type").equalsIgnoreCase("return")) {
                        pendingLyt.setVisibility(View.GONE);
                        paidValueLayout.setVisibility(View.GONE);
                        paymentTxv.setVisibility(View.GONE);

                    }
                    AppScope scope = new AppScope(mContext);
                    // Registers an activity-result handler on the main activity. Gallery picks
                    // (Crop.REQUEST_PICK) and captures (code 1, read back from temp.jpg) go to
                    // cropping. Crop results (UCrop.REQUEST_CROP) are saved and followed by a
                    // sync. Code 404 reports a crop failure. Any non-OK result shows the
                    // invalid-response toast whatever the code. The invoiceRow field is read when
                    // a result arrives.
                    scope.main().setResponseListener(new ResponseListener() {

                        @Override
                        public void ResultResponse(int requestCode, int resultCode, Intent data) throws Exception {
                            if (resultCode == Activity.RESULT_OK) {
                                if (requestCode == Crop.REQUEST_PICK) {
                                    Uri imageUri = data.getData();
                                    CameraHelper.beginCrop(mContext, imageUri, 2);

                                } else if (requestCode == 1) {
                                    File out = FileHelper.getLocalFile(mContext, "temp.jpg");
                                    if (out.exists()) {
                                        Uri imageUri = Uri.fromFile(out);

                                        CameraHelper.beginCrop(mContext, imageUri, 2);
                                    } else
                                        Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                } else if (requestCode == UCrop.REQUEST_CROP) {
                                    // The cropped bitmap goes through handleCrop with 360 and is
                                    // stored as "pc_" plus the current epoch milliseconds plus
                                    // ".jpg". On success, the invoice row is updated with an empty
                                    // value set, SalesOfficerTrackService syncs in the task
                                    // callable, and the page re-renders afterwards.
                                    Bitmap bitmap = CameraHelper.handleCrop(data, 360);
                                    if (bitmap != null) {
                                        String fname = "pc_" + (new Date()).getTime() + ".jpg";
                                        FileHelper.StoreImage(mContext, bitmap, fname);
                                        OEValues values = new OEValues();
                                        db(mContext).update(values, invoiceRow.get(0).getInt("id"));
                                        PerformAsyncTask(mContext, "Uploading Photo", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                SalesOfficerTrackService.performSync(getActivity());

                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                Toast.makeText(mContext, "Image Uploaded Successfully", Toast.LENGTH_SHORT).show();
                                                renderPage();
                                                return null;
                                            }
                                        });
                                    } else
                                        Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                } else if (requestCode == 404) {
                                    Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    attachment_lyt.setVisibility(View.GONE);
                    return_lyt.setVisibility(View.GONE);
                    billOfSupplyPrint.setVisibility(View.GONE);

                    // The print handler is attached only with module_printer installed.
                    if (ModulesConfig.IsInstalled("module_printer", mContext)) {
                        print.setVisibility(View.VISIBLE);
                        print.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                ShowPrintPopup();
                            }
                        });
                    } else {
                        print.setVisibility(View.GONE);
                    }


                    /*Delivery date and delivery options*/
                    if (isDelivered && invoiceRow.get(0).hasField("date_delivered")) {
                        // The delivery date shows only for delivered invoices that have
                        // date_delivered. It is converted from the Android day format to the
                        // display day format.
                        delivery_date_lyt.setVisibility(View.VISIBLE);
                        delivery_date.setText(OEDate.convertToDisplayDate(invoiceRow.get(0).getLocalDate("date_delivered"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    } else {
                        delivery_date_lyt.setVisibility(View.GONE);

                    }
                    expected_delivery_lyt.setVisibility(View.GONE);
                    notDelivered.setVisibility(View.GONE);
                    // Once the invoice is delivered, the deliver button is hidden. Before that it
                    // shows only with the invoice delivery feature.
                    if (isDelivered) {
                        deliver.setVisibility(View.GONE);

                    } else {
                        if (ModulesConfig.IsInstalled("feature_invoice_delivery", mContext)) {
                            deliver.setVisibility(View.VISIBLE);
                        } else {
                            deliver.setVisibility(View.GONE);
                        }
                    }


                    // Shows the print entry whatever the module_printer check above decided. The
                    // click handler is still attached only inside that check.
                    print.setVisibility(View.VISIBLE);
                    // Attached whether or not the button is visible. With the delivery
                    // confirmation feature, a tap opens the proof-of-delivery popup. Otherwise a
                    // confirm dialog sets d_status to delivered locally, syncs the invoice,
                    // re-renders, and closes the dialog.
                    deliver.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            if (ModulesConfig.IsInstalled("feature_delivery_confirmation", mContext)) {
                                showProofOfDeliveryPopup(partner);
                            } else {
                                ShowAlertDialog(mContext, "Confirm Delivery", "Are you sure you want to deliver this Invoice?", "Deliver", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        try {
                                            OEValues values = new OEValues();
                                            values.put("d_status", "delivered");
                                            AccountInvoicesDB accountInvoicesDB = new AccountInvoicesDB(mContext);
                                            // The delivered status is written locally and marked
                                            // UN_SYNCED before the sync call runs.
                                            accountInvoicesDB.update(values, invoiceRow.get(0).getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                            PerformAsyncTask(mContext, "Syncing Invoice", new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    AccountInvoicesDB.SyncIndividualInvoice(mContext, invoiceRow.get(0));
                                                    return null;
                                                }
                                            }, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    // The re-render shows the delivered state. The
                                                    // dialog is dismissed only after it, in the UI
                                                    // callable.
                                                    renderPage();
                                                    sDialog.dismiss();
                                                    return null;
                                                }
                                            });


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }, "Cancel", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();

                                    }
                                });
                            }
                        }

                    });

                    edit.setVisibility(View.GONE);
                    invoicesLayout.setVisibility(View.GONE);
                }
            }else{
                // Reached only when the arguments are missing or lack order_mid.
                ShowAlertDialog(mContext,"Error","Could not Fetch "+ LabelConfigModel.SecondaryNewOrder.toUpperCase() +" Details");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one label and value row to ll. Both halves have weight 1 and 13dip grey text; the
     * label is right-aligned and the value centred. The value shows the currency symbol and the
     * value rounded to 2 places, coloured green above zero and pink at zero or below. Example:
     * label "totalWeight" with value 12.5 reads "totalWeight  <symbol> 12.5" in green.
     */
    private void AddPriceComponent(LinearLayout ll, String label, Double value){
        LinearLayout row = new LinearLayout(mContext);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER);

        TextView labelTxv = new TextView(mContext);
        labelTxv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        labelTxv.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        labelTxv.setTextColor(mContext.getResources().getColor(R.color.greysubheading));
        labelTxv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        labelTxv.setText(label);

        TextView valueTxv = new TextView(mContext);
        valueTxv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        valueTxv.setGravity(Gravity.CENTER);
        valueTxv.setTextColor(mContext.getResources().getColor(R.color.greysubheading));
        valueTxv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        valueTxv.setText(MainActivity.currency_symbol + " " + MathHelper.round(value, 2));
        // renderPage calls this only with positive values, so rows from there are always green.
        if(value > 0){
            valueTxv.setTextColor(mContext.getResources().getColor(R.color.textColorGreen));
        }else{
            valueTxv.setTextColor(mContext.getResources().getColor(R.color.colorPink));
        }
        row.addView(labelTxv);
        row.addView(valueTxv);
        ll.addView(row);
    }

    /**
     * Read-only summary of a verified delivery: date, invoice number, verification type from
     * config_json, a proof image, and the recipient's name and phone from the partner. Closing or
     * dismissing clears the dim.
     */
    private void showVerifiedDeliveryPopup(Context context,OEDataRow invoice,OEDataRow partner) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.delivery_verification_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView delivery_date = popupView.findViewById(R.id.deliveryDate);
        TextView invoice_number = popupView.findViewById(R.id.invoiceNumber);
        TextView verification_type = popupView.findViewById(R.id.verificationType);
        TextView name_of_recipient = popupView.findViewById(R.id.recipientName);
        TextView number_of_recipient = popupView.findViewById(R.id.recipientNumber);
        ImageView img_verification = popupView.findViewById(R.id.deliveryImage);
        Button closeButton = popupView.findViewById(R.id.closeButton);

        if(invoice.hasField("date_delivered")){
            delivery_date.setText(OEDate.convertToDisplayDate(invoice.getLocalDate("date_delivered"),OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
        }else{
            delivery_date.setVisibility(View.GONE);
        }

        if(invoice.hasField("invoice_no")){
            invoice_number.setText(invoice.getString("invoice_no"));
        }else{
            invoice_number.setVisibility(View.GONE);
        }
        String type = "";
        if(invoice.hasField("config_json")){
            try {
                JSONObject config = new JSONObject(invoice.getString("config_json"));
                // A type stored as JSON null reads back from getString as the text "null", hence
                // the string test. A missing or null type shows "NA".
                if(config.has("type") && !config.getString("type").equalsIgnoreCase("null") && !config.getString("type").equals(null)){
                    verification_type.setText(config.getString("type").toUpperCase(Locale.ROOT));
                    type = config.getString("type");
                }else{
                    verification_type.setText("NA");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // OTP verifications show no image. Any other type, including none, shows the first gallery
        // image whose order_id equals the invoice id, and hides the view when there is none.
        if(type.equalsIgnoreCase("otp")){
            img_verification.setVisibility(View.GONE);
        }else{
            try {
                OrdersGalleryDB ordersGalleryDB = new OrdersGalleryDB(context);
                List<OEDataRow> images = ordersGalleryDB.selectRaw("order_id = "+ invoice.getInt("id"));
                if(images != null && images.size() > 0){
                    OrdersGalleryDB.DisplayImage(context,img_verification,images.get(0));
                }else{
                    img_verification.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String name = "";
        // The name prefers a non-empty ref over name, and the number prefers mobile over phone.
        // Both default to empty text.
        if(partner.hasField("ref") && !partner.getString("ref").equalsIgnoreCase("")){
            name = partner.getString("ref");
        }else if(partner.hasField("name") && !partner.getString("name").equalsIgnoreCase("")){
            name = partner.getString("name");
        }

        String phone_number = "";
        if(partner.hasField("mobile") && !partner.getString("mobile").equalsIgnoreCase("")){
            phone_number = partner.getString("mobile");
        }else if(partner.hasField("phone") && !partner.getString("phone").equalsIgnoreCase("")){
            phone_number = partner.getString("phone");
        }

        name_of_recipient.setText(name);
        number_of_recipient.setText(phone_number);

        closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        scope.main().mainframe.getForeground().setAlpha(220);
        // The frame is dimmed right away, and showing the window is posted to the drawer layout's
        // queue, so it runs after the current UI pass.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Asks the server to cancel a dispatched order through cancel_dispatched_order, passing the
     * invoice id as order_id. The work callable leaves its outcome in cancel_order_error_message.
     * The UI callable shows an alert for anything other than "success", a success dialog
     * otherwise, and re-renders either way.
     */
    private void callCancelOrder(OEDataRow orderRow){
        PerformAsyncTask(mContext, "Cancelling Order . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject args = new JSONObject();
                args.put("order_id", orderRow.getInt("id"));
                OdooSyncResponse syncResponse = new OdooSyncResponse();

                // The default message stays when the response has neither an error nor a
                // recognised result.
                cancel_order_error_message = "Failed to cancel Order, contact support team!";

                syncResponse = new OrdersDB(mContext).callMethod("cancel_dispatched_order", args, syncResponse);

                if (syncResponse.get().error != null) {
                    cancel_order_error_message = syncResponse.get().error.getErrorMessage();
                } else if (syncResponse.get().result != null && syncResponse.get().result.getString("result").equalsIgnoreCase("order_cancelled")) {
                    // On "order_cancelled", the local orders row with this id is set to state
                    // "cancel" and marked SYNCED.
                    OEValues values = new OEValues();
                    values.put("state", "cancel");
                    new OrdersDB(mContext).update(values, orderRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                    cancel_order_error_message = "success";
                } else if (syncResponse.get().result != null && syncResponse.get().result.getString("status").equalsIgnoreCase("error")) {
                    // For status "error", the comments field is parsed as JSON and its
                    // ErrorDetails appended to the message. A missing key or bad JSON throws out
                    // of the work callable.
                    cancel_order_error_message = "Failed to get E-invoice, contact support team. Details : " + (new JSONObject(syncResponse.get().result.getString("comments"))).getString("ErrorDetails");
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The comparison ignores case, matching how "success" is set above.
                if (!cancel_order_error_message.equalsIgnoreCase("success")) {
                    ShowAlertDialog(mContext, "Oops!", cancel_order_error_message);
                } else {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Complete")
                            .setContentText("Order has been cancelled")
                            .show();
                }
                renderPage();
                return null;
            }
        });
    }

    /**
     * Fetches the e-invoice for an order through getEinvoiceForOrder. On completed or cancelled,
     * the local e-invoice record for that order is replaced with the returned order_id, signed_qr,
     * status and irn. On error, a message is built from the comments. The UI step toggles
     * hasEinovice, reports the result and re-renders.
     */
    private void loadEInvoice(OEDataRow orderRow) {
        PerformAsyncTask(mContext, "Fetching E-Invoice", new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject args = new JSONObject();
                args.put("order_id", orderRow.getInt("id"));
                OdooSyncResponse syncResponse = new OdooSyncResponse();

                einvoice_error_message = "Failed to get E-invoice, contact support team.";

                syncResponse = new OrderEInvoiceDB(mContext).callMethod("getEinvoiceForOrder", args, syncResponse);

                if (syncResponse.get().error != null) {
                    einvoice_error_message = syncResponse.get().error.getErrorMessage();
                } else if (syncResponse.get().result != null && (syncResponse.get().result.getString("status").equalsIgnoreCase("completed") || syncResponse.get().result.getString("status").equalsIgnoreCase("cancelled"))) {
                    // Only the order id, signed QR, status and IRN from the result are stored
                    // locally.
                    OEValues values = new OEValues();
                    values.put("order_id", syncResponse.get().result.getString("order_id"));
                    values.put("signed_qr", syncResponse.get().result.getString("signed_qr"));
                    values.put("status", syncResponse.get().result.getString("status"));
                    values.put("irn", syncResponse.get().result.getString("irn"));
                    // Every existing row for the order_id is deleted before create, so a
                    // successful fetch leaves exactly one local e-invoice row for that order.
                    new OrderEInvoiceDB(mContext).RemoveDataRaw("order_id=" + syncResponse.get().result.getString("order_id"));
                    new OrderEInvoiceDB(mContext).create(values);
                    if(syncResponse.get().result.getString("status").equalsIgnoreCase("cancelled")){
                        einvoice_error_message = "E-invoice has been cancelled!!";
                    }else{
                        einvoice_error_message = "success";
                    }
                } else if (syncResponse.get().result != null && syncResponse.get().result.getString("status").equalsIgnoreCase("error")) {
                    einvoice_error_message = "Failed to get E-invoice, contact support team.";

                    // Example: comments of {u'error': {u'details': u'Bad value'}} become {'error':
                    // {'details': 'Bad value'}}, which org.json parses because it accepts
                    // single-quoted strings. The details text then replaces the whole message.
                    try{
                        // The comments field may hold Python-style unicode literals
                        JSONObject jsonObject = new JSONObject(syncResponse.get().result.getString("comments").replace("u'","'").replace("u\"","\""));
                        String api_error_message = einvoice_error_message;
                        if(jsonObject.has("error") && jsonObject.getJSONObject("error").has("details")) {
                            String details = jsonObject.getJSONObject("error").getString("details");
                            einvoice_error_message = details;
                        } else if(jsonObject.has("ErrorDetails")){
                            // ErrorDetails is appended rather than used alone, giving "Failed to
                            // get E-invoice, contact support team. Details : <text>".
                            String details = jsonObject.getString("ErrorDetails");
                            einvoice_error_message += " Details : " + details;
                        }
                    }catch (Exception e){
                        // If the comments cannot be parsed, the generic message set above is kept.
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // A cancelled e-invoice also lands here, since its message is not "success".
                if (!einvoice_error_message.equalsIgnoreCase("success")) {
                    ShowAlertDialog(mContext, "Oops!", einvoice_error_message);
                    hasEinovice = false;
                } else {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Complete")
                            .setContentText("E-invoice generated, you can print/share the PDF with QR.")
                            .show();
                    hasEinovice = true;
                }
                renderPage();
                return null;
            }
        });
    }

    /**
     * Delegates to FileHelper to start image capture with this fragment's context.
     */
    final void uploadImage() {
        FileHelper.imageCaptureIntent(mContext);
    }
    /**
     * Static full-screen viewer for a stored image. It resolves fname under the "salesdiary"
     * folder of the app's external files directory, shows it in a TouchImageView, and restores the
     * dim on dismiss. Only a context whose AppScope reaches the main activity is needed.
     */
    public static void showFullImagePopup(Context context, String fname) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.notification_detail, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TouchImageView img_notification = (TouchImageView) popupView.findViewById(R.id.notification_img);

        // Example: fname "pc_1.jpg" becomes "<external files dir>/salesdiary/pc_1.jpg", parsed as
        // a Uri without a scheme.
        img_notification.setImageURI(android.net.Uri.parse(new File(context.getExternalFilesDir("salesdiary") + "/" + fname).toString()));

        popupWindow.setFocusable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

        AppScope scope = new AppScope(context);
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Renders each line of the invoice as one inflated row in layout: a type tag and product
     * label, quantity with unit and net unit price, line value, discount, scheme discount and
     * rewards. Lines are fetched with invoice_id equal to orderId and kept in productslist for
     * printing.
     */
    private void showProductsNew(Context context, Integer orderId, LinearLayout layout, boolean isDelivered) throws Exception {
        AccountInvoiceLinesDB invoiceLinesDB = new AccountInvoiceLinesDB(context);

        String[] params = {orderId + ""};
        productslist = invoiceLinesDB.select("invoice_id = ?   ", params);
        if (productslist.size() > 0) {
            // Reset only when lines exist. An invoice without lines keeps the previous value.
            total_delivered_price = 0.0;
            int num = 1;
            for (final OEDataRow row : productslist) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout container = (RelativeLayout) inflater.inflate(R.layout.order_details_item_layout_light, null);

                TextView productCodeTxv = (TextView) container.findViewById(R.id.productitem_code);
                TextView qtyTxv = (TextView) container.findViewById(R.id.productitem_qty);
                EditText reusable = (EditText) container.findViewById(R.id.reusable_qty);
                TextView productValTxv = (TextView) container.findViewById(R.id.productitem_value);
                LinearLayout listHeader = (LinearLayout) container.findViewById(R.id.listHeader);
                TextView preTextValue = (TextView) container.findViewById(R.id.productitem_value_before_tax);
                TextView rewardsValue = (TextView) container.findViewById(R.id.reward_value);
                LinearLayout taxLayout = (LinearLayout) container.findViewById(R.id.taxLayout);
                RelativeLayout parent = (RelativeLayout) container.findViewById(R.id.parentLayout);
                TextView marginDetails = (TextView) container.findViewById(R.id.marginDetails);
                TextView serialNumberText = (TextView) container.findViewById(R.id.serialNumberText);
                ImageView deleteItem = (ImageView) container.findViewById(R.id.deleteItem);

                deleteItem.setVisibility(View.GONE);

                reusable.setVisibility(View.GONE);

                // Only the first row shows the column header. Even rows get a very light blue
                // background and odd rows white, giving alternating stripes.
                if (num == 1) {
                    listHeader.setVisibility(View.VISIBLE);
                } else {
                    listHeader.setVisibility(View.GONE);

                }

                if (num % 2 == 0) {
                    parent.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_blue));

                } else {
                    parent.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                }
                String foc_code = "";

                // A FOC line is labelled with the product it is free with. The loop finds the line
                // whose product_id matches this foc_product_id and takes its default code; the
                // first match wins, and any lookup error gives "ERR".
                if (row.getBoolean("foc")) {
                    for (OEDataRow rw : productslist) {
                        try {
                            if (row.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(rw.getM2ORecord("product_id").getValue())) {
                                foc_code = OEM2ORecord.CheckMany2OneFieldData(rw, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception e) {
                            foc_code = "ERR";
                            break;
                        }
                    }
                } else if (row.hasField("type") && row.getString("type").equalsIgnoreCase("damaged") && row.hasField("foc_product_id") && row.getM2ORecord("foc_product_id").getValue() != null) {
                    // A damaged replacement line takes the code straight from its own
                    // foc_product_id.
                    foc_code = OEM2ORecord.CheckMany2OneFieldData(row, "foc_product_id", "default_code");
                }
                // Worked label example with default code A1, name Soap and FOC code B2. Code flag
                // only: "A1 (B2)". Name flag only: "Soap (B2)". Both flags: "A1 (B2) Soap".
                // Neither flag: "A1 (B2)". Without a FOC code the same cases give A1, Soap, "A1
                // Soap" and A1.
                String code = "";
                if (foc_code.equalsIgnoreCase("")) {
                    code = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "default_code");
                } else {
                    code = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "default_code") + " (" + foc_code + ")";
                }
                String productName = code;
                if (!ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    code = "";
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        code += " " + OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name");
                    } else {
                        if (foc_code.equalsIgnoreCase("")) {
                            code = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name");
                        } else {
                            code = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name") + " (" + foc_code + ")";
                        }
                    }
                }
                // With neither flag installed, the label falls back to productName, the code-based
                // label built before the flags were applied.
                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)){
                    code = productName;
                }

                if (row.hasField("reusable_qty") && row.getDouble("reusable_qty") > 0) {
                    reusable.setVisibility(View.VISIBLE);
                    reusable.setText("Reusable : " + row.getDouble("reusable_qty"));
                    reusable.setEnabled(false);
                }
                String type = "";
                // Tags are coloured bold HTML prefixes. damaged gives [REPLACE]; return gives
                // [RETURN]; sample gives [FREE] when tied to a scheme and [SAMPLE] otherwise;
                // promo with a scheme gives [PROMO]. Promo lines without a scheme and all other
                // types get no tag.
                if (row.hasField("type") && row.getString("type").equalsIgnoreCase("damaged")) {
                    type = "<font color=#F6A72C><b>[REPLACE]</b></font>";
                } else if (row.hasField("type") && row.getString("type").equalsIgnoreCase("return")) {
                    type = "<font color=#EF527A><b>[" + row.getString("type").toUpperCase() + "]</b></font>";
                } else if (row.hasField("type") && row.getString("type").equalsIgnoreCase("sample")) {
                    if (row.hasField("scheme_id") && row.getM2ORecord("scheme_id").getID() > 0) {
                        type = "<font color=#00A651><b>[FREE]</b></font>";
                    } else {
                        type = "<font color=#00A651><b>[" + row.getString("type").toUpperCase() + "]</b></font>";
                    }
                } else if (row.hasField("type") && row.getString("type").equalsIgnoreCase("promo") && row.hasField("scheme_id") && row.getM2ORecord("scheme_id").getID() > 0) {
                    type = "<font color=#00A651><b>[PROMO]</b></font>";
                }
                String htmlValue = type + code;

                // From API 24 fromHtml takes a flags argument. Older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    productCodeTxv.setText(Html.fromHtml(htmlValue, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    productCodeTxv.setText(Html.fromHtml(htmlValue));
                }
                String uomName = "";
                try {
                    // If the unit lookup fails, the unit text stays empty and the row still
                    // renders.
                    OEDataRow uomRow = row.getM2ORecord("uom_id").browse();
                    uomName = uomRow.getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                productValTxv.setText(MathHelper.round(row.getDouble("price_subtotal"), 2) + "");

                // Rewards show only for "normal" lines with the rewards feature installed. A
                // missing rewards field shows 0.
                if (ModulesConfig.IsInstalled("feature_retailer_rewards", mContext) && row.getString("type").equalsIgnoreCase("normal") ) {
                    rewardsValue.setVisibility(View.VISIBLE);
                    if(row.hasField("rewards")){
                        rewardsValue.setText("Rewards : " + row.getString("rewards"));
                    }else{
                        rewardsValue.setText("Rewards : " + "0");

                    }
                } else {
                    rewardsValue.setVisibility(View.GONE);
                }

                taxLayout.setVisibility(View.GONE);

                // Example: price_total 118 with price_subtotal 100 shows 118 and, on a second
                // line, "Pre Tax : 100". Equal values show a single figure. Double.equals compares
                // the exact stored values.
                if(row.hasField("price_total")){
                    String value = row.getDouble("price_total").equals(row.getDouble("price_subtotal")) ? MathHelper.round(row.getDouble("price_total"), 2) + "" : MathHelper.round(row.getDouble("price_total"), 2) + "\n Pre Tax : " + MathHelper.round(row.getDouble("price_subtotal"), 2);
                    productValTxv.setText(value);
                }

                String quantity = row.getInt("quantity") + "";

                double fixedCost = 0;
                if(row.hasField("fixed_cost")){
                    fixedCost = row.getDouble("fixed_cost");
                }
                // Unit price shown is price_unit less the percentage discount plus fixed_cost.
                // Example: 3 units, price_unit 50, discount 10, fixed_cost 2 gives "3 <unit> @
                // 47", from 50 − 5 + 2.
                qtyTxv.setText(quantity + " " + uomName + " @ " + MathHelper.round((row.getDouble("price_unit") - (row.getDouble("price_unit") * row.getDouble("discount") / 100)) + fixedCost, 2));
                // Sample lines never show a discount line, even with a discount set.
                if (row.hasField("discount") && row.getDouble("discount") > 0.0 && !row.getString("type").equalsIgnoreCase("sample")) {
                    marginDetails.setText(" Discount : " + MathHelper.round(row.getDouble("discount"), 2) + "%");
                } else{
                    marginDetails.setVisibility(View.GONE);
                }
                // The scheme discount is shown with roundConfig applied to the raw field text.
                if (row.hasField("scheme_discount") && row.getDouble("scheme_discount") > 0) {
                    preTextValue.setVisibility(View.VISIBLE);
                    preTextValue.setText("Scheme Dis : " + MathHelper.roundConfig(row.getString("scheme_discount")));
                } else {
                    preTextValue.setVisibility(View.GONE);
                }

                serialNumberText.setVisibility(View.GONE);
                layout.addView(container);
                num++;
            }
        }
    }


    /**
     * Returns a new AccountInvoicesDB bound to the fragment's activity. The context argument is
     * not used.
     */
    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        return new AccountInvoicesDB(getActivity());
    }

    /**
     * GRN entry popup. Submit writes the trimmed-non-empty text as grn onto the linked order,
     * found by the invoice's origin, and marks it UN_SYNCED. It then dismisses the popup and locks
     * the on-screen label with the new value, without a full re-render.
     */
    private void showGRNpopup(long invoice_id) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.grn_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageView closePopup = (ImageView) popupView.findViewById(R.id.closePopUp);
        EditText grnNumber = (EditText) popupView.findViewById(R.id.grnNumber);
        Button submit = (Button) popupView.findViewById(R.id.submit);

        closePopup.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank check trims, but the stored and displayed value is the text as typed.
                // For example, " G12 " is stored with its spaces.
                if (!grnNumber.getText().toString().trim().equalsIgnoreCase("")) {
                    OEValues values = new OEValues();
                    values.put("grn", grnNumber.getText().toString());
                    try {
                        OrdersDB ordersDB = new OrdersDB(mContext);
                        // The extra name != '' condition means an invoice with an empty origin
                        // updates no order row.
                        ordersDB.update(values, "name = ? and name != ''", new String[]{invoiceRow.get(0).getString("origin")}, OEDatabase.SYNC_STATUS.UN_SYNCED);
                        AppScope scope = new AppScope(getActivity());
                        scope.main().mainframe.getForeground().setAlpha(0);

                        popupWindow.dismiss();
                        grn_no.setText(grnNumber.getText().toString());
                        grn_no.setEnabled(false);
                        grn_no.setClickable(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(mContext, "GRN number is empty.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        popupWindow.setFocusable(true);

        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Prices one invoice line in place. It writes price_subtotal, price_tax, price_total and
     * tax_details back into invoiceLines, records per-tax amounts in taxes and non-product scheme
     * discounts in qps_discounts. Both maps are replaced at the start of every call, so afterwards
     * they hold this line's figures only. It reads delivery status from invoiceRow, which must
     * already be loaded.
     */
    public void CalculateAllTaxes(OEDataRow invoiceLines){
        taxes = new TreeMap<>();

        try {
            TaxMasterDB taxMasterDB = new TaxMasterDB(mContext);
            AccountTaxMappingDB accountTaxMappingDB = new AccountTaxMappingDB(mContext);
            AccountTaxDB accountTaxDB = new AccountTaxDB(mContext);
            qps_discounts = new TreeMap<>();
            int quantity = 0;
            boolean isDelivered = false;
            if(invoiceRow.get(0).hasField("d_status")){
                isDelivered = invoiceRow.get(0).getString("d_status").equalsIgnoreCase("delivered");
            }
            // For delivered invoices the delivered quantity is priced instead of the ordered one.
            // It is swapped into product_uom_qty here, and the original is put back at the end of
            // the priced branch.
            if(isDelivered){
                quantity = invoiceLines.getInt("product_uom_qty");
                invoiceLines.put("product_uom_qty", invoiceLines.getInt("qty_delivered"));
            }

            // Only normal, return and promo lines with product_uom_qty are priced. Every other
            // line gets zero amounts and empty details.
            if(invoiceLines.hasField("type") && (invoiceLines.getString("type").equalsIgnoreCase("normal") || invoiceLines.getString("type").equalsIgnoreCase("return") || invoiceLines.getString("type").equalsIgnoreCase("promo")) && invoiceLines.hasField("product_uom_qty")){

                // Worked example used below: price_unit 50 and quantity 4 give a gross value of
                // 200.
                double value = ((double) invoiceLines.getDouble("price_unit") * invoiceLines.getInt("product_uom_qty"));

                double fixedCost = 0;
                if(invoiceLines.hasField("fixed_cost")){
                    fixedCost = ((double) invoiceLines.getDouble("fixed_cost") * invoiceLines.getInt("product_uom_qty"));
                }

                double scheme_discount = 0;
                // For a line tied to a scheme with a positive scheme_discount, product-reward
                // schemes just apply the discount. Other reward types also add it into
                // qps_discounts under "<code> Discount", or under the scheme name when there is no
                // code.
                if(invoiceLines.hasField("scheme_id")&& invoiceLines.getM2ORecord("scheme_id").getID() != 0 && invoiceLines.hasField("scheme_discount") && invoiceLines.getDouble("scheme_discount") > 0){
                    SaleSchemeDB saleSchemeDB = new SaleSchemeDB(mContext);
                    OEDataRow scheme = saleSchemeDB.select(invoiceLines.getM2ORecord("scheme_id").getID());
                    if(scheme.hasField("reward_type") && scheme.getString("reward_type").equalsIgnoreCase("product")){
                        if(invoiceLines.hasField("scheme_discount")){
                            scheme_discount = invoiceLines.getDouble("scheme_discount");
                        }else{
                            scheme_discount = 0;
                        }
                    }else{
                        String code = "";
                        if(scheme.hasField("code")){
                            code = scheme.getString("code") + " Discount";
                        }else{
                            code = scheme.getString("name");
                        }

                        scheme_discount = invoiceLines.getDouble("scheme_discount");

                        // Accumulate the scheme discount per scheme; the line keeps its own discount
                        if(qps_discounts.containsKey(code)){
                            double previous = qps_discounts.get(code);
                            qps_discounts.put(code,previous + scheme_discount);
                        }else{
                            qps_discounts.put(code,scheme_discount);
                        }
                    }
                }else{
                    if(invoiceLines.hasField("scheme_discount")){
                        scheme_discount = invoiceLines.getDouble("scheme_discount");
                    }else{
                        scheme_discount = 0;
                    }
                }
                // The percentage discount is turned into an amount and added to the deduction.
                // Example: 5% of 50 over 4 units is 10; with a scheme discount of 10 and
                // fixed_cost 1 per unit, the value becomes 200 − 20 + 4 = 184.
                if(invoiceLines.hasField("discount")){
                    scheme_discount += (invoiceLines.getInt("product_uom_qty") * (invoiceLines.getDouble("price_unit") * invoiceLines.getDouble("discount") / 100));
                }
                value = value - scheme_discount + fixedCost;
                double taxTotal = 0, subTotal = value;
                String taxes_detail = "";
                // A zero quantity skips taxes altogether, which also protects the per-unit
                // divisions further down.
                if(invoiceLines.hasField("taxmaster_id") && invoiceLines.getInt("product_uom_qty") != 0){
                    // Failures while applying taxes keep the amounts computed so far
                    try {
                        int taxMasterID = invoiceLines.getM2ORecord("taxmaster_id").getID();

                        OEDataRow taxMaster = taxMasterDB.select(taxMasterID);

                        if(taxMaster.hasField("active") && taxMaster.getBoolean("active")){
                            // Tax-inclusive masters first strip tax from the value. A fixed amount
                            // is subtracted once for the whole line; a percentage divides it out.
                            // Example: 184 at 18 gives 184 / 1.18 ≈ 155.93, which becomes
                            // subTotal.
                            if(taxMaster.getBoolean("price_include")){
                                if(taxMaster.hasField("amount_type") && taxMaster.getString("amount_type").equalsIgnoreCase("fixed")){
                                    value = value - taxMaster.getDouble("amount");
                                }else{
                                    value = value / ((double)taxMaster.getDouble("amount")/100 + 1);
                                }
                            }
                            subTotal = value;

                            List<OEDataRow> taxMappings = accountTaxMappingDB.selectRaw("taxmaster_id = " + taxMasterID);

                            for(OEDataRow taxMapping : taxMappings){
                                if(taxMapping.hasField("tax_id")){
                                    OEDataRow taxRow = accountTaxDB.select(taxMapping.getM2ORecord("tax_id").getID());
                                    double tax_amount = 0;
                                    if(taxRow.hasField("active") && taxRow.getBoolean("active")){
                                        if(taxRow.hasField("amount_type")){
                                            // Each active mapped tax is computed separately: fixed
                                            // means quantity × amount, percentage means subTotal ×
                                            // amount / 100. Example: two 9% taxes on 155.93 give
                                            // about 14.03 each, a taxTotal near 28.07, and a line
                                            // total back near 184.
                                            if(taxRow.getString("amount_type").equalsIgnoreCase("fixed")) {
                                                tax_amount = invoiceLines.getInt("product_uom_qty") * taxRow.getDouble("amount");
                                            }else{
                                                tax_amount = subTotal * taxRow.getDouble("amount")/100;
                                            }
                                        }
                                        taxTotal += tax_amount;
                                    }

                                    // Inactive taxes still get a key with a zero amount and appear
                                    // in the detail text as 0.
                                    if (taxes.containsKey(taxRow.getString("description"))) {
                                        double taxVal = taxes.get(taxRow.getString("description"));
                                        taxes.put(taxRow.getString("description"), taxVal + tax_amount);
                                        taxes_detail += taxRow.getString("description") + " : " + MathHelper.round(tax_amount, 2) + " | ";
                                    }else{
                                        taxes.put(taxRow.getString("description"),tax_amount);
                                        taxes_detail += taxRow.getString("description") + " : " + MathHelper.round(tax_amount, 2) + " | ";

                                    }
                                }
                            }
                            // The detail text is prefixed with a per-unit figure: the pre-tax
                            // price for inclusive masters, the taxed price for exclusive ones. In
                            // the example, 155.93 / 4 ≈ 38.98 pre-tax.
                            if(taxMappings.size() > 0){
                                if(taxMaster.getBoolean("price_include")) {
                                    taxes_detail = "Pre Tax : " + MathHelper.round(subTotal / invoiceLines.getInt("product_uom_qty"), 2) + " | " + taxes_detail;
                                }else{
                                    taxes_detail = "Taxed : " + MathHelper.round((subTotal + taxTotal) / invoiceLines.getInt("product_uom_qty"), 2) + " | " + taxes_detail;

                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Without an active tax master, taxTotal stays 0 and the line total equals the
                // discounted value.
                value = subTotal + taxTotal;

                invoiceLines.put("price_subtotal", subTotal);
                invoiceLines.put("price_tax", taxTotal);
                invoiceLines.put("price_total", value);
                invoiceLines.put("tax_details", taxes_detail);
                if(isDelivered){
                    invoiceLines.put("product_uom_qty", quantity);
                }
            }else{
                invoiceLines.put("price_subtotal", 0);
                invoiceLines.put("price_tax", 0);
                invoiceLines.put("price_total", 0);
                invoiceLines.put("tax_details", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receipt chooser built on the price list popup layout. Headers are relabelled and unused
     * columns hidden. Each receipt row shows its id, rounded amount and upper-cased payment type,
     * and tapping it opens a receipt print view for that receipt.
     */
    private void showReceiptPopup(List<OEDataRow> receipts) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.price_list_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout itemsView = (LinearLayout) popupView.findViewById(R.id.itemsView);
        TextView priceListName = (TextView) popupView.findViewById(R.id.priceListName);
        TextView discount = (TextView) popupView.findViewById(R.id.discountHeader);
        TextView fixedCost = (TextView) popupView.findViewById(R.id.fixedCostHeader);
        TextView finalprice = (TextView) popupView.findViewById(R.id.finalPriceHeader);
        TextView productNameHeader = (TextView) popupView.findViewById(R.id.productHeader);
        TextView fixedPriceTv = (TextView) popupView.findViewById(R.id.startingPriceLabel);
        TextView fixedMarginTv = (TextView) popupView.findViewById(R.id.marginHeader);

        productNameHeader.setText("Receipt Number");
        fixedPriceTv.setText("Amount");
        fixedMarginTv.setText("Type");

        discount.setVisibility(View.GONE);
        fixedCost.setVisibility(View.GONE);
        finalprice.setVisibility(View.GONE);

        ImageView closePopup = (ImageView) popupView.findViewById(R.id.closePopUp);
        priceListName.setText("Receipt Print");
        closePopup.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        itemsView.removeAllViews();
        for (OEDataRow row : receipts) {
            LayoutInflater inflaterList = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout itemContainer = (LinearLayout) inflaterList.inflate(R.layout.price_list_item_view, null);
            LinearLayout rowLayout = (LinearLayout) itemContainer.findViewById(R.id.rowLayout);
            TextView productName = (TextView) itemContainer.findViewById(R.id.productName);
            TextView fixedPrice = (TextView) itemContainer.findViewById(R.id.fixedPrice);
            TextView margin = (TextView) itemContainer.findViewById(R.id.margin);
            TextView discount_percent = (TextView) itemContainer.findViewById(R.id.discount);
            TextView rowFixedCost = (TextView) itemContainer.findViewById(R.id.fixedCost);
            TextView finalPrice = (TextView) itemContainer.findViewById(R.id.finalPrice);
            discount_percent.setVisibility(View.GONE);
            rowFixedCost.setVisibility(View.GONE);
            finalPrice.setVisibility(View.GONE);

            productName.setText(row.getInt("id") + "");
            fixedPrice.setText(MathHelper.roundConfig(row.getString("amount")) + "");
            margin.setText(row.getString("payment_type").toUpperCase());


            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The invoice is reloaded here by mid from the arguments, while renderPage
                        // matches the same argument against id.
                        List<OEDataRow> orders = db(getActivity()).select("mid = ?", new String[]{bundle.getString("order_mid") + ""});
                        ReceiptPrintWebView receiptPrintWebView = new ReceiptPrintWebView(mContext, orders.get(0), row);
                        new AppScope(mContext).main().startChildFragment(receiptPrintWebView, null, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The popup closes even when opening the receipt view failed.
                    popupWindow.dismiss();
                }
            });
            itemsView.addView(itemContainer);
        }

        popupWindow.setFocusable(true);

        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
    }


    /**
     * Proof-of-delivery popup. The user picks OTP or signature confirmation. The OTP path sends a
     * code to a chosen contact and checks six typed digits against it; the signature path keeps
     * the drawn bitmap in sign. Contacts are gathered only for partners with a positive id.
     */
    private void showProofOfDeliveryPopup(OEDataRow partner) throws Exception {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.proof_of_delivery_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageView closePopup = (ImageView) popupView.findViewById(R.id.closePopUp);
        final EditText ed1 = (EditText) popupView.findViewById(R.id.verification_first);
        final EditText ed2 = (EditText) popupView.findViewById(R.id.verification_second);
        final EditText ed3 = (EditText) popupView.findViewById(R.id.verification_third);
        final EditText ed4 = (EditText) popupView.findViewById(R.id.verification_fourth);
        final EditText ed5 = (EditText) popupView.findViewById(R.id.verification_fifth);
        final EditText ed6 = (EditText) popupView.findViewById(R.id.verification_sixth);
        Button btnVerify = popupView.findViewById(R.id.btn_verification);
        Button cancel = popupView.findViewById(R.id.cancel);
        Button confirm_delivery = popupView.findViewById(R.id.confirmDelivery);
        LinearLayout verifiedOTPLayout = popupView.findViewById(R.id.verifiedOTPLayout);
        LinearLayout otpEditTextLayout = popupView.findViewById(R.id.otpEditTextLayout);
        LinearLayout buttonLayout = popupView.findViewById(R.id.buttonLayout);
        LinearLayout verifyOTPLayout = popupView.findViewById(R.id.otpVerification);
        LinearLayout signatureDrawLayout = popupView.findViewById(R.id.signatureDrawLayout);
        RelativeLayout signature_upload = popupView.findViewById(R.id.signature_upload);
        ModifiedSearchableSpinner confirmationTypeSpinner = popupView.findViewById(R.id.confirmationTypeSpinner);
        ModifiedSearchableSpinner contactSpinner = popupView.findViewById(R.id.contactSpinner);
        LinearLayout otpVerificationLayout = popupView.findViewById(R.id.otpVerificationLayout);
        TextView sendOTP = popupView.findViewById(R.id.sendOTP);

        // Each box moves focus to the next once it holds a character. The sixth box has no
        // watcher, and deleting never moves focus back.
        ed1.requestFocus();
        ed1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (ed1.getText().length() > 0) {
                    ed2.requestFocus();
                }
            }
        });

        ed2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (ed2.getText().length() > 0) {
                    ed3.requestFocus();
                }
            }
        });

        ed3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (ed3.getText().length() > 0) {
                    ed4.requestFocus();
                }
            }
        });

        ed4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (ed4.getText().length() > 0) {
                    ed5.requestFocus();
                }
            }
        });

        ed5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (ed5.getText().length() > 0) {
                    ed6.requestFocus();
                }
            }
        });

        // All method-specific sections start hidden. The type spinner's initial selection callback
        // then opens the OTP section, since position 0 is OTP.
        verifyOTPLayout.setVisibility(View.GONE);
        signature_upload.setVisibility(View.GONE);
        signatureDrawLayout.setVisibility(View.GONE);
        otpVerificationLayout.setVisibility(View.GONE);

        List<SpinnerObject> confirmation_types = new ArrayList<>();
        List<SpinnerObject> contactList = new ArrayList<>();

        // Positions matter: the handler below treats 0 as OTP and any other position as signature.
        confirmation_types.add(new SpinnerObject(0,"OTP Verification"));
        confirmation_types.add(new SpinnerObject(1,"Signature"));

        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter(
                mContext,R.layout.spinner_item_newui, confirmation_types);

        int i = 0;

        // Contact order: partner phone, partner mobile, then each child contact (parent_id equal
        // to the partner id) with phone before mobile, each as "Name[number]" with blank numbers
        // skipped. The partner label prefers ref whenever that field exists, even when empty.
        if(partner.getInt("id") > 0){
            String partnerName;
            if(partner.hasField("ref")) {
                partnerName = partner.getString("ref");
            }else{
                partnerName = partner.getString("name");
            }

            if(partner.hasField("phone") && !partner.getString("phone").equalsIgnoreCase("")){
                contactList.add(new SpinnerObject(i,partnerName + "[" + partner.getString("phone") + "]"));
                i++;
            }
            if(partner.hasField("mobile") && !partner.getString("mobile").equalsIgnoreCase("")){
                contactList.add(new SpinnerObject(i,partnerName + "[" + partner.getString("mobile") + "]"));
                i++;
            }

            ContactDB contactDB = new ContactDB(mContext);
            List<OEDataRow> contacts = contactDB.selectRaw("parent_id = " + partner.getInt("id"));
            if(contacts != null && contacts.size() > 0){
                for(OEDataRow contact : contacts){
                    if(contact.hasField("name") && (contact.hasField("phone") || contact.hasField("mobile"))) {
                        String contact_name = contact.getString("name");
                        if(contact.hasField("phone") && !contact.getString("phone").equalsIgnoreCase("")){
                            contactList.add(new SpinnerObject(i,contact_name + "[" + contact.getString("phone") +"]"));
                            i++;
                        }
                        if(contact.hasField("mobile") && !contact.getString("mobile").equalsIgnoreCase("")){
                            contactList.add(new SpinnerObject(i,contact_name + "[" + contact.getString("mobile") +"]"));
                            i++;
                        }
                    }
                }
            }
        }

        confirmationTypeSpinner.setAdapter(adapter);

        ArrayAdapter<SpinnerObject> contactAdapter = new ArrayAdapter(
                mContext,R.layout.spinner_item_newui, contactList);

        contactSpinner.setAdapter(contactAdapter);

        // Entries look like "Name[number]"
        if(contactList.size() > 0){
            // Example: "Main Shop[98765]" splits on "[" into "Main Shop" and "98765]", and
            // removing "]" leaves 98765 as the preselected number.
            String value = contactList.get(0).getValue();
            String[] toSplit = value.split("\\[");

            if(toSplit.length > 1) {
                String number = toSplit[1].replace("]", "");
                selectedNumberForOTP = number;
                otpContact = value;
            }
        }

        contactSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = contactList.get(position).getValue();
                String[] toSplit = value.split("\\[");
                if(toSplit.length > 1) {
                    String number = toSplit[1].replace("]", "");
                    selectedNumberForOTP = number;
                }
                // otpContact follows every selection. selectedNumberForOTP keeps its previous
                // value when no number can be parsed.
                otpContact = value;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        confirmationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    verifyOTPLayout.setVisibility(View.VISIBLE);
                    signature_upload.setVisibility(View.GONE);
                    signatureDrawLayout.setVisibility(View.GONE);
                    otpVerificationLayout.setVisibility(View.GONE);
                    deliveryConfirmationType = "otp";
                }else {
                    verifyOTPLayout.setVisibility(View.GONE);
                    signature_upload.setVisibility(View.GONE);
                    signatureDrawLayout.setVisibility(View.VISIBLE);
                    otpVerificationLayout.setVisibility(View.GONE);
                    deliveryConfirmationType = "signature";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending needs a parsed number. The send link hides after the first tap, so the
                // popup issues one OTP request.
                if(!selectedNumberForOTP.equalsIgnoreCase("")){
                    otpVerificationLayout.setVisibility(View.VISIBLE);
                    otpAsyncCall(mContext, selectedNumberForOTP);
                    sendOTP.setVisibility(View.GONE);
                }else{
                    Toast.makeText(mContext, "Enter a valid number for sending OTP!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The six boxes are joined and compared case-insensitively with fetchedOTP. An
                // empty fetched value never matches, so a successful otpAsyncCall must come first.
                // On a match, input and buttons hide and the verified banner shows.
                String etPin = ed1.getText().toString() + ed2.getText().toString() + ed3.getText().toString() + ed4.getText().toString() + ed5.getText().toString() + ed6.getText().toString();
                if(!fetchedOTP.isEmpty() && etPin.equalsIgnoreCase(fetchedOTP)){
                    buttonLayout.setVisibility(View.GONE);
                    verifiedOTPLayout.setVisibility(View.VISIBLE);
                    otpEditTextLayout.setVisibility(View.GONE);
                }else{
                    Toast.makeText(mContext,"Invalid OTP",Toast.LENGTH_SHORT).show();
                }
            }
        });

        SignaturePad mSignaturePad = (SignaturePad)popupView.findViewById(R.id.signature_pad);
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                // Only the latest signature is kept; a new signature overwrites the stored bitmap.
                sign = mSignaturePad.getSignatureBitmap();
            }

            @Override
            public void onClear() {

            }
        });

        closePopup.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        confirm_delivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        popupWindow.setFocusable(true);

        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * Requests an OTP through generateCustomOTP, sending the number as "mobile" with type "Invoice
     * Verify OTP", and stores the returned code in fetchedOTP. The UI step reports success or
     * failure with a toast.
     */
    private void otpAsyncCall(Context mContext, String number) {
        PerformAsyncTask(mContext, "Generating OTP . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Cleared first so an earlier code cannot verify after a failed request. Any
                // failure, including a response without a result, leaves it empty.
                fetchedOTP = "";
                try {
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    OdooSyncResponse syncResponse = new OdooSyncResponse();
                    JSONObject args = new JSONObject();
                    args.put("mobile", number);
                    args.put("type", "Invoice Verify OTP");
                    syncResponse = retailerDB.callMethod("generateCustomOTP", args, syncResponse);
                    fetchedOTP = syncResponse.get().result.getString("otp");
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
     * Converts the loaded lines into printer Products: line name, unit price after the percentage
     * discount rounded to 2 places as text, quantity, and "0". Example: price 50 with 10% discount
     * gives "45". Returns an empty list when no lines are loaded.
     */
    public ArrayList<Products> getProductList() {
        ArrayList<Products> products = new ArrayList<>();
        try {
            if (productslist != null && productslist.size() > 0) {
                for (OEDataRow row : productslist) {
                    ProductsDB db = new ProductsDB(mContext);
                    OEDataRow prod_row = db.select(row.getInt("product_id"));
                    products.add(new Products(row.getString("name"), MathHelper.round(row.getDouble("price_unit")-(row.getDouble("price_unit") * row.getDouble("discount") / 100),2) + "", row.getInt("quantity"), "0"));
                }
            }
        } catch (Exception e) {
            // On any exception the method logs the message with the method name and line of the
            // first stack frame, then returns the rows built so far.
            aLog.performLogging("Fetch Products List", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }

        return products;
    }

    /**
     * This screen adds no drawer items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Title shown for this fragment.
     */
    @Override
    protected String setFragmentTitle() {
        return "Invoices";
    }

}
