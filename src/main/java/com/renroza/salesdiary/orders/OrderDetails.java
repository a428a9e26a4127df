/*
 * Shows one secondary order as a detail screen, found by the "order_mid" fragment argument:
 * parties, numbers, dates, line items, taxes, totals, payments, attachments and the actions its
 * state allows. renderPage is the hub. It reads the order row, decides which sections and buttons
 * are visible, and builds a ComboCartObject that the print popup, the deliver button and the stock
 * check reuse. It then fills the item and payment lists. It runs again after a sync broadcast,
 * confirmation, cancellation, e-invoice request, not-delivered update or photo upload. Slow work
 * goes through BaseFragment.PerformAsyncTask as a work callable plus a follow-up callable that
 * shows the outcome, and fields such as einvoice_error_message carry results between the two.
 * Fields such as invoicenumber and total_price are captured by renderPage and read later by the
 * print popup, and total_delivered_price is built by the item list before renderPage turns it into
 * totals.
 */
package com.renroza.salesdiary.orders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.CameraHelper;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.combo_cart.ComboCartPopup;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.print.ReceiptPrintWebView;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.tax.AccountTaxDB;
import com.renroza.salesdiary.tax.AccountTaxMappingDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;
import com.renroza.salesdiary.util.PreferenceManager;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

/**
 * Extends BaseFragment, from which it takes mContext, scope, db(...), aLog and the async and
 * dialog helpers; databaseHelper returns an OrdersDB for this screen.
 */
public class OrderDetails extends BaseFragment {
    private Typeface openSanSemiBold, openSanReg, openSanBold;
    private TextView retailerName;
    private TextView distributorName;
    private TextView orderNo, invoiceNo;
    private LinearLayout invoiceLyt, fssaiLyt;
    private TextView fssaiNo;
    private LinearLayout grnLyt;
    private TextView grn_no, grnIndicator, grn_no_txv, distGstn;
    private LinearLayout distGstLyt;
    private TextView note;
    private LinearLayout routeLyt;
    private TextView routeName;
    private LinearLayout noteLyt;
    private LinearLayout prodslist;
    private LinearLayout paymentTxv;
    private LinearLayout paymentList;
    private LinearLayout orderLyt;
    private Button confirmOrder;
    private Button generate_einvoice;
    LinearLayout einvoice_layout;
    TextView einvoice_value;
    private Button cancel_order;
    private LinearLayout order_date_lyt;
    private TextView order_date;
    private LinearLayout delivery_date_lyt;
    private TextView delivery_date;
    private LinearLayout expected_delivery_lyt;
    private TextView expected_delivery;
    private LinearLayout confirm_lyt;
    private ImageView syncStatus;
    private LinearLayout distLyt;
    private LinearLayout retailerLyt;
    private LinearLayout retailerGstLyt, return_lyt;
    private LinearLayout cancelLyt, paymentLyt;
    private LinearLayout actionsLyt, pendingLyt;
    private LinearLayout deliveredLyt, paidLyt;

    private TextView retailerGst;
    private LinearLayout print;
    private LinearLayout edit;
    private LinearLayout deliver;
    private LinearLayout notDelivered;
    View mView;
    private LinearLayout attachment_lyt;
    Bundle bundle;
    private TextView pendingPrice;
    private LinearLayout discountLyt;
    private TextView discountTxv;
    /**
     * Rebuilt on every renderPage pass; the print popup, the deliver handler and PerformStockCheck
     * read its cartItemList, territory_id and print method, so none of them can be used before the
     * first render has built it.
     */
    ComboCartObject cartobj;
    LinearLayout paidValueLayout;


    private TextView totalPaid;
    private TextView orderType;
    LinearLayout pending_lyt;
    /**
     * Set by the work step of loadEInvoice and read by its follow-up step. Only the value
     * "success", in any case, counts as a stored e-invoice; any other text is shown to the user as
     * the failure message.
     */
    String einvoice_error_message = "";
    /**
     * Plays the same role for callCancelOrder: "success" means the order was marked cancelled
     * locally, and any other text is shown in an alert.
     */
    String cancel_order_error_message = "";
    /**
     * Starts true. It becomes false when strict e-invoice mode finds no e-invoice row, when the
     * stored e-invoice is cancelled, or when loadEInvoice fails. The delivery block near the end
     * of renderPage reads it to decide whether deliver and print stay visible.
     */
    boolean hasEinovice = true;
    /**
     * Sum of delivered quantity times per-unit line total for the delivered lines, built by
     * showProductsNew or ShowProducts. renderPage then subtracts the order's scheme_discount and
     * uses the result for the shown total, the TCS total, and the pending and paid amounts. It is
     * reset to zero only when the order has at least one line.
     */
    double total_delivered_price;
    /**
     * Both maps are replaced on each CalculateAllTaxes call, so after the item list is drawn they
     * hold only the figures of the last line processed. taxes is keyed by tax description, and
     * qps_discounts by scheme code plus " Discount" or by scheme name.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();
    TreeMap<String, Double> qps_discounts = new TreeMap<>();
    /**
     * Set true by renderPage when the order's van schedule date is after today; it blocks
     * e-invoice generation and delivery. Nothing in this class sets it back to false, so it stays
     * true for the life of the fragment.
     */
    boolean restrictFutureDelivery = false;
    /**
     * Created on first use by ShowPayments and then reused for every payment row in later renders.
     */
    private LayoutInflater inflater;
    private LinearLayout ponumber_layout;
    private TextView ponumber_value;
    /**
     * invoicenumber through orderdate are captured by renderPage so ShowPrintPopup can hand them
     * to ComboCartObject.PrintOrder. When the order row lacks the matching field they keep their
     * earlier values, which start as empty text, zero or null.
     */
    String invoicenumber = "";
    String retailergst = "";
    String retailerfssai = "";
    String orderno = "";
    String routename = "";
    String retaileraddress = "";
    int distid = 0;
    String total_price = "";
    Date orderdate;
    /**
     * These flags choose which column a captured photo is saved to in the activity-result
     * listener: bill writes bill_local_path and grv writes return_local_path. They are set just
     * before uploadImage starts the camera and remain set until the next attachment click changes
     * them.
     */
    boolean bill = false;
    boolean grv = false;

    /**
     * Inflates the layout, binds the views, renders the order once, then loads fonts, adds the
     * Sync menu button and installs a back handler; the returned view is the inflated root.
     */
    @Override
    public View onCreateView(@SuppressWarnings("NullableProblems") LayoutInflater inflater,
                             @SuppressWarnings("NullableProblems") ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.order_details, container, false);
        retailerName = (TextView) mView.findViewById(R.id.retailer_name);
        distributorName = (TextView) mView.findViewById(R.id.distributor_name);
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
        orderLyt = (LinearLayout) mView.findViewById(R.id.order_lyt);
        delivery_date_lyt = (LinearLayout) mView.findViewById(R.id.delivery_date_lyt);
        order_date_lyt = (LinearLayout) mView.findViewById(R.id.order_date_lyt);
        order_date = (TextView) mView.findViewById(R.id.order_date);
        delivery_date = (TextView) mView.findViewById(R.id.delivery_date);
        confirmOrder = (Button) mView.findViewById(R.id.confirm_order);
        generate_einvoice = (Button) mView.findViewById(R.id.generate_einvoice);
        einvoice_layout = (LinearLayout) mView.findViewById(R.id.einvoice_layout);
        einvoice_value = (TextView) mView.findViewById(R.id.einvoice_value);
        // Button captions come from LabelConfigModel so the order wording follows the configured
        // labels rather than fixed text.
        confirmOrder.setText(LabelConfigModel.SecondaryConfirmOrder);
        cancel_order = (Button) mView.findViewById(R.id.cancel_order);
        cancel_order.setText("Cancel " + LabelConfigModel.SecondaryNewOrder);
        // Hidden here; renderPage reveals it only for a dispatched order that is confirmed,
        // already has a server id and has the dispatch-cancel feature installed.
        cancel_order.setVisibility(View.GONE);
        paymentTxv = (LinearLayout) mView.findViewById(R.id.payment_txv);
        paymentList = (LinearLayout) mView.findViewById(R.id.paymentlist);
        print = (LinearLayout) mView.findViewById(R.id.share);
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
        paidLyt = (LinearLayout) mView.findViewById(R.id.paid_lyt);
        cancelLyt = (LinearLayout) mView.findViewById(R.id.cancel_lyt);
        actionsLyt = (LinearLayout) mView.findViewById(R.id.actions_lyt);
        pendingLyt = (LinearLayout) mView.findViewById(R.id.pending_lyt);

        TextView retStatus = (TextView) mView.findViewById(R.id.retailer_gst_txv);
        TextView dsttatus = (TextView) mView.findViewById(R.id.distributor_gst_txv);
        TextView rStatus = (TextView) mView.findViewById(R.id.route_txv);
        TextView orderNoLabel = (TextView) mView.findViewById(R.id.order_no_txv);
        TextView invoiceNoLabel = (TextView) mView.findViewById(R.id.invoice_no_txv);
        TextView fssaiTxv = (TextView) mView.findViewById(R.id.fssai_no_txv);
        TextView total_txv = (TextView) mView.findViewById(R.id.total_txv);
        TextView paid_txv = (TextView) mView.findViewById(R.id.paid_txv);
        TextView pending_txv = (TextView) mView.findViewById(R.id.pending_txv);
        TextView share_txv = (TextView) mView.findViewById(R.id.share_txv);
        TextView paym_txv = (TextView) mView.findViewById(R.id.paym_txv);
        TextView deliver_txv = (TextView) mView.findViewById(R.id.deliver_txv);
        TextView not_deliver_txv = (TextView) mView.findViewById(R.id.not_deliver_txv);
        TextView edit_txv = (TextView) mView.findViewById(R.id.edit_txv);
        confirm_lyt = (LinearLayout) mView.findViewById(R.id.confirm_lyt);
        distLyt = (LinearLayout) mView.findViewById(R.id.distributor_lyt);
        retailerLyt = (LinearLayout) mView.findViewById(R.id.retailer_lyt);
        syncStatus = (ImageView) mView.findViewById(R.id.sync_status);
        noteLyt = (LinearLayout) mView.findViewById(R.id.note_lyt);
        TextView note_txv = (TextView) mView.findViewById(R.id.note_txv);
        note = (TextView) mView.findViewById(R.id.note);
        attachment_lyt = (LinearLayout) mView.findViewById(R.id.attachment_lyt);
        expected_delivery_lyt = (LinearLayout) mView.findViewById(R.id.expected_delivery_lyt);
        expected_delivery = (TextView) mView.findViewById(R.id.expected_delivery);
        return_lyt = (LinearLayout) mView.findViewById(R.id.return_lyt);


        // Runs before the typefaces below are loaded, so on this first pass the font renderPage
        // applies to the cart total label is still null and the label keeps its default font.
        // Later re-renders get the loaded bold face.
        renderPage();

        // Font path
        String fontPathSemiBold = "fonts/OpenSans-SemiBold.ttf";
        String fontPathReg = "fonts/OpenSans-Regular.ttf";
        String fontPathBold = "fonts/OpenSans-Bold.ttf";

        // Loading Font Face
        openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), fontPathSemiBold);

        openSanReg = Typeface.createFromAsset(mContext.getAssets(), fontPathReg);

        openSanBold = Typeface.createFromAsset(mContext.getAssets(), fontPathBold);

        // Applying font
        retailerName.setTypeface(openSanSemiBold);
        retStatus.setTypeface(openSanReg);
        retailerGst.setTypeface(openSanBold);
        distributorName.setTypeface(openSanSemiBold);
        dsttatus.setTypeface(openSanReg);
        distGstn.setTypeface(openSanBold);
        rStatus.setTypeface(openSanBold);
        routeName.setTypeface(openSanBold);
        orderNoLabel.setTypeface(openSanSemiBold);
        orderNoLabel.setText(LabelConfigModel.SecondaryOrderNumber + ":");
        orderNo.setTypeface(openSanSemiBold);
        invoiceNoLabel.setTypeface(openSanSemiBold);
        invoiceNo.setTypeface(openSanSemiBold);
        fssaiTxv.setTypeface(openSanSemiBold);
        fssaiNo.setTypeface(openSanSemiBold);
        total_txv.setTypeface(openSanBold);
        paid_txv.setTypeface(openSanBold);
        totalPaid.setTypeface(openSanBold);
        pending_txv.setTypeface(openSanBold);
        pendingPrice.setTypeface(openSanBold);
        share_txv.setTypeface(openSanSemiBold);
        paym_txv.setTypeface(openSanSemiBold);
        deliver_txv.setTypeface(openSanSemiBold);
        not_deliver_txv.setTypeface(openSanSemiBold);
        edit_txv.setTypeface(openSanSemiBold);
        note_txv.setTypeface(openSanSemiBold);
        note.setTypeface(openSanSemiBold);
        ((TextView) mView.findViewById(R.id.order_date_txv)).setTypeface(openSanSemiBold);
        ((TextView) mView.findViewById(R.id.order_date_txv)).setText(LabelConfigModel.SecondaryOrderDate + ":");
        order_date.setTypeface(openSanSemiBold);
        ((TextView) mView.findViewById(R.id.delivery_date_txv)).setTypeface(openSanSemiBold);
        delivery_date.setTypeface(openSanSemiBold);


        // bundle is read again here even though renderPage already set it, because the Sync button
        // and the back handler below use this field.
        bundle = this.getArguments();
        setHasOptionsMenu(true);
        // Must run after bundle is assigned, since the Sync button's click handler looks up the
        // order through bundle's "order_mid".
        SetAdditionalMenuButton();

        // Replaces the activity's back behaviour while this screen is open; the activity calls
        // this listener on a back press.
        scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
            @Override
            public boolean onBackPressed() throws Exception {

                // Opened from the orders list: the tabbed list is started as the main fragment
                // instead of popping the back stack, which rebuilds the list screen.
                if (bundle.containsKey("called_from_order_list")) {
                    scope.main().startMainFragment(new OrdersListTabFragment(), false);
                } else {

                    // The search click listener and this back handler are cleared before
                    // delegating, so the activity's own onBackPressed does not call back into this
                    // listener.
                    scope.main().searchView.setOnSearchClickListener(null);
                    scope.main().setOnBackPressed(null);
                    scope.main().onBackPressed();
                }
                return true;
            }
        });

        return mView;
    }

    /**
     * Adds a "Sync" entry to the fragment menu. Clicking it re-reads the order by mid, passes that
     * single row to OrdersService.SyncIndividualOrder, then re-renders the page with the synced
     * data.
     */
    public void SetAdditionalMenuButton() {

        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {

                try {
                    if (bundle != null && bundle.containsKey("order_mid")) {
                        final List<OEDataRow> orderRow = db(getActivity()).select(
                                "mid = ?",
                                new String[]{"" + bundle.getString("order_mid")});

                        // A mid with no local row does nothing beyond closing the menu; no message
                        // is shown.
                        if (orderRow.size() > 0) {
                            BaseFragment.PerformAsyncTask(getActivity(), "Syncing Order . . .",
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {

                                            // Only this order's row is handed to the sync call;
                                            // the follow-up callable then calls renderPage so the
                                            // screen reflects the updated sync status and server
                                            // fields.
                                            OrdersService.SyncIndividualOrder(getActivity(), orderRow.get(0));
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            renderPage();
                                            return null;
                                        }
                                    });
                        }
                    }

                    // Closes the menu whether or not a sync was started. An exception anywhere in
                    // the click is printed and the menu may stay open.
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Called on sync broadcasts; after the base handling, the page is redrawn for order sync,
     * order cancel, order update and payment sync results.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);

        // && binds tighter than ||, so this is four checks of the form "has status and status
        // equals X". requireNonNull throws a NullPointerException for a broadcast without extras,
        // which skips the refresh.
        if (Objects.requireNonNull(intent.getExtras()).containsKey("status")
                && intent.getExtras().getString("status").equals("order_sync_complete")
                || Objects.requireNonNull(intent.getExtras()).containsKey("status")
                && intent.getExtras().getString("status").equals("order_cancelled")
                || Objects.requireNonNull(intent.getExtras()).containsKey("status")
                && intent.getExtras().getString("status").equals("order_updated")
                || Objects.requireNonNull(intent.getExtras()).containsKey("status")
                && intent.getExtras().getString("status").equals("payment_sync_complete")) {
            renderPage();
        }
    }

    /**
     * Shows a bottom-sheet-like popup of print and share choices for the given cart. Each print
     * button calls cartobj.PrintOrder with a mode name and the header values captured by
     * renderPage, then dismisses the popup.
     */
    private void ShowPrintPopup(final ComboCartObject cartobj) {
        final LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.print_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the dim applied to the main frame's foreground when the popup opens,
                // however the popup is closed.
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        final LinearLayout btn_printandroid = (LinearLayout) popupView.findViewById(R.id.print_android);
        final LinearLayout btn_printpdf = (LinearLayout) popupView.findViewById(R.id.share_receipt);
        final LinearLayout btn_printepos = (LinearLayout) popupView.findViewById(R.id.print_thermal);
        final LinearLayout btn_printzebra = (LinearLayout) popupView.findViewById(R.id.print_epson);
        final LinearLayout btn_txtshare = (LinearLayout) popupView.findViewById(R.id.share_text);
        final LinearLayout btn_pdfshare = (LinearLayout) popupView.findViewById(R.id.share_pdf);
        Button btn_cancel = (Button) popupView.findViewById(R.id.btn_share_cancel);
        String printer = new PreferenceManager(mContext).getPrinter();

        // The printer preference picks which hardware button appears: "epson" shows the Epson
        // button and "THERMAL POS" the thermal one, ignoring case. Any other value leaves both
        // with their layout defaults.
        if (printer.equalsIgnoreCase("epson")) {
            btn_printepos.setVisibility(View.GONE);
            btn_printzebra.setVisibility(View.VISIBLE);
        } else if (printer.equalsIgnoreCase("THERMAL POS")) {
            btn_printzebra.setVisibility(View.GONE);
            btn_printepos.setVisibility(View.VISIBLE);

        }

        btn_printandroid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cartobj.PrintOrder("android", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);
                popupWindow.dismiss();
            }
        });

        // Expects the order row to exist, which holds when the popup is opened from renderPage's
        // print button. The order's server id is then used to find its payments.
        final List<OEDataRow> orderRow = db(getActivity()).select(
                "mid = ?",
                new String[]{"" + bundle.getString("order_mid")});
        int oid = orderRow.get(0).getInt("id");
        List<OEDataRow> paymentslist = new ArrayList<OEDataRow>();
        // Only credit-side ("Cr") payments of this order are fetched; a query failure is printed
        // and leaves the list empty, which hides the receipt button.
        String[] args = {"" + oid, "Cr"};
        try {

            paymentslist = new SaleOrderPaymentDB(mContext).select("order_id = ? and cd = ?",
                    args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The receipt share button appears only when the order has at least one credit payment to
        // print.
        if (paymentslist.size() > 0) {
            btn_printpdf.setVisibility(View.VISIBLE);
        } else {
            btn_printpdf.setVisibility(View.GONE);
        }
        final List<OEDataRow> finalPaymentslist = paymentslist;
        btn_printpdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // With exactly one receipt the receipt view opens straight away; with several,
                // showReceiptPopup lists them so the user can pick one.
                if (finalPaymentslist.size() == 1) {
                    try {

                        ReceiptPrintWebView confirmPay = new ReceiptPrintWebView(mContext, orderRow.get(0), finalPaymentslist.get(0));
                        new AppScope(mContext).main().startChildFragment(confirmPay, null, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        showReceiptPopup(finalPaymentslist);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                popupWindow.dismiss();
            }
        });

        btn_printepos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cartobj.PrintOrder("thermal", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);
                popupWindow.dismiss();
            }
        });

        btn_printzebra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cartobj.PrintOrder("epson", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);
                popupWindow.dismiss();
            }
        });

        btn_txtshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cartobj.PrintOrder("share", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);
                popupWindow.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        // Dims the main frame by raising its foreground drawable's alpha, on the 0 to 255 scale;
        // the dismiss listener above sets it back to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Shown centred over the drawer layout. setFocusable(true) above lets the popup take
        // touches and the back key.
        popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Rebuilds the whole screen from the stored order row. It runs on open and after each action.
     * Each block decides a section's visibility and content from the row's fields and the
     * installed feature modules. The item list must be drawn before the totals block because it
     * fills total_delivered_price. Any exception is printed and stops the pass part-way.
     */
    @SuppressLint("SetTextI18n")
    private void renderPage() {
        try {
            bundle = this.getArguments();

            // A missing bundle or a bundle without "order_mid" shows the error alert at the end; a
            // mid that finds no row renders nothing and shows no alert.
            if (bundle != null && bundle.containsKey("order_mid")) {
                final List<OEDataRow> orderRow = db(getActivity()).select(
                        "mid = ?",
                        new String[]{"" + bundle.getString("order_mid")});

                if (orderRow.size() > 0) {

                    // Both dates below are parsed with this day-only pattern, so the comparison is
                    // by calendar day.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                    // The future-delivery restriction applies only when both the van-sales role
                    // and the purchase-order feature are installed and the order references a van
                    // schedule.
                    if (ModulesConfig.IsInstalled("role_vansales", mContext)
                            && ModulesConfig.IsInstalled("feature_purchase_order", mContext)) {

                        if (orderRow.get(0).hasField("vansale_id")) {
                            int vanScheduleId = orderRow.get(0).getM2ORecord("vansale_id").getID();
                            OEDataRow vanScheRow = new VanSaleDB(mContext).select(vanScheduleId);

                            Date vanSchDate = null;
                            if (vanScheRow != null && vanScheRow.hasField("schedule_date")) {
                                vanSchDate = formatter.parse(vanScheRow.getString("schedule_date"));
                            }
                            Date curDate = formatter.parse(OEDate.getLocalDay());

                            // compareTo is positive only when the schedule day is later than
                            // today's. For example, a schedule one day ahead sets the restriction,
                            // while today's or a past schedule leaves the field unchanged.
                            if (vanSchDate != null && curDate != null && vanSchDate.compareTo(curDate) > 0)
                                restrictFutureDelivery = true;
                        }
                    }

                    // The order's partner record is loaded once and reused by the retailer
                    // section, the payment rules and the cart initialisation below.
                    final OEDataRow retailerRow = orderRow.get(0).getM2ORecord("partner_id").browse();

                    // The invoice row is shown only with the display-invoice feature and a
                    // non-empty invoice_no; invoicenumber is captured here for printing.
                    if (ModulesConfig.IsInstalled("feature_display_invoice", getActivity())) {

                        if (orderRow.get(0).hasField("invoice_no") && !orderRow.get(0).getString("invoice_no").equalsIgnoreCase("")) {
                            invoiceLyt.setVisibility(View.VISIBLE);
                            invoiceNo.setText(orderRow.get(0).getString("invoice_no"));
                            invoicenumber = orderRow.get(0).getString("invoice_no");
                        } else {
                            invoiceLyt.setVisibility(View.GONE);
                        }
                    } else {
                        invoiceLyt.setVisibility(View.GONE);
                    }


                    // Orders whose type is not "sale" get an upper-cased type badge: return is
                    // red, replace is yellow and any other type is green. A sale order hides the
                    // badge.
                    if (orderRow.get(0).hasField("order_type") && !orderRow.get(0).getString("order_type").equalsIgnoreCase("sale")) {

                        orderType.setText(orderRow.get(0).getString("order_type").toUpperCase());

                        if (orderRow.get(0).getString("order_type").equalsIgnoreCase("return")) {
                            orderType.setBackgroundResource(R.drawable.rounded_corner_red);
                        } else if (orderRow.get(0).getString("order_type").equalsIgnoreCase("replace")) {
                            orderType.setBackgroundResource(R.drawable.rounded_corner_yellow);
                        } else {
                            orderType.setBackgroundResource(R.drawable.green_rounded);
                        }

                    } else {
                        orderType.setVisibility(View.GONE);
                    }

                    // With the GRN feature, a stored grn is shown read-only. Without one, the
                    // field becomes a coloured tap target that opens showGRNpopup. Return orders
                    // relabel the field as GRV in both cases.
                    if (ModulesConfig.IsInstalled("feature_grn_entry", mContext)) {

                        if (orderRow.get(0).hasField("grn")) {
                            grnLyt.setVisibility(View.VISIBLE);
                            grn_no.setText(orderRow.get(0).getString("grn"));
                            grn_no.setEnabled(false);
                            grn_no.setClickable(false);

                            if (orderRow.get(0).getString("order_type").equalsIgnoreCase("return")) {
                                grnIndicator.setText("GRV");
                                grn_no_txv.setText("GRV No: ");
                            }
                        } else {
                            grn_no.setText(" Add GRN number");

                            if (orderRow.get(0).getString("order_type").equalsIgnoreCase("return")) {
                                grn_no.setText(" Add GRV number");
                                grnIndicator.setText("GRV");
                                grn_no_txv.setText("GRV No: ");
                            }
                            grn_no.setTextColor(getResources().getColor(R.color.colorPrimary));
                            grn_no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        showGRNpopup(orderRow.get(0).getInt("id"));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        grnLyt.setVisibility(View.GONE);
                    }

                    // The confirm button needs the confirm-order feature and a state other than
                    // sale or cancel. Confirming writes state "sale" locally, runs
                    // SalesOfficerTrackService.performSync, then calls raiseSyncFinish with
                    // "order_updated" to reuse its refresh path.
                    if (ModulesConfig.IsInstalled("feature_confirm_order", getActivity())) {

                        if (!orderRow.get(0).getString("state").equalsIgnoreCase("sale")
                                && !orderRow.get(0).getString("state").equalsIgnoreCase("cancel")) {
                            confirmOrder.setVisibility(View.VISIBLE);
                            confirmOrder.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) {
                                    try {
                                        BaseFragment.PerformAsyncTask(getActivity(), "Confirming Order",
                                                new Callable<String>() {
                                                    @Override
                                                    public String call() throws Exception {

                                                        OEValues orderData = new OEValues();
                                                        orderData.put("state", "sale");

                                                        new OrdersDB(getActivity())
                                                                .update(orderData, orderRow.get(0).getInt("id"));

                                                        SalesOfficerTrackService.performSync(getActivity());
                                                        return null;
                                                    }
                                                }, new Callable<String>() {
                                                    @Override
                                                    public String call() {
                                                        raiseSyncFinish(getActivity(), new Intent().putExtra("status", "order_updated"));
                                                        return null;
                                                    }
                                                });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            confirmOrder.setVisibility(View.GONE);
                        }
                    } else {
                        confirmOrder.setVisibility(View.GONE);
                    }

                    // E-invoice handling applies only to confirmed sale or return orders flagged
                    // has_einvoice that already have a positive server id, because the server call
                    // needs that id.
                    if (orderRow.get(0).getString("state").equalsIgnoreCase("sale")
                            && (orderRow.get(0).getString("order_type").equalsIgnoreCase("sale") || orderRow.get(0).getString("order_type").equalsIgnoreCase("return"))
                            && orderRow.get(0).getBoolean("has_einvoice")
                            && orderRow.get(0).getInt("id") > 0) {
                        List<OEDataRow> einvoiceRows = new OrderEInvoiceDB(mContext).selectRaw("order_id=" + orderRow.get(0).getInt("id"));
                        // No local e-invoice row yet: the generate button is shown. In strict mode
                        // print and deliver are hidden, and hasEinovice is set false so the
                        // delivery block keeps them hidden.
                        if (einvoiceRows.size() == 0) {
                            einvoice_layout.setVisibility(View.GONE);
                            generate_einvoice.setVisibility(View.VISIBLE);

                            if (ModulesConfig.IsInstalled("feature_delivery_einvoice_strict", mContext)) {
                                print.setVisibility(View.GONE);
                                deliver.setVisibility(View.GONE);
                                hasEinovice = false;
                            }

                            generate_einvoice.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A future-dated van order cannot request an e-invoice; the
                                    // user gets a toast instead of the server call.
                                    if (!restrictFutureDelivery) {
                                        loadEInvoice(orderRow.get(0));
                                    } else {
                                        Toast.makeText(mContext, "Can not generate E-Invoice for future dated order !!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            einvoice_layout.setVisibility(View.VISIBLE);
                            generate_einvoice.setOnClickListener(null);
                            generate_einvoice.setVisibility(View.GONE);

                            // The first stored row decides the outcome: a cancelled e-invoice
                            // hides print and deliver, and any other status shows them and marks
                            // the order as having an e-invoice.
                            if (einvoiceRows.get(0).getString("status").equalsIgnoreCase("cancelled")) {
                                einvoice_value.setText("Cancelled");
                                print.setVisibility(View.GONE);
                                deliver.setVisibility(View.GONE);
                                hasEinovice = false;
                            } else {
                                einvoice_value.setText("Generated");
                                print.setVisibility(View.VISIBLE);
                                deliver.setVisibility(View.VISIBLE);
                                hasEinovice = true;
                            }
                        }
                    } else {
                        generate_einvoice.setVisibility(View.GONE);
                        generate_einvoice.setOnClickListener(null);
                        einvoice_layout.setVisibility(View.GONE);

                    }

                    // The note section needs both a note value and the order-instructions feature.
                    if (orderRow.get(0).hasField("note")
                            && ModulesConfig.IsInstalled("feature_order_instructions", mContext)) {
                        noteLyt.setVisibility(View.VISIBLE);
                        note.setText(orderRow.get(0).getString("note"));
                    } else {
                        noteLyt.setVisibility(View.GONE);
                    }

                    // Sync badge: red when error_status mentions an error; green for an unsynced
                    // order with a negative, local-only id; yellow for an unsynced order that
                    // already has a server id; hidden otherwise.
                    syncStatus.setVisibility(View.VISIBLE);
                    if (orderRow.get(0).hasField("error_status") && orderRow.get(0).getString("error_status").contains("error")) {
                        syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));

                    } else if (orderRow.get(0).hasField("sync_status") && orderRow.get(0)
                            .getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (orderRow.get(0).getInt("id") < 0) {
                            syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        } else {
                            syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                        }
                    } else {
                        syncStatus.setVisibility(View.GONE);
                    }

                    // When po is present, the PO row keeps its layout visibility and only its
                    // value is filled.
                    if (orderRow.get(0).hasField("po")) {
                        ponumber_value.setText(orderRow.get(0).getString("po"));
                    } else {
                        ponumber_layout.setVisibility(View.GONE);
                    }
                    syncStatus.setClickable(false);

                    // The order name becomes the shown order number and is captured in orderno for
                    // printing; without it the row is hidden.
                    if (orderRow.get(0).hasField("name")) {
                        orderLyt.setVisibility(View.VISIBLE);
                        orderNo.setText(orderRow.get(0).getString("name"));
                        orderno = orderRow.get(0).getString("name");
                    } else {
                        orderLyt.setVisibility(View.GONE);
                    }
                    // The route row needs a beat plan reference that has a value and a positive
                    // id. The plan record is then loaded to read its name, which is also captured
                    // for printing.
                    if (orderRow.get(0).get("beat_plan_id") != null
                            && orderRow.get(0).getM2ORecord("beat_plan_id").getValue() != null
                            && orderRow.get(0).getM2ORecord("beat_plan_id").getID() > 0) {
                        routeLyt.setVisibility(View.VISIBLE);
                        routeName.setText(orderRow.get(0).getM2ORecord("beat_plan_id").browse().getString("name"));
                        routename = orderRow.get(0).getM2ORecord("beat_plan_id").browse().getString("name");
                    } else {
                        routeLyt.setVisibility(View.GONE);
                    }

                    if (retailerRow != null) {
                        retailerLyt.setVisibility(View.VISIBLE);
                        // Tapping the retailer opens the retailer actions fragment with the
                        // partner's id and mid as arguments.
                        retailerLyt.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                Bundle args = new Bundle();
                                args.putInt("id", retailerRow.getInt("id"));
                                args.putString("mid", retailerRow.getString("mid"));

                                new AppScope(getActivity()).main().startChildFragment(
                                        new ConfigurableRetailerActionsFragment(),
                                        args, true);
                            }
                        });

                        // GST numbers are hidden when feature_hide_tax is installed, even if the
                        // partner has one; retailergst is captured only when shown.
                        if (!ModulesConfig.IsInstalled("feature_hide_tax", getActivity()) && retailerRow.hasField("gst_id")) {
                            retailerGstLyt.setVisibility(View.VISIBLE);
                            retailerGst.setText(retailerRow.getString("gst_id"));
                            retailergst = retailerRow.getString("gst_id");
                        } else
                            retailerGstLyt.setVisibility(View.GONE);

                        // The partner's street is the only address part captured for printing.
                        if (retailerRow.hasField("street")) {
                            retaileraddress = retailerRow.getString("street");
                        }
                        retailerName.setText(retailerRow.getString("name"));
                    } else {
                        retailerLyt.setVisibility(View.GONE);
                    }

                    final OEDataRow distributorRow = orderRow.get(0).getM2ORecord("distributor_id").browse();
                    // distid is taken from the reference id directly, so it is set even when the
                    // distributor record cannot be loaded.
                    distid = orderRow.get(0).getM2ORecord("distributor_id").getID();

                    if (distributorRow != null) {
                        distLyt.setVisibility(View.VISIBLE);
                        distLyt.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                new AppScope(getActivity()).main().startChildListFragment(
                                        new ConfigurableDistributorActionDialog(),
                                        distributorRow.getInt("id"), true);
                            }
                        });
                        distributorName.setText(distributorRow.getString("name"));
                        // The distributor's FSSAI number fills its row when present; otherwise the
                        // row is hidden.
                        if (distributorRow.hasField("fssai")) {
                            fssaiNo.setText(distributorRow.getString("fssai"));
                        } else {
                            fssaiLyt.setVisibility(View.GONE);
                        }

                        if (!ModulesConfig.IsInstalled("feature_hide_tax", getActivity()) && distributorRow.hasField("gst_id")) {
                            distGstLyt.setVisibility(View.VISIBLE);
                            distGstn.setText(distributorRow.getString("gst_id"));
                        } else
                            distGstLyt.setVisibility(View.GONE);
                    } else {
                        distLyt.setVisibility(View.GONE);
                    }

                    // Cancelled hides the action bar and the confirm section, draft shows the bar, and
                    // confirmed shows the confirm section. For other states the layout defaults apply.
                    if (orderRow.get(0).getString("state").equalsIgnoreCase("cancel")) {
                        cancelLyt.setVisibility(View.VISIBLE);
                        actionsLyt.setVisibility(View.GONE);
                        confirm_lyt.setVisibility(View.GONE);
                    } else if (orderRow.get(0).getString("state").equalsIgnoreCase("draft")) {
                        cancelLyt.setVisibility(View.GONE);
                        actionsLyt.setVisibility(View.VISIBLE);
                    } else if (orderRow.get(0).getString("state").equalsIgnoreCase("sale")) {
                        confirm_lyt.setVisibility(View.VISIBLE);
                    } else {
                        confirm_lyt.setVisibility(View.GONE);
                    }
                    // Set from d_status below and reused by the totals, payment, delivery-date,
                    // not-delivered and deliver blocks, as well as the item list.
                    boolean isOrderDelivered = false;

                    cancel_order.setVisibility(View.GONE);
                    if (orderRow.get(0).hasField("d_status") && orderRow.get(0).getString("d_status").equalsIgnoreCase("delivered")) {
                        deliveredLyt.setVisibility(View.VISIBLE);
                        isOrderDelivered = true;
                    } else if (orderRow.get(0).hasField("d_status") && orderRow.get(0).getString("d_status").equalsIgnoreCase("dispatched")) {
                        deliveredLyt.setVisibility(View.GONE);

                        // Cancelling a dispatched order is offered only when the order has a
                        // server id, is confirmed, and the dispatch-cancel feature is installed,
                        // since callCancelOrder sends that id to the server.
                        if (orderRow.get(0).getInt("id") > 0
                                && orderRow.get(0).getString("state").equalsIgnoreCase("sale")
                                && ModulesConfig.IsInstalled("feature_secondary_dispatch_cancel", mContext)) {
                            cancel_order.setVisibility(View.VISIBLE);
                            cancel_order.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {
                                    callCancelOrder(orderRow.get(0));
                                }
                            });
                        }
                    } else {
                        deliveredLyt.setVisibility(View.GONE);
                    }

                    // The order's own schedule is used when it has a value and a positive id;
                    // otherwise the "schedule_id" argument; otherwise 0. For example, an order
                    // with no schedule opened with schedule_id 7 passes 7 to the cart.
                    int schedule_id = (orderRow.get(0).getM2ORecord("schedule_id").getValue() != null &&
                            orderRow.get(0).getM2ORecord("schedule_id").getID() > 0)
                            ? orderRow.get(0).getM2ORecord("schedule_id").getID()
                            : (bundle.containsKey("schedule_id") ? bundle.getInt("schedule_id") : 0);

                    // beat_plan_id uses the same fallback order: the order's own plan, then the
                    // "beat_plan_id" argument, then 0.
                    int beat_plan_id = (orderRow.get(0).getM2ORecord("beat_plan_id").getValue() != null &&
                            orderRow.get(0).getM2ORecord("beat_plan_id").getID() > 0)
                            ? orderRow.get(0).getM2ORecord("beat_plan_id").getID()
                            : (bundle.containsKey("beat_plan_id") ? bundle.getInt("beat_plan_id") : 0);

                    String vanscheduleMid = "";
                    if (orderRow.get(0).hasField("vansale_id") &&
                            orderRow.get(0).getM2ORecord("vansale_id").getID() > 0) {
                        // For an order tied to a van schedule, the cart gets the mid of the first
                        // van schedule dated today, not necessarily the one the order references;
                        // with none, the mid stays empty.
                        List<OEDataRow> vanscheduleList = new VanSaleDB(mContext).selectRaw("schedule_date = '" + OEDate.getLocalDay() + "'");
                        if (vanscheduleList.size() > 0 && vanscheduleList.get(0).hasField("mid")) {
                            vanscheduleMid = vanscheduleList.get(0).getString("mid");
                        }
                    }

                    // A new cart object is built for this order's partner, distributor, territory
                    // and pricelist, keyed by the order's mid, and it replaces the one from any
                    // earlier render.
                    cartobj = ComboCartObject.Initialize(getActivity(), retailerRow, beat_plan_id, schedule_id, vanscheduleMid,
                            orderRow.get(0).getString("mid"),
                            orderRow.get(0).getM2ORecord("distributor_id").getID(),
                            orderRow.get(0).getM2ORecord("territory_id").getID(),
                            orderRow.get(0).getM2ORecord("pricelist_id").getID(),"S");

                    // These views are handed to the cart object, so it writes its total, TCS and
                    // tax rows into this screen rather than into a cart screen.
                    cartobj.label_totalprice = (TextView) mView.findViewById(R.id.cart_total_price);

                    cartobj.tcsLayout = (LinearLayout) mView.findViewById(R.id.tcsLayout);
                    cartobj.tcsText = (TextView) mView.findViewById(R.id.tcsText);
                    cartobj.tcsValue = (TextView) mView.findViewById(R.id.tcsValue);
                    cartobj.totalWithTCS = (TextView) mView.findViewById(R.id.totalWithTCS);

                    cartobj.cart_tax_holder = (LinearLayout) mView.findViewById(R.id.tax_lyt);

                    cartobj.label_totalprice.setTypeface(openSanBold);
                    cartobj.order_mid = orderRow.get(0).getString("mid");

                    // Pricing is recomputed before the total label is set explicitly below, so the
                    // label ends with the value chosen in this method.
                    cartobj.RecomputePricing(false);


                    // Return orders hide the cart's tax breakdown section.
                    if (orderRow.get(0).getString("order_type").equalsIgnoreCase("return")) {
                        cartobj.cart_tax_holder.setVisibility(View.GONE);
                    }

                    // The item list is cleared and rebuilt before the totals are worked out,
                    // because showProductsNew recalculates the line totals and fills
                    // total_delivered_price, which the lines below read.
                    prodslist.removeAllViews();
                    showProductsNew(getActivity(), orderRow.get(0).getInt("id"), prodslist, isOrderDelivered);
                    paymentList.removeAllViews();
                    ShowPayments(mContext, orderRow.get(0).getInt("id"), paymentList);

                    // amount_total rounded to a float string; it is parsed back with
                    // Double.parseDouble below, so it must stay numeric text.
                    total_price = MathHelper.roundFloat(orderRow.get(0).getFloat("amount_total")).toString();
                    if (orderRow.get(0).getString("d_status").equalsIgnoreCase("delivered")) {
                        // For delivered orders the order-level scheme_discount is taken off the
                        // delivered sum. For example, delivered lines worth 500 with a scheme
                        // discount of 20 leave 480.
                        total_delivered_price = total_delivered_price - orderRow.get(0).getFloat("scheme_discount");
                    }
                    // When a delivered order's delivered total differs from the ordered total,
                    // both are shown as "delivered/ordered", such as 480 against 500; otherwise
                    // only the ordered total is shown.
                    if (isOrderDelivered && !total_price.equalsIgnoreCase(MathHelper.round(total_delivered_price, 2).toString())) {
                        cartobj.label_totalprice.setText(MathHelper.round(total_delivered_price, 2).toString() + "/" + total_price);
                    } else {
                        cartobj.label_totalprice.setText(total_price);
                    }

                    // A non-zero tax_source shows the TCS row. For sales, a positive value is
                    // labelled TCS and a negative one TDS; return orders use the opposite labels,
                    // so a return with -12 reads "TCS : ".
                    if (orderRow.get(0).hasField("tax_source") && orderRow.get(0).getDouble("tax_source") != 0) {
                        cartobj.tcsLayout.setVisibility(View.VISIBLE);
                        Double tax_source = orderRow.get(0).getDouble("tax_source");

                        if (orderRow.get(0).getString("order_type").equalsIgnoreCase("return")) {
                            if (tax_source < 0) {
                                cartobj.tcsText.setText("TCS : ");
                            } else if (tax_source > 0) {
                                cartobj.tcsText.setText("TDS : ");
                            }
                        } else {
                            if (tax_source > 0) {
                                cartobj.tcsText.setText("TCS : ");
                            } else if (tax_source < 0) {
                                cartobj.tcsText.setText("TDS : ");
                            }
                        }

                        cartobj.tcsValue.setText("" + MathHelper.round("" + tax_source));

                        // The total including TCS uses the delivered total for delivered orders
                        // and the ordered total otherwise; tax_source is added with its sign.
                        if (isOrderDelivered) {
                            cartobj.totalWithTCS.setText("" + MathHelper.round("" + (total_delivered_price + tax_source)));
                        } else {
                            cartobj.totalWithTCS.setText("" + MathHelper.round("" + (Double.parseDouble(total_price) + tax_source)));
                        }
                    } else {
                        cartobj.tcsLayout.setVisibility(View.GONE);
                    }

                    // The amount still due starts from the ordered total when advance payment is
                    // on and the order is undelivered, and from the delivered total otherwise. An
                    // undelivered order without that feature therefore starts from the delivered
                    // sum, which is zero after the item list has been drawn.
                    Double amount = 0.0;
                    if (ModulesConfig.IsInstalled("feature_advance_payment", mContext) && !isOrderDelivered) {
                        amount = Double.parseDouble(total_price);
                    } else {
                        amount = total_delivered_price;
                    }

                    Double tax_source = orderRow.get(0).hasField("tax_source")
                            ? orderRow.get(0).getDouble("tax_source")
                            : 0;

                    // The pending figure includes tax_source; a row without that field counts it
                    // as 0.
                    Double pendingAmount = amount + tax_source;

                    String[] args = {"" + orderRow.get(0).getInt("id")};
                    // Only credit-side payments count: cash and "Cr Used" payments, plus cheques
                    // that are not rejected.
                    List<OEDataRow> paymentslist = new SaleOrderPaymentDB(getActivity()).select("order_id = ? and cd = 'Cr' " +
                                    "and (payment_type in ('cash','Cr Used') or " +
                                    "(payment_type = 'cheque' and state != 'rejected'))",
                            args);

                    if (paymentslist.size() > 0) {
                        // Payments are subtracted while pending is above zero and added once it is
                        // zero or below. For example, delivered 450 with tax 4.5 and payments of
                        // 200 and 100 gives 454.5, then 254.5, then 154.5.
                        for (OEDataRow k : paymentslist) {
                            if (pendingAmount <= 0)
                                pendingAmount += k.getFloat("amount");
                            else
                                pendingAmount -= k.getFloat("amount");
                        }
                    }

                    // Math.round treats anything from -0.5 up to just under 0.5 as zero, so a
                    // delivered order with 0.3 outstanding shows the paid badge instead of the
                    // pending row.
                    if (Math.round(pendingAmount) == 0 && isOrderDelivered) {
                        paidLyt.setVisibility(View.VISIBLE);
                        pendingLyt.setVisibility(View.GONE);
                        paidValueLayout.setVisibility(View.GONE);
                    } else {
                        paidLyt.setVisibility(View.GONE);
                        pendingLyt.setVisibility(View.VISIBLE);
                        paidValueLayout.setVisibility(View.VISIBLE);
                    }

                    // Retailers with a credit payment mode, and returns when credit notes are not
                    // generated, hide the pending and paid rows.
                    if (retailerRow.getString("payment_mode").contains("credit")
                            || (orderRow.get(0).getString("order_type").equalsIgnoreCase("return") &&
                            ModulesConfig.IsInstalled("feature_dont_generate_return_credit_note", mContext))) {
                        pending_lyt.setVisibility(View.GONE);
                        paidValueLayout.setVisibility(View.GONE);
                    } else {
                        pendingPrice.setText("" + MathHelper.round(pendingAmount, 2));
                        if (ModulesConfig.IsInstalled("feature_advance_payment", mContext) && !isOrderDelivered) {
                            // Paid is derived as total minus pending plus tax_source. With the
                            // example above, 450 minus 154.5 plus 4.5 gives 300, the sum of the
                            // two payments.
                            totalPaid.setText("" + MathHelper.round((Double.parseDouble(total_price) - pendingAmount) + tax_source, 2));
                        } else {
                            totalPaid.setText("" + MathHelper.round((total_delivered_price - pendingAmount) + tax_source, 2));
                        }

                    }

                    // A pending amount that rounds to zero hides the pending rows for any order,
                    // delivered or not.
                    if (Math.round(pendingAmount) == 0) {
                        pendingLyt.setVisibility(View.GONE);
                        paidValueLayout.setVisibility(View.GONE);
                    }

                    // The collect-payment button is allowed with advance payment and an
                    // outstanding amount, or with secondary collection when the order is delivered
                    // and still has an outstanding amount.
                    boolean isDelivPayment = (ModulesConfig.IsInstalled("feature_advance_payment", getActivity()) &&
                            Math.round(pendingAmount) != 0)
                            ||
                            (ModulesConfig.IsInstalled("feature_collect_secondary_payment", getActivity()) &&
                                    Math.round(pendingAmount) != 0 && isOrderDelivered);

                    if (isDelivPayment) {

                        // Under the credit-limit feature, retailers whose payment mode is exactly
                        // "credit" cannot collect payment here.
                        if (ModulesConfig.IsInstalled("feature_credit_limit", mContext)
                                && retailerRow.getString("payment_mode").equalsIgnoreCase("credit")) {
                            paymentTxv.setVisibility(View.GONE);
                        } else {
                            paymentTxv.setVisibility(View.VISIBLE);
                            paymentTxv.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) {
                                    // Opens the shared payment dialog for this order's mid; after
                                    // payment sync, raiseSyncFinish redraws this page.
                                    ComboCartPopup.ShowPaymentDialog(getActivity(), orderRow.get(0).getString("mid"),"S");
                                }
                            });
                        }
                    } else {
                        paymentTxv.setVisibility(View.GONE);
                    }

                    // Return orders never show pending, paid or collect-payment views, whatever
                    // the earlier blocks chose.
                    if (orderRow.get(0).hasField("order_type") && orderRow.get(0).getString("order_type").equalsIgnoreCase("return")) {
                        pending_lyt.setVisibility(View.GONE);
                        paidValueLayout.setVisibility(View.GONE);
                        paymentTxv.setVisibility(View.GONE);
                    }

                    // The discount row is considered only when the cart object's discount is
                    // positive; otherwise the row keeps its layout visibility.
                    if (cartobj.discount > 0) {
                        if (orderRow.get(0).hasField("discount") && orderRow.get(0).getDouble("discount") > 0) {
                            discountLyt.setVisibility(View.VISIBLE);
                            discountTxv.setText(Double.toString(orderRow.get(0).getDouble("discount")));
                        } else {
                            discountLyt.setVisibility(View.GONE);
                        }
                    }

                    // Registers the activity-result handler for photo capture and cropping. The
                    // camera started by uploadImage reports back here, so this must be in place
                    // before an attachment click. Each render installs a new handler bound to the
                    // current order row.
                    new AppScope(mContext).main().setResponseListener(
                            new ResponseListener() {
                                @Override
                                public void ResultResponse(int requestCode, int resultCode, Intent imageReturnedIntent) throws Exception {
                                    if (resultCode == Activity.RESULT_OK) {
                                        // A picked image goes straight to cropping with
                                        // CameraHelper.beginCrop.
                                        if (requestCode == Crop.REQUEST_PICK) {
                                            CameraHelper.beginCrop(mContext, imageReturnedIntent.getData(), 2);
                                        } else if (requestCode == 1) {  // From camera
                                            // The camera was told by uploadImage to write to this
                                            // same temp.jpg, so its absence means the capture
                                            // produced no file.
                                            File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                                            if (f.exists()) {
                                                Uri selectedImage = Uri.fromFile(f);
                                                CameraHelper.beginCrop(mContext, selectedImage, 2);

                                            } else {
                                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (requestCode == UCrop.REQUEST_CROP) {
                                            Bitmap bmp = CameraHelper.handleCrop(imageReturnedIntent, 360);
                                            if (bmp != null) {

                                                byte[] data = Base64Helper.readBytes(FileHelper.getImageUri(mContext, bmp), mContext.getContentResolver());
                                                // The name is "pc_" plus the current time in the
                                                // pattern yyyy_MM_dd__HH__mm__ss and ".jpg", so
                                                // captures within the same second share a name.
                                                String camerFileName = "pc_" + (new SimpleDateFormat("yyyy_MM_dd__HH__mm__ss").format(new Date())) + ".jpg";

                                                File camFile = new File(mContext.getExternalFilesDir("salesdiary") + "/" + camerFileName);

                                                // The stream is closed in finally so the file handle
                                                // is released even if the write fails.
                                                camFile.createNewFile();
                                                FileOutputStream fos = new FileOutputStream(camFile);
                                                try {
                                                    fos.write(data);
                                                } finally {
                                                    fos.close();
                                                }

                                                // Only the column chosen by bill or grv is set. The
                                                // in-memory row and cart are also updated so a click
                                                // before the next render shows the new image. If
                                                // neither flag is set, the update carries no values.
                                                OEValues orderData = new OEValues();
                                                if (bill) {
                                                    cartobj.local_file_path = camerFileName;
                                                    orderRow.get(0).put("bill_local_path", camerFileName);
                                                    orderData.put("bill_local_path", camerFileName);
                                                } else if (grv) {
                                                    cartobj.local_file_path = camerFileName;
                                                    orderRow.get(0).put("return_local_path", camerFileName);
                                                    orderData.put("return_local_path", camerFileName);
                                                }

                                                // The plain update marks the local change, and the
                                                // sync that follows sends the photo path to the
                                                // server. The follow-up callable confirms with a
                                                // toast and re-renders.
                                                db(mContext).update(orderData, orderRow.get(0).getInt("id"));

                                                BaseFragment.PerformAsyncTask(mContext, "Uploading Photo",
                                                        new Callable<String>() {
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
                                            } else {
                                                Toast.makeText(mContext, "Failed to fetch captured image . . . ", Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (requestCode == 404) {
                                            Toast.makeText(mContext, "Failed to crop image . . . ", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // Any result other than RESULT_OK, including a cancelled
                                        // camera, only shows a toast and saves nothing.
                                        Toast.makeText(mContext, "Invalid Response recieved . . . ", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                    // The bill attachment is hidden for return and replace orders, and when
                    // neither upload-bill feature is installed.
                    if ((orderRow.get(0).getString("order_type").equalsIgnoreCase("return")
                            || orderRow.get(0).getString("order_type").equalsIgnoreCase("replace")) ||
                            (!(ModulesConfig.IsInstalled("feature_upload_bill", getActivity()) ||
                                    ModulesConfig.IsInstalled("feature_strict_upload_bill", getActivity())))) {
                        attachment_lyt.setVisibility(View.GONE);
                    } else {

                        // With a local bill path the tap shows the saved image. The inner check
                        // re-reads the captured row, which the capture handler may have filled
                        // since this listener was set.
                        if (orderRow.get(0).hasField("bill_local_path")) {
                            attachment_lyt.setVisibility(View.VISIBLE);
                            attachment_lyt.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {

                                    if (orderRow.get(0).hasField("bill_local_path")) {
                                        showFullImagePopup(mContext, orderRow.get(0).getString("bill_local_path"));
                                    } else {
                                        bill = true;
                                        grv = false;
                                        uploadImage();
                                    }
                                }
                            });
                        } else {

                            // Without a local path, each tap first tries to download the server
                            // copy named by bill_store_fname, stores its local path with SYNCED
                            // status, then shows it.
                            final OrdersDB ordersDB = new OrdersDB(mContext);

                            attachment_lyt.setVisibility(View.VISIBLE);
                            attachment_lyt.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {

                                    BaseFragment.PerformAsyncTask(mContext, "Fetching Bill Image",
                                            new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {

                                                    String billPath = FileHelper.downloadFile(mContext, ordersDB,
                                                            orderRow.get(0).getString("bill_store_fname"), "png");
                                                    OEValues orderData = new OEValues();
                                                    orderData.put("bill_local_path", billPath);

                                                    ordersDB.update(orderData, orderRow.get(0).getInt("id"),
                                                            OEDatabase.SYNC_STATUS.SYNCED);
                                                    return null;
                                                }
                                            }, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {

                                                    // The row is read back after the download so the
                                                    // in-memory row gets whatever path was stored. When
                                                    // there is still no path, the user is sent to the
                                                    // camera to capture a bill.
                                                    OEDataRow latestRow = ordersDB.select(orderRow.get(0).getInt("id"));
                                                    orderRow.get(0).put("bill_local_path", latestRow.getString("bill_local_path"));

                                                    if (latestRow.hasField("bill_local_path")) {
                                                        if (orderRow.get(0).hasField("bill_local_path")) {
                                                            showFullImagePopup(mContext, orderRow.get(0).getString("bill_local_path"));
                                                        } else {
                                                            bill = true;
                                                            grv = false;
                                                            uploadImage();
                                                        }
                                                    } else {
                                                        bill = true;
                                                        grv = false;
                                                        uploadImage();
                                                    }
                                                    return null;
                                                }
                                            });
                                }
                            });
                        }
                    }

                    // The return photo section appears only when the cart holds at least one
                    // return or damaged line, and never for replace orders.
                    boolean isReturnAvail = false;
                    for (OEDataRow row : cartobj.cartItemList) {
                        if (row.hasField("type")) {
                            if (row.getString("type").equalsIgnoreCase("return") || row.getString("type").equalsIgnoreCase("damaged")) {
                                isReturnAvail = true;
                                break;
                            }
                        }
                    }

                    if (!isReturnAvail || (orderRow.get(0).getString("order_type").equalsIgnoreCase("replace"))) {
                        return_lyt.setVisibility(View.GONE);
                    } else {

                        if (orderRow.get(0).hasField("return_local_path")) {
                            return_lyt.setVisibility(View.VISIBLE);
                            return_lyt.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {

                                    if (orderRow.get(0).hasField("return_local_path")) {
                                        showFullImagePopup(mContext, orderRow.get(0).getString("return_local_path"));
                                    } else {
                                        bill = false;
                                        grv = true;
                                        uploadImage();
                                    }
                                }
                            });
                        } else {

                            final OrdersDB ordersDB = new OrdersDB(mContext);
                            return_lyt.setVisibility(View.VISIBLE);
                            return_lyt.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {

                                    BaseFragment.PerformAsyncTask(mContext, "Checking For GRV Image",
                                            new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {

                                                    // The download is attempted only when the row has no
                                                    // return image path or an empty one; otherwise the
                                                    // follow-up step shows the existing image.
                                                    if (!orderRow.get(0).hasField("return_local_path") ||
                                                            orderRow.get(0).getString("return_local_path").equalsIgnoreCase("")) {

                                                        String returnPath = FileHelper.downloadFile(mContext, ordersDB,
                                                                orderRow.get(0).getString("return_store_fname"), "png");
                                                        OEValues orderData = new OEValues();
                                                        orderData.put("return_local_path", returnPath);

                                                        ordersDB.update(orderData, orderRow.get(0).getInt("id"),
                                                                OEDatabase.SYNC_STATUS.SYNCED);
                                                    }
                                                    return null;
                                                }
                                            }, new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {

                                                    OEDataRow latestRow = ordersDB.select(orderRow.get(0).getInt("id"));
                                                    orderRow.get(0).put("return_local_path", latestRow.getString("return_local_path"));

                                                    if (latestRow.hasField("return_local_path")) {
                                                        // An empty path counts as no image here, so the user
                                                        // is sent to the camera instead of being shown a
                                                        // blank popup.
                                                        if (!orderRow.get(0).getString("return_local_path").isEmpty()) {
                                                            showFullImagePopup(mContext, orderRow.get(0).getString("return_local_path"));
                                                        } else {
                                                            bill = false;
                                                            grv = true;
                                                            uploadImage();
                                                        }
                                                    } else {
                                                        bill = false;
                                                        grv = true;
                                                        uploadImage();
                                                    }
                                                    return null;
                                                }
                                            });
                                }
                            });
                        }
                    }

                    // Printing needs the printer module. An order with a positive server id prints
                    // straight away; a local-only order asks first, since it has no invoice or
                    // order number yet.
                    if (ModulesConfig.IsInstalled("module_printer", mContext)) {
                        print.setVisibility(View.VISIBLE);
                        print.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {

                                if (orderRow.get(0).getInt("id") > 0) {
                                    ShowPrintPopup(cartobj);
                                } else {
                                    BaseFragment.ShowCustomAlertDialog(mContext, "Warning", LabelConfigModel.SecondaryNewOrder + " Not Synced, Do you want to print " + LabelConfigModel.SecondaryNewOrder + " with out Invoice NO and " + LabelConfigModel.SecondaryNewOrder + " NO",
                                            "Yes", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    ShowPrintPopup(cartobj);
                                                }
                                            }, "No", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    );
                                }
                            }
                        });
                    } else {
                        print.setVisibility(View.GONE);
                    }


                    // The delivery date row is shown only for delivered orders that carry
                    // date_delivered, using the local time form of that value.
                    if (isOrderDelivered
                            && orderRow.get(0).hasField("date_delivered")) {

                        delivery_date_lyt.setVisibility(View.VISIBLE);
                        delivery_date.setText(orderRow.get(0).getLocalDateTime("date_delivered"));
                    } else {
                        delivery_date_lyt.setVisibility(View.GONE);
                    }

                    if (ModulesConfig.IsInstalled("feature_delivery_date", getActivity())) {
                        expected_delivery_lyt.setVisibility(View.VISIBLE);
                        if (orderRow.get(0).hasField("date_delivery") && !orderRow.get(0).
                                getString("date_delivery").equalsIgnoreCase("")) {
                            // Only the part before the first space is kept, so a stored "day time"
                            // value shows just the day; an empty value shows "----".
                            expected_delivery.setText(orderRow.get(0).getString("date_delivery").split(" ")[0]);
                        } else {
                            expected_delivery.setText("----");
                        }
                    } else {
                        expected_delivery_lyt.setVisibility(View.GONE);
                    }

                    // For delivered orders with the not-delivered feature, deliver is hidden and a
                    // confirm dialog lets the user set d_status back to "new", sync, and refresh
                    // through raiseSyncFinish.
                    if (isOrderDelivered
                            && ModulesConfig.IsInstalled("feature_not_delivered", getActivity())) {
                        deliver.setVisibility(View.GONE);
                        notDelivered.setVisibility(View.VISIBLE);
                        notDelivered.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                BaseFragment.ShowCustomAlertDialog(mContext, "Not Delivered",
                                        "Are you sure you want to make this order as Not Delivered?",
                                        "YES", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                try {
                                                    BaseFragment.PerformAsyncTask(getActivity(), "Updating Order",
                                                            new Callable<String>() {
                                                                @Override
                                                                public String call() throws Exception {

                                                                    OEValues orderData = new OEValues();
                                                                    orderData.put("d_status", "new");

                                                                    new OrdersDB(getActivity())
                                                                            .update(orderData, orderRow.get(0).getInt("id"));

                                                                    SalesOfficerTrackService.performSync(getActivity());
                                                                    return null;
                                                                }
                                                            }, new Callable<String>() {
                                                                @Override
                                                                public String call() {
                                                                    raiseSyncFinish(getActivity(), new Intent().putExtra("status", "order_updated"));
                                                                    return null;
                                                                }
                                                            });
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }, "NO", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                        });
                    } else {
                        notDelivered.setVisibility(View.GONE);
                    }

                    // Callers can pass allowAction=false to hide delivery; without the key,
                    // delivery follows the feature checks below.
                    boolean allowActions = true;
                    if (bundle.containsKey("allowAction")) {
                        allowActions = bundle.getBoolean("allowAction");
                    }

                    // These branches also set print's visibility, overriding the printer-module
                    // decision above for undelivered orders when the delivery feature is on.
                    if (allowActions && !isOrderDelivered && ModulesConfig.IsInstalled("feature_order_delivery", getActivity())) {
                        deliver.setVisibility(View.VISIBLE);
                        if (ModulesConfig.IsInstalled("feature_delivery_einvoice_strict", mContext)) {
                            if (hasEinovice) {
                                deliver.setVisibility(View.VISIBLE);
                                print.setVisibility(View.VISIBLE);
                            } else {
                                deliver.setVisibility(View.GONE);
                                print.setVisibility(View.GONE);
                            }

                        } else {
                            deliver.setVisibility(View.VISIBLE);
                            print.setVisibility(View.VISIBLE);
                        }
                        deliver.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) throws Exception {
                                // Delivery is refused for future-dated van orders and for orders
                                // already marked delivered, each with its own toast.
                                if (!restrictFutureDelivery && !orderRow.get(0).getString("d_status").equalsIgnoreCase("delivered")) {

                                    for (OEDataRow oe : cartobj.cartItemList) {

                                        // Each cart line is loaded against its product and
                                        // territory stock before the delivery cart opens.
                                        OEDataRow products = new ProductsDB(mContext).select(oe.getInt("product_id"));
                                        List<OEDataRow> territoryStockRows = new TerritoryProductDB(mContext).
                                                selectRaw("territory_id = " + cartobj.territory_id
                                                        + " and product_id = " + oe.getInt("product_id"));

                                        // avail_qty is refreshed only when exactly one territory
                                        // stock row matches; otherwise the line keeps whatever
                                        // avail_qty it already had.
                                        if (territoryStockRows.size() == 1) {
                                            oe.put("avail_qty", territoryStockRows.get(0).getInt("total_quantity"));
                                        }

                                        // The product's base UOM is copied onto the line because
                                        // PerformStockCheck compares line UOMs against it.
                                        oe.put("uom_id", products.getM2ORecord("uom_id"));
                                        String stockError = PerformStockCheck(oe.getString("type"), oe.getInt("product_uom_qty"), oe, oe.getInt("product_uom"));
                                        if (!stockError.isEmpty()) {
                                            BaseFragment.ShowAlertDialog(mContext, "Product Stock",
                                                    "Insufficient stock for " + oe.getString("name") + ", cannot deliver.");
                                            // The first line that fails the check stops delivery.
                                            // A check that throws also returns non-empty text, so
                                            // it blocks delivery with the same stock alert.
                                            return;
                                        }
                                    }
                                    // All lines passed: the cart opens in delivery mode.
                                    cartobj.DisplayCart("delivery");

                                } else if (restrictFutureDelivery) {
                                    Toast.makeText(getActivity(), "Can not deliver future dated order !!", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), "Already Delivered !!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {

                        deliver.setVisibility(View.GONE);
                    }

                    // Uses the app's day format in the device time zone, so date_order and today
                    // are reduced to calendar days before comparison.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat odooDateFormat = new SimpleDateFormat();
                    odooDateFormat.applyPattern(OEDate.androidDayFormat);
                    odooDateFormat.setTimeZone(TimeZone.getDefault());

                    // SimpleDateFormat.parse reads from the start of the text and stops when the
                    // pattern is matched, so a time part after the day is ignored.
                    Date fromdate = odooDateFormat.parse(orderRow.get(0).getString("date_order"));

                    Date startEditDate = odooDateFormat.parse(OEDate.getDay());

                    // Editing is allowed only for draft orders placed today and only without the
                    // product-variants feature; feature_disable_secondary_edit then hides it in
                    // all cases.
                    if (orderRow.get(0).getString("state").equalsIgnoreCase("draft")
                            && fromdate.equals(startEditDate)
                            && !ModulesConfig.IsInstalled("feature_product_variants", mContext)) {
                        edit.setVisibility(View.VISIBLE);
                        edit.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {

                                OrdersList.EditOrder(orderRow.get(0), getActivity());
                            }
                        });
                    } else {
                        edit.setVisibility(View.GONE);
                    }

                    if (ModulesConfig.IsInstalled("feature_disable_secondary_edit", mContext)) {
                        edit.setVisibility(View.GONE);
                    }
                    // orderdate is rebuilt from the shown local date text so printing uses the
                    // same value the screen displays.
                    order_date.setText(orderRow.get(0).getLocalDateTime("date_order"));
                    orderdate = OEDate.convertToDate(orderRow.get(0).getLocalDateTime("date_order"));
                }
            } else {
                // No "order_mid" argument: the user sees an error alert built from the configured
                // order label.
                BaseFragment.ShowAlertDialog(mContext, "Error", "Could not Fetch " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " Details");
            }
        } catch (Exception ex) {
            // Any exception ends this render early, so sections after the failing step keep their
            // earlier or layout states.
            ex.printStackTrace();
        }
    }

    /**
     * Asks the server to cancel a dispatched order by id through OrdersDB.callMethod. On the
     * result "order_cancelled" the local state becomes cancel with SYNCED status. The follow-up
     * step shows success or the error text, then re-renders.
     */
    private void callCancelOrder(final OEDataRow orderRow) {
        BaseFragment.PerformAsyncTask(mContext, "Cancelling Order . . .",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        JSONObject arguments = new JSONObject();
                        arguments.put("order_id", orderRow.getInt("id"));
                        OdooSyncResponse resp = new OdooSyncResponse();
                        // A default failure text is set before the call, so a response that
                        // matches none of the branches still reports a failure.
                        cancel_order_error_message = "Failed to cancel Order, contact support team!";
                        OdooSyncResponse response = new OrdersDB(mContext).callMethod("cancel_dispatched_order", arguments, resp);

                        // A transport or server error wins. Otherwise the "result" key decides
                        // success and a "status" of "error" supplies details from the JSON in
                        // "comments".
                        if (response.get().error != null)
                            cancel_order_error_message = response.get().error.getErrorMessage();
                        else if (response.get().result != null && response.get().result.getString("result").equalsIgnoreCase("order_cancelled")) {
                            OEValues oValues = new OEValues();
                            oValues.put("state", "cancel");
                            // Saved as SYNCED because the server has already applied the
                            // cancellation.
                            new OrdersDB(mContext).update(oValues, orderRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                            cancel_order_error_message = "success";
                        } else if (response.get().result != null && response.get().result.getString("status").equalsIgnoreCase("error")) {
                            String comments = response.get().result.getString("comments");
                            JSONObject comms = new JSONObject(comments);
                            cancel_order_error_message = "Failed to get E-invoice, contact support team. Details : " + comms.getString("ErrorDetails");
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        // Only the exact text "success", ignoring case, counts as cancelled; the
                        // page is redrawn either way so the buttons match the new state.
                        if (!cancel_order_error_message.equalsIgnoreCase("success")) {
                            BaseFragment.ShowAlertDialog(mContext, "Oops!",
                                    cancel_order_error_message);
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
     * Requests the order's e-invoice from the server and stores the returned QR, status and IRN
     * locally. The follow-up step reports the outcome, updates hasEinovice and re-renders, which
     * swaps the generate button for the status row.
     */
    private void loadEInvoice(final OEDataRow orderRow) {
        BaseFragment.PerformAsyncTask(mContext, "Fetching E-Invoice",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        JSONObject arguments = new JSONObject();
                        arguments.put("order_id", orderRow.getInt("id"));
                        OdooSyncResponse resp = new OdooSyncResponse();
                        // Default message used when the response has neither an error nor a
                        // recognised status.
                        einvoice_error_message = "Failed to get E-invoice, contact support team.";
                        OdooSyncResponse response = new OrderEInvoiceDB(mContext).callMethod("getEinvoiceForOrder", arguments, resp);

                        // Completed and cancelled responses are both stored, so the screen can
                        // show the cancelled status; only completed ones end as "success".
                        if (response.get().error != null)
                            einvoice_error_message = response.get().error.getErrorMessage();
                        else if (response.get().result != null && (response.get().result.getString("status").equalsIgnoreCase("completed")
                                || response.get().result.getString("status").equalsIgnoreCase("cancelled"))) {
                            OEValues oValues = new OEValues();

                            oValues.put("order_id", response.get().result.getString("order_id"));
                            oValues.put("signed_qr", response.get().result.getString("signed_qr"));
                            oValues.put("status", response.get().result.getString("status"));
                            oValues.put("irn", response.get().result.getString("irn"));

                            // Existing rows for the order are removed before the new one is
                            // created, so at most one local e-invoice row per order comes from
                            // this call.
                            new OrderEInvoiceDB(mContext).RemoveDataRaw("order_id=" + response.get().result.getString("order_id"));
                            new OrderEInvoiceDB(mContext).create(oValues);
                            if (response.get().result.getString("status").equalsIgnoreCase("cancelled"))
                                einvoice_error_message = "E-invoice has been cancelled!!";
                            else
                                einvoice_error_message = "success";
                        } else if (response.get().result != null && response.get().result.getString("status").equalsIgnoreCase("error")) {
                            einvoice_error_message = "Failed to get E-invoice, contact support team.";
                            try {
                                String comments = response.get().result.getString("comments");
                                // Python-style u'...' and u"..." prefixes are stripped so the
                                // comments text parses as JSON. For example, {u'ErrorDetails':
                                // u'x'} becomes {'ErrorDetails': 'x'}, which org.json accepts.
                                comments = comments.replace("u'", "'");
                                comments = comments.replace("u\"", "\"");
                                String details = einvoice_error_message;
                                JSONObject comms = new JSONObject(comments);
                                // The details come from error.details when present, else from
                                // ErrorDetails; a parse failure leaves the plain failure message.
                                if (comms.has("error") && comms.getJSONObject("error").has("details")) {
                                    details = comms.getJSONObject("error").getString("details");
                                } else if (comms.has("ErrorDetails")) {
                                    details = comms.getString("ErrorDetails");
                                }
                                einvoice_error_message += " Details : " + details;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        // Any message other than "success", including the cancelled notice, is
                        // shown in an alert and marks the order as lacking a usable e-invoice.
                        if (!einvoice_error_message.equalsIgnoreCase("success")) {
                            BaseFragment.ShowAlertDialog(mContext, "Oops!",
                                    einvoice_error_message);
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
     * Starts the camera writing to temp.jpg at the external storage root through a FileProvider
     * Uri; the authority must match a provider declared in the app manifest. The result arrives
     * with request code 1 in the listener that renderPage registers.
     */
    private void uploadImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, "com.renroza.salesdiary.provider", f));
        ((MainActivity) mContext).startActivityForResult(takePictureIntent, 1);
    }


    /**
     * Shows a full-screen zoomable image of a file stored under the app's external "salesdiary"
     * folder, with the main frame dimmed until dismissal. It is static so other screens can call
     * it with their own context.
     */
    static public void showFullImagePopup(final Context context, String imgurl) {

        final LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams")
        View popupView = layoutInflater.inflate(R.layout.notification_detail, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        TouchImageView notImg = (TouchImageView) popupView.findViewById(R.id.notification_img);
        // imgurl is a file name relative to the "salesdiary" folder, the same place the capture
        // handler writes to.
        notImg.setImageURI(Uri.parse(new File(context.getExternalFilesDir("salesdiary") + "/"
                + imgurl).toString()));

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Shown through post so the popup is added after the drawer layout has finished its
        // current layout pass.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Older item renderer that inflates a row per order line and fills code, quantity, tax text,
     * unit price, discount percent and subtotal. Like showProductsNew, it adds each delivered
     * line's share to total_delivered_price, or shows "NO ITEMS" when the order has no lines.
     */
    private void ShowProducts(Context context, Integer order_id, final LinearLayout linearLayout, boolean isDelivered) throws Exception {
        String[] args = {"" + order_id};
        List<OEDataRow> orderItems = new OrderItemDB(context).select(
                "order_id = ?   ",
                args);

        int i = 1;
        if (orderItems.size() > 0) {
            // Reset only when lines exist, so an order without lines keeps the previous total.
            total_delivered_price = 0;
            for (OEDataRow orderItem : orderItems) {

                LinearLayout view = (LinearLayout) ((LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.order_details, null);

                LinearLayout content_layout = (LinearLayout) view.findViewById(R.id.content_layout);

                TextView product_name = ((TextView) view.findViewById(R.id.item_heading));
                TextView taxText = ((TextView) view.findViewById(R.id.taxText));
                TextView product_code = ((TextView) view.findViewById(R.id.heading_prod));
                TextView qty = ((TextView) view.findViewById(R.id.heading_qty));
                TextView rewards = ((TextView) view.findViewById(R.id.heading_rewards));
                TextView productitem_rewards = ((TextView) view.findViewById(R.id.productitem_reward));

                if (ModulesConfig.IsInstalled("feature_retailer_rewards", mContext)) {
                    rewards.setVisibility(View.VISIBLE);
                    productitem_rewards.setVisibility(View.VISIBLE);
                } else {
                    rewards.setVisibility(View.GONE);
                    productitem_rewards.setVisibility(View.GONE);
                }

                TextView unit_price = ((TextView) view.findViewById(R.id.heading_price));
                TextView discount_val = ((TextView) view.findViewById(R.id.heading_cost));

                product_name.setTypeface(openSanBold);
                product_code.setTypeface(openSanBold);
                qty.setTypeface(openSanBold);
                unit_price.setTypeface(openSanBold);
                discount_val.setTypeface(openSanBold);

                // "ERR" marks a lookup failure while matching the free product
                String focCode = "";
                // A free line finds the order line whose product matches its foc_product_id by
                // display value and borrows that product's code. Damaged lines instead use their
                // own foc_product_id code.
                if (orderItem.getBoolean("foc")) {
                    for (OEDataRow rr : orderItems) {
                        try {
                            if (orderItem.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(rr.getM2ORecord("product_id").getValue())) {
                                focCode = OEM2ORecord.CheckMany2OneFieldData(rr, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception ex) {
                            focCode = "ERR";
                            break;
                        }
                    }
                } else if (orderItem.hasField("type") && orderItem.getString("type").equalsIgnoreCase("damaged")
                        && orderItem.hasField("foc_product_id")
                        && orderItem.getM2ORecord("foc_product_id").getValue() != null) {
                    focCode = OEM2ORecord.CheckMany2OneFieldData(orderItem,
                            "foc_product_id", "default_code");
                }

                TextView code = ((TextView) view.findViewById(R.id.productitem_code));

                String productCode = "";
                // The code label follows the two print features. Code only gives "code (foc)",
                // name only gives "name (foc)", both give "code (foc) name", and neither falls
                // back to the full code.
                if (!(focCode.equalsIgnoreCase(""))) {
                    productCode = OEM2ORecord.CheckMany2OneFieldData(orderItem,
                            "product_id", "default_code") + " (" + focCode + ")";
                } else {
                    productCode = OEM2ORecord.CheckMany2OneFieldData(orderItem,
                            "product_id", "default_code");
                }
                String fullCode = productCode;
                if (!ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    productCode = "";
                }

                productitem_rewards.setText(orderItem.getString("rewards"));
                int intRewards = orderItem.getInt("rewards");

                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {

                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        productCode = productCode + " " + OEM2ORecord.CheckMany2OneFieldData(orderItem,
                                "product_id", "name");
                    } else {
                        if (focCode.equalsIgnoreCase("")) {
                            productCode = OEM2ORecord.CheckMany2OneFieldData(orderItem,
                                    "product_id", "name");
                        } else {

                            productCode = OEM2ORecord.CheckMany2OneFieldData(orderItem,
                                    "product_id", "name") + " (" + focCode + ")";
                        }
                    }
                }

                if (!ModulesConfig.IsInstalled("feature_print_product_name", context)
                        && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    productCode = fullCode;
                }

                code.setText(productCode);

                TextView qty_vat = ((TextView) view.findViewById(R.id.productitem_qty));
                String qty_val = orderItem.getInt("product_uom_qty") + "";

                // Delivered orders show "delivered/ordered" quantity, with "0/ordered" for lines
                // without a delivered quantity; only lines with both quantities non-zero add to
                // the delivered total.
                if (isDelivered) {
                    if (orderItem.hasField("qty_delivered")
                            && orderItem.getDouble("qty_delivered") != 0
                            && orderItem.getDouble("product_uom_qty") != 0) {

                        qty_val = orderItem.getInt("qty_delivered") + "/" + qty_val;

                        // Per-unit total is price_total over ordered quantity. For example, a 200
                        // line for 4 units with 3 delivered adds 3 × 50 = 150.
                        float price = orderItem.getFloat("price_total") / orderItem.getInt("product_uom_qty");
                        total_delivered_price = total_delivered_price + (orderItem.getInt("qty_delivered") * price);
                    } else {
                        qty_val = "0" + "/" + qty_val;
                    }
                }

                qty_vat.setText(qty_val + " " + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_uom"));

                if (orderItem.hasField("tax_details")) {
                    String taxes = orderItem.getString("tax_details");
                    // The stored tax text loses its final two characters before display; without
                    // tax_details the tax row is hidden.
                    taxText.setText(taxes.substring(0, taxes.length() - 2));
                } else
                    taxText.setVisibility(View.GONE);

                TextView unit_prices = ((TextView) view.findViewById(R.id.productitem_up));
                unit_prices.setText(Float.toString(MathHelper.roundFloat(orderItem.getFloat("price_unit"))));

                TextView discount_price = ((TextView) view.findViewById(R.id.productitem_dis));
                discount_price.setText(Float.toString(MathHelper.roundFloat(orderItem.getFloat("discount"))) + "%");

                TextView total_price = ((TextView) view.findViewById(R.id.productitem_value));
                total_price.setText("" + MathHelper.roundFloat(orderItem.getFloat("price_subtotal")));

                linearLayout.addView(view);

                // Only the first row shows the column headings.
                if (i == 1) {
                    ((LinearLayout) view.findViewById(R.id.heading_layout)).setVisibility(View.VISIBLE);
                    ((RelativeLayout) view.findViewById(R.id.details_heading)).setVisibility(View.VISIBLE);
                    (view.findViewById(R.id.product_heading_view)).setVisibility(View.VISIBLE);
                } else {
                    ((LinearLayout) view.findViewById(R.id.heading_layout)).setVisibility(View.GONE);
                    ((RelativeLayout) view.findViewById(R.id.details_heading)).setVisibility(View.GONE);
                    (view.findViewById(R.id.product_heading_view)).setVisibility(View.GONE);
                }

                // Even rows use one background colour and odd rows another, so rows alternate.
                if (i % 2 == 0) {
                    content_layout.setBackgroundColor(Color.parseColor("#FAFCFF"));
                    taxText.setBackgroundColor(Color.parseColor("#FAFCFF"));
                } else {
                    content_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    taxText.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                code.setTypeface(openSanSemiBold);
                qty_vat.setTypeface(openSanSemiBold);
                unit_prices.setTypeface(openSanSemiBold);
                total_price.setTypeface(openSanSemiBold);
                i++;


            }
        } else {
            TextView empty_txv = new TextView(context);
            empty_txv.setText("NO ITEMS");
            empty_txv.setTextSize(16);
            empty_txv.setPadding(5, 5, 5, 5);
            empty_txv.setTypeface(null, Typeface.BOLD);
            linearLayout.addView(empty_txv);
        }
    }

    /**
     * Renders each order line in the light item layout: a type tag, label, quantity with unit
     * cost, totals, rewards, tax breakdown, discounts and serial-number link. It first
     * recalculates each line's totals with CalculateAllTaxes and sums delivered value into
     * total_delivered_price for renderPage.
     */
    private void showProductsNew(Context context, Integer order_id, final LinearLayout linearLayout, boolean isDelivered) throws Exception {
        String[] args = {"" + order_id};
        List<OEDataRow> orderItems = new OrderItemDB(context).select(
                "order_id = ?   ",
                args);

        int listcount = 1;
        if (orderItems.size() > 0) {
            // Reset only when the order has lines; an order without lines keeps the total from the
            // previous render and adds no rows.
            total_delivered_price = 0;
            for (final OEDataRow orderItem : orderItems) {

                RelativeLayout view = (RelativeLayout) ((LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.order_details_item_layout_light, null);

                TextView code = ((TextView) view.findViewById(R.id.productitem_code));
                TextView qty_vat = ((TextView) view.findViewById(R.id.productitem_qty));
                EditText reuQty = (EditText) view.findViewById(R.id.reusable_qty);

                TextView total_price = ((TextView) view.findViewById(R.id.productitem_value));

                LinearLayout listHeader = ((LinearLayout) view.findViewById(R.id.listHeader));
                TextView unit_prices = ((TextView) view.findViewById(R.id.productitem_value_before_tax));
                TextView reward_value = ((TextView) view.findViewById(R.id.reward_value));

                LinearLayout taxLayout = (LinearLayout) view.findViewById(R.id.taxLayout);
                RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);

                TextView marginDetails = ((TextView) view.findViewById(R.id.marginDetails));
                TextView serialNumberText = (TextView) view.findViewById(R.id.serialNumberText);

                ImageView deleteItem = (ImageView) view.findViewById(R.id.deleteItem);
                deleteItem.setVisibility(View.GONE);

                reuQty.setVisibility(View.GONE);

                // The column header is shown only on the first row; even rows get the light blue
                // background.
                if (listcount == 1)
                    listHeader.setVisibility(View.VISIBLE);
                else
                    listHeader.setVisibility(View.GONE);


                if (listcount % 2 == 0) {
                    mainLayout.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_blue));
                } else {
                    mainLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                }

                // "ERR" marks a lookup failure while matching the free product
                String focCode = "";
                // Free lines borrow the code of the order line whose product matches their
                // foc_product_id; damaged lines use their own foc_product_id code.
                if (orderItem.getBoolean("foc")) {
                    for (OEDataRow rr : orderItems) {
                        try {
                            if (orderItem.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(rr.getM2ORecord("product_id").getValue())) {
                                focCode = OEM2ORecord.CheckMany2OneFieldData(rr, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception ex) {
                            focCode = "ERR";
                            break;
                        }
                    }
                } else if (orderItem.hasField("type") && orderItem.getString("type").equalsIgnoreCase("damaged")
                        && orderItem.hasField("foc_product_id")
                        && orderItem.getM2ORecord("foc_product_id").getValue() != null) {
                    focCode = OEM2ORecord.CheckMany2OneFieldData(orderItem,
                            "foc_product_id", "default_code");
                }

                // Same label rule as ShowProducts. For example, with only the name feature, a free
                // line reads "name (foc code)", and with neither feature it falls back to the full
                // code.
                String productCode = "";
                if (!(focCode.equalsIgnoreCase(""))) {
                    productCode = OEM2ORecord.CheckMany2OneFieldData(orderItem,
                            "product_id", "default_code") + " (" + focCode + ")";
                } else {
                    productCode = OEM2ORecord.CheckMany2OneFieldData(orderItem,
                            "product_id", "default_code");
                }
                String fullCode = productCode;
                if (!ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    productCode = "";
                }

                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {

                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        productCode = productCode + " " + OEM2ORecord.CheckMany2OneFieldData(orderItem,
                                "product_id", "name");
                    } else {
                        if (focCode.equalsIgnoreCase("")) {
                            productCode = OEM2ORecord.CheckMany2OneFieldData(orderItem,
                                    "product_id", "name");
                        } else {

                            productCode = OEM2ORecord.CheckMany2OneFieldData(orderItem,
                                    "product_id", "name") + " (" + focCode + ")";
                        }
                    }
                }

                if (!ModulesConfig.IsInstalled("feature_print_product_name", context)
                        && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    productCode = fullCode;
                }

                // Reusable quantity is shown read-only when positive.
                if (orderItem.hasField("reusable_qty") && orderItem.getDouble("reusable_qty") > 0) {
                    reuQty.setVisibility(View.VISIBLE);
                    reuQty.setText("Reusable : " + orderItem.getDouble("reusable_qty"));
                    reuQty.setEnabled(false);
                }

                // Type tags come first: damaged lines show [REPLACE], returns [RETURN], scheme
                // samples [FREE], other samples [SAMPLE], and scheme promos [PROMO].
                String text = "";
                if (orderItem.hasField("type") && orderItem.getString("type").equalsIgnoreCase("damaged"))
                    text += text + "<font color=#F6A72C><b>[REPLACE]</b></font>";
                else if (orderItem.hasField("type") && orderItem.getString("type").equalsIgnoreCase("return"))
                    text += "<font color=#EF527A><b>[" + orderItem.getString("type").toUpperCase() + "]</b></font>";
                else if (orderItem.hasField("type") && orderItem.getString("type").equalsIgnoreCase("sample")) {
                    if (orderItem.hasField("scheme_id") && orderItem.getM2ORecord("scheme_id").getID() > 0)
                        text += text + "<font color=#00A651><b>[FREE]</b></font>";
                    else
                        text += "<font color=#00A651><b>[" + orderItem.getString("type").toUpperCase() + "]</b></font>";
                } else {
                    if (orderItem.hasField("type") && orderItem.getString("type").equalsIgnoreCase("promo")) {
                        if (orderItem.hasField("scheme_id") && orderItem.getM2ORecord("scheme_id").getID() > 0)
                            text += text + "<font color=#00A651><b>[PROMO]</b></font>";
                    }
                }

                text += productCode;

                // A zero ordered quantity replaces any type tag with [REMOVED] followed by the
                // label.
                if (orderItem.hasField("product_uom_qty") && orderItem.getDouble("product_uom_qty") == 0) {
                    text = "<font color=#EF527A><b>[REMOVED]</b></font>" + productCode;
                }

                // Html.fromHtml with a mode flag exists from Android N; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    code.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    code.setText(Html.fromHtml(text));
                }

                String uomName = "";
                try {
                    // A missing or unreadable unit leaves the unit name empty instead of stopping
                    // the row.
                    uomName = orderItem.getM2ORecord("product_uom").browse().getString("name");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                total_price.setText("" + MathHelper.round(orderItem.getDouble("price_total"), 2));

                // Rewards are shown only for normal lines when the rewards feature is installed; a
                // missing value shows 0.
                if (ModulesConfig.IsInstalled("feature_retailer_rewards", mContext) && orderItem.getString("type").equalsIgnoreCase("normal")) {
                    reward_value.setVisibility(View.VISIBLE);

                    if (orderItem.hasField("rewards")) {
                        reward_value.setText("Rewards : " + orderItem.getString("rewards"));
                    } else {
                        reward_value.setText("Rewards : " + "0");
                    }

                } else {
                    reward_value.setVisibility(View.GONE);
                }

                // Overwrites the row's price_subtotal, price_tax, price_total and tax_details in
                // memory, so every figure below, including the delivered total, uses this local
                // recalculation. Lines that are not normal, return or promo get zero totals here.
                CalculateAllTaxes(orderItem);
                if (ModulesConfig.IsInstalled("feature_secondary_tax", context)
                        && orderItem.hasField("taxmaster_id") &&
                        (orderItem.getString("type").equalsIgnoreCase("normal") || orderItem.getString("type").equalsIgnoreCase("promo"))) {

                    taxLayout.setVisibility(View.VISIBLE);
                    if (orderItem.hasField("tax_details")) {
                        taxLayout.removeAllViews();

                        // tax_details is "head | tax : amt | ... | ", so splitting on "|" leaves a
                        // final blank piece that the loop skips. For example, "Taxed : 59 | GST :
                        // 9 | " yields rows "Taxed"/"59" and "GST"/"9".
                        String[] taxes = orderItem.getString("tax_details").split("\\|");

                        for (int i = 0; i < taxes.length - 1; i++) {

                            String[] eachTax = taxes[i].split(":");

                            View taxView = ((LayoutInflater)
                                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                                    inflate(R.layout.cart_product_tax_listitem, null);

                            TextView taxItemName = ((TextView) taxView.findViewById(R.id.taxItemName));
                            TextView taxItemValue = ((TextView) taxView.findViewById(R.id.taxItemValue));

                            taxItemName.setText(eachTax[0]);
                            taxItemValue.setText(eachTax[1]);

                            taxLayout.addView(taxView);

                        }
                    }
                } else {
                    taxLayout.setVisibility(View.GONE);
                }

                // The pre-tax amount is added under the total only when tax makes the two differ.
                if (orderItem.hasField("price_total")) {
                    if (orderItem.getDouble("price_total").equals(orderItem.getDouble("price_subtotal"))) {
                        total_price.setText("" + MathHelper.round(orderItem.getDouble("price_total"), 2));
                    } else {
                        total_price.setText(MathHelper.round(orderItem.getDouble("price_total"), 2) + "\n Pre Tax : " + MathHelper.round(orderItem.getDouble("price_subtotal"), 2));
                    }
                }

                String qty_val = orderItem.getInt("product_uom_qty") + "";

                // For delivered lines the shown total becomes delivered quantity times per-unit
                // total, and the pre-tax figure is added only for normal lines whose total
                // includes tax.
                if (isDelivered) {

                    if (orderItem.hasField("qty_delivered")
                            && orderItem.getDouble("qty_delivered") != 0
                            && orderItem.getDouble("product_uom_qty") != 0) {

                        qty_val = orderItem.getInt("qty_delivered") + "/" + qty_val;

                        // Per-unit total is price_total over ordered quantity. For example, 224.2
                        // for 2 units with 1 delivered shows and adds 112.1.
                        float price = orderItem.getFloat("price_total") / orderItem.getInt("product_uom_qty");
                        total_delivered_price = total_delivered_price + (orderItem.getInt("qty_delivered") * price);

                        float prePrice = orderItem.getFloat("price_subtotal") / orderItem.getInt("product_uom_qty");
                        if (orderItem.getDouble("price_total").equals(orderItem.getDouble("price_subtotal")) || !orderItem.getString("type").equalsIgnoreCase("normal")) {
                            total_price.setText("" + MathHelper.round(orderItem.getInt("qty_delivered") * price, 2));
                        } else {
                            total_price.setText(MathHelper.round(orderItem.getInt("qty_delivered") * price, 2) + "\n Pre Tax : " + MathHelper.round(orderItem.getInt("qty_delivered") * prePrice, 2));
                        }
                    } else {
                        qty_val = "0" + "/" + qty_val;
                    }
                }

                Double fixed_cost = orderItem.hasField("fixed_cost") ? orderItem.getDouble("fixed_cost") : 0.00;

                // Unit cost is price after the percentage discount plus fixed_cost. For example,
                // 100 at 10% with fixed cost 5 shows "@ 95".
                Double cost = orderItem.getDouble("price_unit") - ((orderItem.getDouble("price_unit") * orderItem.getDouble("discount") / 100));
                cost = cost + fixed_cost;

                qty_vat.setText(qty_val + " " + uomName + " @ " + MathHelper.round(cost, 2));


                // A positive discount is shown as a percentage, except on sample lines.
                if (orderItem.hasField("discount") && orderItem.getDouble("discount") > 0 && !orderItem.getString("type").equalsIgnoreCase("sample") ) {
                    marginDetails.setText(" Discount : " + MathHelper.round(orderItem.getDouble("discount"), 2) + "%");
                } else {
                    marginDetails.setVisibility(View.GONE);
                }

                // A positive scheme discount reuses the before-tax field to show "Scheme Dis".
                if (orderItem.hasField("scheme_discount") && orderItem.getDouble("scheme_discount") > 0) {
                    unit_prices.setVisibility(View.VISIBLE);
                    unit_prices.setText("Scheme Dis : " + MathHelper.roundConfig(orderItem.getString("scheme_discount")));
                } else {
                    unit_prices.setVisibility(View.GONE);
                }

                // With serial numbers enabled, the label appears only if this line has serial
                // rows, and tapping it lists them in a read-only popup.
                if (ModulesConfig.IsInstalled("feature_add_serial_number", mContext)) {
                    final List<OEDataRow> serialNumbers = new SaleItemsSerialDB(mContext).
                            selectRaw("order_id = " + order_id + " and line_id = " + orderItem.getInt("id"));

                    if (serialNumbers.size() > 0) {
                        serialNumberText.setVisibility(View.VISIBLE);
                        serialNumberText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    showSerialNumberPopup(serialNumbers, orderItem);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        serialNumberText.setVisibility(View.GONE);
                    }
                } else {
                    serialNumberText.setVisibility(View.GONE);
                }

                linearLayout.addView(view);
                listcount++;
            }
        }
    }

    /**
     * Lists every payment of the order, debit or credit, under a "Payment Details" heading,
     * showing who collected it, its type, its debit/credit side, amount and state, coloured by
     * sync state.
     */
    public void ShowPayments(Context context, Integer order_id, final LinearLayout linearLayout) {
        try {
            OEUser user = OEUser.current(context);
            ResUsersDB usersDB = new ResUsersDB(mContext);

            String[] args = {"" + order_id};
            List<OEDataRow> paymentslist = new SaleOrderPaymentDB(context).select("order_id = ?",
                    args);

            // With no payments nothing is added, not even the heading.
            if (paymentslist.size() > 0) {

                TextView deliwiseheading = new TextView(context);

                deliwiseheading.setText("Payment Details");
                deliwiseheading.setPadding(5, 10, 5, 10);
                deliwiseheading.setGravity(Gravity.LEFT);
                deliwiseheading.setTextSize(14);
                deliwiseheading.setTypeface(null, Typeface.BOLD);

                linearLayout.addView(deliwiseheading);
            } else {
                return;
            }

            for (OEDataRow producstList : paymentslist) {

                if (inflater == null)
                    inflater = (LayoutInflater)
                            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout)
                        inflater.inflate(R.layout.product_list_item, null);

                ((LinearLayout) view.findViewById(R.id.heading_layout)).setVisibility(View.GONE);
                ((RelativeLayout) view.findViewById(R.id.details_heading)).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.taxText)).setVisibility(View.GONE);

                // Row colour mirrors the order sync badge: orange for errors, green for unsynced
                // local-only rows, yellow for unsynced rows with a server id, white otherwise.
                if (producstList.getString("error_status").contains("error")) {
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.android_orange_dark));
                } else if (producstList.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                    if (producstList.getInt("id") < 0) {
                        view.setBackgroundColor(ContextCompat.getColor(context, R.color.android_green));
                    } else {
                        view.setBackgroundColor(ContextCompat.getColor(context, R.color.android_yellow));
                    }
                } else {
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                }


                TextView code = ((TextView) view.findViewById(R.id.productitem_code));
                String user_name = "";
                // The collector shows as SELF for the current user, the stored user name for a
                // known user, OTHER when not found locally, and U/A when the lookup throws.
                try {
                    int userId = producstList.getM2ORecord("user_id").getID();
                    if (userId == user.getUserId()) {
                        user_name = "SELF";
                    } else {
                        OEDataRow userRow = usersDB.select(userId);
                        if (userRow != null) {
                            user_name = userRow.getString("user_name");
                        } else {
                            user_name = "OTHER";
                        }
                    }
                } catch (Exception e) {
                    user_name = "U/A";
                }
                code.setText(user_name);

                TextView qty_vat = ((TextView) view.findViewById(R.id.productitem_qty));
                TextView discount_price = ((TextView) view.findViewById(R.id.productitem_dis));

                discount_price.setText(producstList.getString("cd"));
                qty_vat.setText(producstList.getString("payment_type"));
                TextView total_price = ((TextView) view.findViewById(R.id.productitem_value));
                total_price.setText("" + MathHelper.roundFloat(producstList.getFloat("amount")));

                linearLayout.addView(view);

                TextView pState = ((TextView) view.findViewById(R.id.productitem_up));
                // Known states get display names; "posted" shows as Approved, and any other state
                // is shown as stored.
                String stateVal = producstList.getString("state");
                if (stateVal.equalsIgnoreCase("posted")) {
                    stateVal = "Approved";
                } else if (stateVal.equalsIgnoreCase("draft")) {
                    stateVal = "Draft";
                } else if (stateVal.equalsIgnoreCase("rejected")) {
                    stateVal = "Rejected";
                }
                pState.setText(stateVal);
                pState.setVisibility(View.VISIBLE);
            }
        } catch (Exception sq) {
            // A failure is logged and stops the list where it occurred, keeping any rows already
            // added.
            aLog.error(sq);
        }
    }

    @Override
    protected String setFragmentTitle() {
        return LabelConfigModel.SecondaryOrderHeading;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Each call returns a new OrdersDB for the current activity.
        return new OrdersDB(getActivity());
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Popup for entering a GRN number. Submitting a non-blank value saves it to the order's grn
     * column, closes the popup and shows the number read-only in place of the prompt.
     */
    private void showGRNpopup(final long orderID) throws Exception {

        final LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.grn_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView closePopUp = (ImageView) view.findViewById(R.id.closePopUp);
        final EditText grnNumber = (EditText) view.findViewById(R.id.grnNumber);
        Button submit = (Button) view.findViewById(R.id.submit);

        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Blank or whitespace-only input is rejected with a toast, but the text is saved
                // untrimmed when accepted.
                if (!grnNumber.getText().toString().trim().equalsIgnoreCase("")) {


                    OEValues oValues = new OEValues();
                    oValues.put("grn", grnNumber.getText().toString());

                    try {
                        // The label changes only after the update succeeds; a failed update is
                        // printed and the popup stays open.
                        new OrdersDB(mContext).update(oValues, orderID);
                        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                        grn_no.setText(grnNumber.getText().toString());
                        grn_no.setEnabled(false);
                        grn_no.setClickable(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(mContext, "GRN number is empty.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        popupWindow.setFocusable(true);
        // Dims the main frame while the popup is up; the close button and the dismiss listener
        // both reset the alpha.
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

    }

    /**
     * Recomputes one order line's base amount, tax and total from its unit price, fixed cost,
     * discounts and tax master. It writes price_subtotal, price_tax, price_total and a display
     * tax_details string back onto the row, and records tax and scheme amounts in the taxes and
     * qps_discounts maps.
     */
    public void CalculateAllTaxes(OEDataRow order) {

        // The taxes map is replaced before the try, so even a failing line leaves an empty map;
        // qps_discounts is replaced inside it.
        taxes = new TreeMap<>();

        try {
            TaxMasterDB taxmasterdb = new TaxMasterDB(mContext);
            AccountTaxMappingDB taxmappingdb = new AccountTaxMappingDB(mContext);
            AccountTaxDB taxproddb = new AccountTaxDB(mContext);
            qps_discounts = new TreeMap<>();

            // Only normal, return and promo lines with a non-zero quantity are priced; others get
            // zero totals and empty tax text.
            if (order.hasField("type") &&
                    (order.getString("type").equalsIgnoreCase("normal") || order.getString("type").equalsIgnoreCase("return") || order.getString("type").equalsIgnoreCase("promo"))
                    && order.hasField("product_uom_qty") && order.getInt("product_uom_qty") != 0) {
                double price = order.getDouble("price_unit");

                double totprice = 0.0, baseamt = 0.0;

                // Base is unit price times quantity plus fixed cost per unit. For example, 100 × 2
                // plus 5 × 2 gives 210.
                baseamt = price * order.getInt("product_uom_qty");

                if (order.hasField("fixed_cost"))
                    baseamt = baseamt + (order.getDouble("fixed_cost") * order.getInt("product_uom_qty"));

                double rewardDiscount = 0;
                // Add reward discount
                if (order.hasField("scheme_id") && order.getM2ORecord("scheme_id").getID() != 0
                        && order.hasField("scheme_discount") && order.getDouble("scheme_discount") > 0) {
                    SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                    OEDataRow schemeRow = schemeDB.select(order.getM2ORecord("scheme_id").getID());

                    // Schemes that reward money rather than product are named by code plus "
                    // Discount", or by name, and their discount is summed into qps_discounts under
                    // that key.
                    if (!schemeRow.hasField("reward_type") || !schemeRow.getString("reward_type").equalsIgnoreCase("product")) {

                        String discountName = "";
                        if (schemeRow.hasField("code")) {
                            discountName = schemeRow.getString("code") + " Discount";
                        } else {
                            discountName = schemeRow.getString("name");
                        }

                        Double rmd = qps_discounts.containsKey(discountName) ? qps_discounts.get(discountName)
                                + order.getDouble("scheme_discount") : order.getDouble("scheme_discount");
                        qps_discounts.put(discountName, rmd);
                        rewardDiscount = order.getDouble("scheme_discount");
                    } else {
                        rewardDiscount = order.hasField("scheme_discount") ? order.getDouble("scheme_discount") : 0;
                    }
                } else {
                    rewardDiscount = order.hasField("scheme_discount") ? order.getDouble("scheme_discount") : 0;
                }

                // Line discount percent and scheme discount come off the base. Continuing the
                // example, 10% of 100 over 2 units takes 20, leaving 190.
                baseamt = baseamt - (order.hasField("discount")
                        ? rewardDiscount + (order.getInt("product_uom_qty")
                        * (order.getDouble("price_unit") * order.getDouble("discount") / 100)) :
                        rewardDiscount);

                double taxamt = 0.0;
                double amt = 0.0;

                String taxdetails = "";
                try {
                    if (order.hasField("taxmaster_id") && order.getInt("product_uom_qty") != 0) {

                        Integer taxid = order.getM2ORecord("taxmaster_id").getID();
                        OEDataRow taxmaster = taxmasterdb.select(taxid);

                        // Taxes apply only when the tax master is found, has an active field, and
                        // is active.
                        if (taxmaster.hasField("active")) {

                            if (taxmaster.getBoolean("active")) {

                                boolean isPriceInclude = taxmaster.getBoolean("price_include");

                                // For price-inclusive percent taxes the base is divided back out.
                                // For example, 190 at 18% becomes about 161.02. A fixed inclusive
                                // amount is taken off the whole line base once.
                                if (isPriceInclude) {
                                    // Tax is inclusive in price
                                    // Need to calculate price without tax

                                    if (taxmaster.hasField("amount_type") && taxmaster.getString("amount_type").equalsIgnoreCase("fixed")){
                                        baseamt = baseamt-taxmaster.getDouble("amount");
                                    }else{
                                        baseamt = baseamt / ((1 + (taxmaster.getDouble("amount") / 100)));
                                    }
                                }

                                // Each mapped tax is computed on the same base: fixed taxes per
                                // unit, percent taxes as base × rate / 100. For example, 18% of
                                // 190 adds 34.2.
                                List<OEDataRow> base_tax_mapping = taxmappingdb.selectRaw("taxmaster_id = " + taxid);
                                for (OEDataRow tax : base_tax_mapping) {

                                    if (tax.hasField("tax_id")) {
                                        amt = 0.0;

                                        OEDataRow taxrec = taxproddb.select(tax.getM2ORecord("tax_id").getID());

                                        if (taxrec.hasField("active") && taxrec.getBoolean("active")) {

                                            if (taxrec.hasField("amount_type")) {
                                                if (taxrec.getString("amount_type").equalsIgnoreCase("fixed")) {
                                                    amt = order.getInt("product_uom_qty") * taxrec.getDouble("amount");
                                                } else {
                                                    amt = baseamt * taxrec.getDouble("amount") / 100;
                                                }
                                            }
                                            taxamt += amt;
                                        }

                                        // Amounts are summed per description, and each mapped tax
                                        // adds a "description : amount | " piece. Inactive taxes
                                        // still add a piece, with amount 0.
                                        if (taxes.containsKey(taxrec.getString("description"))) {

                                            Double origAmt = taxes.get(taxrec.getString("description"));
                                            taxes.put(taxrec.getString("description"), origAmt + amt);
                                            taxdetails += (taxrec.getString("description") + " : " + MathHelper.round(amt, 2) + " | ");
                                        } else {
                                            taxes.put(taxrec.getString("description"), amt);
                                            taxdetails += (taxrec.getString("description") + " : " + MathHelper.round(amt, 2) + " | ");
                                        }
                                    }
                                }

                                // The tax text is prefixed with a per-unit figure: pre-tax price
                                // for inclusive masters, taxed price for exclusive ones. For
                                // example, (190 + 34.2) / 2 gives 112.1.
                                if (base_tax_mapping.size() > 0) {
                                    if (taxmaster.getBoolean("price_include")) {
                                        taxdetails = "Pre Tax : " + MathHelper.round((baseamt / order.getInt("product_uom_qty")), 2) + " | " + taxdetails;
                                    } else {
                                        taxdetails = "Taxed : " + MathHelper.round(((baseamt + taxamt) / order.getInt("product_uom_qty")), 2) + " | " + taxdetails;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Total is base plus tax; in the exclusive example that is 224.2.
                totprice = baseamt + taxamt;

                order.put("price_subtotal", baseamt);
                order.put("price_tax", taxamt);
                order.put("price_total", totprice);
                order.put("tax_details", taxdetails);
            } else {
                order.put("price_subtotal", 0);
                order.put("price_tax", 0);
                order.put("price_total", 0);
                order.put("tax_details", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the serial numbers already recorded for one order line, numbered from 1, in a
     * dismissible popup; the confirm button is hidden so nothing can be saved from here.
     */
    private void showSerialNumberPopup(List<OEDataRow> orderItems, OEDataRow orderItem) throws Exception {
        final LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.serial_number_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout itemsView = (LinearLayout) view.findViewById(R.id.itemsView);
        itemsView.removeAllViews();
        ImageView closePopUp = (ImageView) view.findViewById(R.id.closePopUp);
        final Button submit = (Button) view.findViewById(R.id.confirmSerialNumbers);
        submit.setVisibility(View.GONE);

        TextView orderItemName = (TextView) view.findViewById(R.id.orderItemName);
        if (orderItem.hasField("name")) {
            orderItemName.setText(orderItem.getString("name") + " - serial numbers");
        } else {
            orderItemName.setText("Serial Numbers");
        }

        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        int i = 0;
        for (OEDataRow orderRow : orderItems) {

            RelativeLayout serialNumberView = (RelativeLayout) ((LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.serial_number_popup_item, null);

            final EditText serialNumberText = (EditText) serialNumberView.findViewById(R.id.serialNumberText);
            TextView productItemName = (TextView) serialNumberView.findViewById(R.id.productItemName);

            i++;
            productItemName.setText("" + i);
            serialNumberText.setText(orderRow.getString("serial_no"));

            itemsView.addView(serialNumberView);
        }

        popupWindow.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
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
     * Returns an error message when delivering a non-return line would exceed available stock, or
     * empty text when the check passes or does not apply. Only the secondary-stock-restrict
     * feature turns the check on.
     */
    private String PerformStockCheck(String cart_type, int product_quantity, OEDataRow cartProduct, int product_uom) {
        String stockError = "";
        try {

            if (ModulesConfig.IsInstalled("feature_secondary_stock_restrict", mContext)) {


                if (!cart_type.equalsIgnoreCase("return")) {

                    float tot_qty = 0;

                    ProductUomDB productUomDB = new ProductUomDB(getActivity());
                    for (OEDataRow cartrec : cartobj.cartItemList) {

                        // Sums the base-unit quantity of other non-return cart rows for this
                        // product that differ in unit or type from the line being checked.
                        if (cartProduct.getInt("id").equals(cartrec.getInt("product_id")) && !cartrec.getString("type").equalsIgnoreCase("return")) {

                            if (cartProduct.getM2ORecord("uom_id").getID() != cartrec.getInt("product_uom")
                                    || !cartrec.getString("type").equalsIgnoreCase(cart_type)) {

                                float factor_inv;
                                float prod_quantity;

                                // Rows in the base unit or with no unit use the base unit's
                                // factor_inv; others use their own unit's factor_inv. For example,
                                // 5 boxes with factor_inv 12 count as 60.
                                if (cartrec.getInt("product_uom") == 0 || cartrec.getInt("product_uom") == cartProduct.getM2ORecord("uom_id").getID()) {
                                    OEDataRow base_prod_data = productUomDB.select(cartProduct.getM2ORecord("uom_id").getID());
                                    prod_quantity = cartrec.getInt("product_uom_qty");
                                    factor_inv = base_prod_data.getFloat("factor_inv");
                                } else {
                                    OEDataRow prod_data = productUomDB.select(cartrec.getInt("product_uom"));
                                    prod_quantity = cartrec.getInt("product_uom_qty");
                                    factor_inv = prod_data.getFloat("factor_inv");
                                }
                                tot_qty += (prod_quantity * factor_inv);
                            }
                        }
                    }

                    // The limit applies only when the checked line itself is in the base unit. For
                    // example, 60 plus 60 from other rows exceeds an available 100 and returns the
                    // error.
                    if ((product_uom == 0 || product_uom == cartProduct.getM2ORecord("uom_id").getID()) &&
                            (product_quantity + tot_qty) > cartProduct.getInt("avail_qty")) {
                        stockError = "Available stock of " + cartProduct.getString("name") + " is only " + Math.round(cartProduct.getInt("avail_qty") / cartProduct.getFloat("factor_inv"));
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception returns a failure message; the deliver handler treats any non-empty
            // result as insufficient stock.
            stockError = "Failed to add product to cart!!!";
        }

        return stockError;
    }



    /**
     * Lists the given payments in the price-list popup layout, relabelled as receipt number,
     * amount and type. Tapping a row re-reads the order by mid, opens the receipt view for that
     * payment and closes the popup.
     */
    private void showReceiptPopup(List<OEDataRow> paymentslist) throws Exception {
        View popupView = ((LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.price_list_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout itemsView = (LinearLayout) popupView.findViewById(R.id.itemsView);
        TextView priceListName = (TextView) popupView.findViewById(R.id.priceListName);

        TextView disPercHeader = (TextView) popupView.findViewById(R.id.discountHeader);
        TextView fixedCostHeader = (TextView) popupView.findViewById(R.id.fixedCostHeader);
        TextView finalPriceHeader = (TextView) popupView.findViewById(R.id.finalPriceHeader);


        TextView productCode = (TextView) popupView.findViewById(R.id.productHeader);
        TextView fixedPrice = (TextView) popupView.findViewById(R.id.startingPriceLabel);
        TextView margin = (TextView) popupView.findViewById(R.id.marginHeader);
        // The price-list headers are reused for receipt columns, and the three price-only columns
        // are hidden in both the header and each row.
        productCode.setText("Receipt Number");
        fixedPrice.setText("Amount");
        margin.setText("Type");

        disPercHeader.setVisibility(View.GONE);
        fixedCostHeader.setVisibility(View.GONE);
        finalPriceHeader.setVisibility(View.GONE);

        ImageView closeBtn = (ImageView) popupView.findViewById(R.id.closePopUp);
        priceListName.setText("Receipt Print");

        closeBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        itemsView.removeAllViews();
        for (final OEDataRow payment : paymentslist) {

            LinearLayout priceListItem = (LinearLayout) ((LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.price_list_item_view, null);

            LinearLayout rowLayout = (LinearLayout) priceListItem.findViewById(R.id.rowLayout);
            TextView productName = (TextView) priceListItem.findViewById(R.id.productName);
            TextView fixed = (TextView) priceListItem.findViewById(R.id.fixedPrice);
            TextView discount = (TextView) priceListItem.findViewById(R.id.margin);
            TextView disPerc = (TextView) priceListItem.findViewById(R.id.discount);
            TextView fixedCost = (TextView) priceListItem.findViewById(R.id.fixedCost);
            TextView finalPrice = (TextView) priceListItem.findViewById(R.id.finalPrice);

            disPerc.setVisibility(View.GONE);
            fixedCost.setVisibility(View.GONE);
            finalPrice.setVisibility(View.GONE);
            // The payment's id is shown as the receipt number, with its amount rounded by the
            // configured rule and its type in upper case.
            productName.setText("" + payment.getInt("id"));
            fixed.setText("" + MathHelper.roundConfig(payment.getString("amount")));
            discount.setText(payment.getString("payment_type").toUpperCase());

            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The order is read again by mid at tap time, so the receipt uses the
                        // current stored row rather than a copy from when the popup opened.
                        List<OEDataRow> orderRow = db(getActivity()).select(
                                "mid = ?",
                                new String[]{"" + bundle.getString("order_mid")});


                        ReceiptPrintWebView confirmPay = new ReceiptPrintWebView(mContext, orderRow.get(0), payment);
                        new AppScope(mContext).main().startChildFragment(confirmPay, null, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    popupWindow.dismiss();
                }
            });
            itemsView.addView(priceListItem);
        }

        popupWindow.setFocusable(true);
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

    }
}
