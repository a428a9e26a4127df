/*
 * Shows one order read from the tertiary orders table by the "order_mid" argument: header fields,
 * status badges, item lines with taxes recomputed, payments with the pending balance, and the
 * confirm, print, edit and tracking actions. onCreateView binds the views and loads the fonts,
 * then calls renderPage, either directly or after a background sync when the fragment is opened
 * from a notification. raiseSyncFinish calls renderPage again after each sync. renderPage builds
 * the item list through showProductsNew, which calls CalculateAllTaxes for each item row; that
 * method writes the amounts into the row and replaces the shared taxes and qps_discounts maps.
 * renderPage also stores the order number, invoice number, order date and total in fields, and
 * ShowPrintPopup passes those fields to the cart's print routine.
 */
package com.renroza.salesdiary.tertiaryorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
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

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.cart_tertiary.TertiaryCartObject;
import com.renroza.salesdiary.cart_tertiary.TertiaryProductSelector;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.tax.AccountTaxDB;
import com.renroza.salesdiary.tax.AccountTaxMappingDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * The view fields are bound once in onCreateView and reused by every renderPage pass, so each
 * section's visibility is set in both directions on every pass rather than relying on the layout's
 * initial state.
 */
public class TertiaryOrderDetails extends BaseFragment {
    View mView;

    private TextView retailerName;
    private TextView distributorName;
    private LinearLayout prodslist;
    private TextView orderNo;
    private TextView invoiceNo;
    private LinearLayout invoiceLyt;
    private TextView fssaiNo;
    private LinearLayout fssaiLyt;
    private TextView distGstn;
    private ImageView confirm_img;
    private TextView confirm_txt;
    private LinearLayout distGstLyt;
    private LinearLayout orderLyt;
    private LinearLayout delivery_date_lyt;
    private LinearLayout order_date_lyt;
    private TextView order_date;
    private TextView delivery_date;
    private Button confirmOrder;
    private LinearLayout paymentTxv;
    private LinearLayout paymentList;
    private LinearLayout print;
    private LinearLayout deliver;
    private LinearLayout notDelivered;
    private LinearLayout edit;
    private LinearLayout confirm_lyt;
    private TextView discountTxv;
    private LinearLayout discountLyt;
    private TextView deliver_txv;
    private TextView retailerGst;
    private LinearLayout retailerGstLyt;
    private LinearLayout distLyt, grnLyt;
    private LinearLayout retailerLyt;
    private LinearLayout ponumberLyt;
    private TextView routeName;
    private LinearLayout routeLyt;
    private LinearLayout paymentLyt;
    private TextView pendingPrice;
    private TextView totalPaid;
    private LayoutInflater inflater;
    private LinearLayout deliveredLyt;
    private ImageView delivery_img;
    private TextView delivery_txt;
    private LinearLayout paidLyt;
    private LinearLayout pendingLyt;
    private Button order_tracking;
    private TextView note;
    private LinearLayout noteLyt;
    private LinearLayout attachment_lyt;
    private ImageView syncStatus;
    private Typeface openSanSemiBold;
    private Typeface openSanReg;
    private Typeface openSanBold;
    /**
     * Print inputs read by ShowPrintPopup; renderPage fills orderdate, invoicenumber, orderno and
     * total_price from the order row, and the other strings start empty.
     */
    Date orderdate;
    String invoicenumber = "";
    String retailergst = "";
    String retailerfssai = "";
    Bundle bundle;
    String orderno = "";
    String routename = "";
    String retaileraddress = "";
    int distid = 0;
    String total_price = "";
    /**
     * Per-description tax totals; CalculateAllTaxes replaces this map at the start of each call,
     * so after the item list is built it holds the taxes of the last item row processed.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();
    /**
     * Scheme discounts keyed by scheme code plus " Discount", or by scheme name when there is no
     * code; CalculateAllTaxes also rebuilds this map on each call, so it holds entries for one row
     * only.
     */
    TreeMap<String, Double> qps_discounts = new TreeMap<>();
    /**
     * Sum of delivered quantity times per-unit line total over the items; showProductsNew resets
     * it to zero before the loop, but only when the order has at least one item row.
     */
    private float total_delivered_price = 0f;
    
    /**
     * Binds every view before renderPage runs, because renderPage and the list builders write
     * straight into these fields; the fonts must also be loaded first, since renderPage applies
     * openSanBold to the total label.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.order_details, container, false);

        retailerName = mView.findViewById(R.id.retailer_name);
        distributorName = mView.findViewById(R.id.distributor_name);
        prodslist = mView.findViewById(R.id.orderitems_productslist);
        orderNo = mView.findViewById(R.id.order_no);
        invoiceNo = mView.findViewById(R.id.invoice_no);
        invoiceLyt = mView.findViewById(R.id.invoice_lyt);
        fssaiNo = mView.findViewById(R.id.fssai_no);
        fssaiLyt = mView.findViewById(R.id.fssai_lyt);
        distGstn = mView.findViewById(R.id.dist_gst);
        distGstLyt = mView.findViewById(R.id.dist_gst_lyt);
        orderLyt = mView.findViewById(R.id.order_lyt);
        delivery_date_lyt = mView.findViewById(R.id.delivery_date_lyt);
        order_date_lyt = mView.findViewById(R.id.order_date_lyt);
        order_date = mView.findViewById(R.id.order_date);
        delivery_date = mView.findViewById(R.id.delivery_date);
        confirmOrder = mView.findViewById(R.id.confirm_order);
        paymentTxv = mView.findViewById(R.id.payment_txv);
        paymentList = mView.findViewById(R.id.paymentlist);
        print = mView.findViewById(R.id.share);
        deliver = mView.findViewById(R.id.deliver);
        edit = mView.findViewById(R.id.edit);
        notDelivered = mView.findViewById(R.id.not_deliver);
        discountLyt = mView.findViewById(R.id.discount_lyt);
        discountTxv = mView.findViewById(R.id.discount_price);
        retailerGstLyt = mView.findViewById(R.id.retailer_gst_lyt);
        retailerGst = mView.findViewById(R.id.retailer_gst);
        routeLyt = mView.findViewById(R.id.route_lyt);
        routeName = mView.findViewById(R.id.route_name);
        paymentLyt = mView.findViewById(R.id.paycontentholder_card);
        pendingPrice = mView.findViewById(R.id.pending_price);
        totalPaid = mView.findViewById(R.id.total_paid);
        deliveredLyt = mView.findViewById(R.id.delivered_lyt);
        delivery_img = mView.findViewById(R.id.order_details_d_status_img);
        delivery_txt = mView.findViewById(R.id.order_details_d_status_txt);
        confirm_img = mView.findViewById(R.id.order_details_status_img);
        confirm_txt = mView.findViewById(R.id.order_details_status_txt);
        paidLyt = mView.findViewById(R.id.paid_lyt);
        attachment_lyt = mView.findViewById(R.id.attachment_lyt);
        order_tracking = mView.findViewById(R.id.order_details_tracking);
        pendingLyt = mView.findViewById(R.id.pending_lyt);

        // Caption views used only in this method, to set labels and fonts; renderPage never
        // changes them.
        TextView retailerGstTxv = mView.findViewById(R.id.retailer_gst_txv);
        TextView distGstTxv = mView.findViewById(R.id.distributor_gst_txv);
        TextView routeTxv = mView.findViewById(R.id.route_txv);
        TextView orderNoTxv = mView.findViewById(R.id.order_no_txv);
        TextView invoiceNoTxv = mView.findViewById(R.id.invoice_no_txv);
        TextView fssaiNoTxv = mView.findViewById(R.id.fssai_no_txv);
        TextView totalTxv = mView.findViewById(R.id.total_txv);
        TextView paidTxv = mView.findViewById(R.id.paid_txv);
        TextView pendingTxv = mView.findViewById(R.id.pending_txv);
        TextView shareTxv = mView.findViewById(R.id.share_txv);
        TextView paymTxv = mView.findViewById(R.id.paym_txv);
        deliver_txv = mView.findViewById(R.id.deliver_txv);
        TextView notDeliverTxv = mView.findViewById(R.id.not_deliver_txv);
        TextView editTxv = mView.findViewById(R.id.edit_txv);
        confirm_lyt = mView.findViewById(R.id.confirm_lyt);
        distLyt = mView.findViewById(R.id.distributor_lyt);
        retailerLyt = mView.findViewById(R.id.retailer_lyt);
        grnLyt = mView.findViewById(R.id.grn_lyt);
        ponumberLyt = mView.findViewById(R.id.ponumber_layout);
        syncStatus = mView.findViewById(R.id.sync_status);
        noteLyt = mView.findViewById(R.id.note_lyt);
        TextView noteTxv = mView.findViewById(R.id.note_txv);
        note = mView.findViewById(R.id.note);

        // The retailer GST slot is relabelled "Mobile", because renderPage fills it with the
        // customer's mobile number and not with a GST number.
        retailerGstTxv.setText("Mobile : ");

        // Setting the fonts.
        openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        // Each font is created from the app's assets each time the view is created, and the same
        // Typeface objects are shared by all rows that the list builders add.
        openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

        ((TextView) mView.findViewById(R.id.order_date_txv)).setTypeface(openSanSemiBold);
        ((TextView) mView.findViewById(R.id.order_date_txv)).setText("Order Date : ");

        // The caption takes the configurable order label, so the header follows whatever name
        // LabelConfigModel holds for this order type.
        orderNoTxv.setText(LabelConfigModel.SecondaryNewOrder + " No : ");

        order_date.setTypeface(openSanSemiBold);
        ((TextView) mView.findViewById(R.id.delivery_date_txv)).setTypeface(openSanSemiBold);
        delivery_date.setTypeface(openSanSemiBold);

        // The arguments are kept in a field so the back handler and showFullImagePopup can check
        // them later; renderPage reads them again on every pass.
        bundle = this.getArguments();

        // A custom back handler; both branches clear it before navigating, so it stays registered
        // only while this screen is active. It returns false in both cases.
        scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
            @Override
            public boolean onBackPressed() {
                // When the screen was opened from a notification, back goes to the home fragment
                // instead of the normal back navigation.
                if (bundle != null && bundle.containsKey("called_from_notification") && bundle.getBoolean("called_from_notification")) {
                    scope.main().setOnBackPressed(null);
                    scope.main().startHomeFragment();
                } else {
                    scope.main().setOnBackPressed(null);
                    scope.main().onBackPressed();
                }
                return false;
            }
        });

        // Opened from a notification: beat orders and tertiary orders are synced in the background
        // first, and renderPage is passed as the completion callable, so the page is drawn from
        // the synced rows rather than from stale local data.
        if (bundle != null && bundle.containsKey("called_from_notification") && bundle.getBoolean("called_from_notification")) {
            BaseFragment.PerformAsyncTask(getActivity(), "Syncing Order", new Callable<String>() {
                @Override
                public String call() {
                    BeatOrdersService.performSyncData(getActivity());
                    TertiaryOrdersService.performSyncData(getActivity());
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() {
                    renderPage();
                    return null;
                }
            });
        } else {
            renderPage();
        }

        // Fonts for the static captions; these do not depend on the order data, so setting them
        // after renderPage has been started or scheduled is harmless.
        retailerName.setTypeface(openSanSemiBold);
        retailerGstTxv.setTypeface(openSanReg);
        retailerGst.setTypeface(openSanBold);
        distributorName.setTypeface(openSanSemiBold);
        distGstTxv.setTypeface(openSanReg);
        distGstn.setTypeface(openSanBold);
        routeTxv.setTypeface(openSanBold);
        routeName.setTypeface(openSanBold);
        orderNoTxv.setTypeface(openSanSemiBold);
        orderNo.setTypeface(openSanSemiBold);
        invoiceNoTxv.setTypeface(openSanSemiBold);
        invoiceNo.setTypeface(openSanSemiBold);
        fssaiNoTxv.setTypeface(openSanSemiBold);
        fssaiNo.setTypeface(openSanSemiBold);
        totalTxv.setTypeface(openSanBold);
        paidTxv.setTypeface(openSanBold);
        totalPaid.setTypeface(openSanBold);
        pendingTxv.setTypeface(openSanBold);
        pendingPrice.setTypeface(openSanBold);
        shareTxv.setTypeface(openSanSemiBold);
        paymTxv.setTypeface(openSanSemiBold);
        deliver_txv.setTypeface(openSanSemiBold);
        notDeliverTxv.setTypeface(openSanSemiBold);
        editTxv.setTypeface(openSanSemiBold);

        return mView;
    }

    /**
     * Each finished sync draws the page again from the database; the confirm action also calls
     * this directly with a null intent to refresh the badges after it changes the state.
     */
    @Override
    public void raiseSyncFinish(Context c, Intent intent) {
        super.raiseSyncFinish(c, intent);
        renderPage();
    }

    /**
     * Reads the order row and fills every section. Any exception, including a failed date parse,
     * is only printed, which leaves the rest of the page as it was at the point of failure. A
     * missing row shows nothing, while a missing "order_mid" argument shows an error dialog.
     */
    private void renderPage() {
        try {
            bundle = getArguments();
            if (bundle != null && bundle.containsKey("order_mid")) {
                // The key is passed as a string to select; an order that cannot be found returns
                // null, and the whole body is skipped.
                OEDataRow row = db(getActivity()).select(bundle.getString("order_mid"));
                if (row != null) {
                    // The invoice number is shown only when the feature is installed, the row has
                    // a positive id and invoice_no is not blank; a non-positive id is treated as
                    // not yet synced, as the print warning below also shows.
                    if (ModulesConfig.IsInstalled("feature_display_invoice", getActivity())) {
                        if (row.getInt("id") > 0 && row.hasField("invoice_no") && !row.getString("invoice_no").equalsIgnoreCase("")) {
                            invoiceLyt.setVisibility(View.VISIBLE);
                            invoiceNo.setText(row.getString("invoice_no"));
                            invoicenumber = row.getString("invoice_no");
                        } else {
                            invoiceLyt.setVisibility(View.GONE);
                        }
                    } else {
                        invoiceLyt.setVisibility(View.GONE);
                    }

                    // View Order Image
                    attachment_lyt.setVisibility(View.VISIBLE);
                    // The attachment button is always visible. A cached local image path opens at
                    // once; without one, the stored file name is downloaded in the background
                    // first.
                    attachment_lyt.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            // bill_local_path is set either from an earlier download stored in the
                            // database or by the put below, so a second tap on the same render
                            // skips the download.
                            if (row.hasField("bill_local_path")) {
                                showFullImagePopup(mContext, row.getString("bill_local_path"));
                            } else {
                                // The file is downloaded as png under the name in
                                // bill_store_fname, and the resulting local path is saved on the
                                // order through the same DB helper.
                                TertiaryOrdersDB tertiaryOrdersDB = new TertiaryOrdersDB(mContext);
                                PerformBackGroundTask(mContext, "Fetching Template Image", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        String outputPath = FileHelper.downloadFile(mContext, tertiaryOrdersDB, row.getString("bill_store_fname"), "png");
                                        OEValues ed = new OEValues();
                                        ed.put("bill_local_path", outputPath);
                                        // The path is saved with the SYNCED status passed
                                        // explicitly, unlike the confirm update further down,
                                        // which uses the default update call.
                                        tertiaryOrdersDB.update(ed, row.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        // The row is read again by id to check that the path was
                                        // really stored; if it was not, a toast is shown instead
                                        // of the popup.
                                        OEDataRow savedOrder = tertiaryOrdersDB.select(row.getInt("id"));
                                        if (savedOrder.hasField("bill_local_path")) {
                                            row.put("bill_local_path", savedOrder.getString("bill_local_path"));
                                            showFullImagePopup(mContext, savedOrder.getString("bill_local_path"));
                                        } else {
                                            Toast.makeText(mContext, "No Image to display", Toast.LENGTH_SHORT).show();
                                        }
                                        return null;
                                    }
                                });

                            }
                        }
                    });

                    // The note text gets a leading space so it does not touch the "Note" caption
                    // in the same line.
                    if (row.hasField("note")) {
                        noteLyt.setVisibility(View.VISIBLE);
                        note.setText(" " + row.getString("note"));
                    } else {
                        noteLyt.setVisibility(View.GONE);
                    }

                    // Sync badge: red when error_status contains "error"; when the row is
                    // unsynced, green for a negative id and yellow otherwise; hidden in every
                    // other case. The error check comes first, so an errored row is red even if it
                    // is also unsynced.
                    syncStatus.setVisibility(View.VISIBLE);
                    if (row.hasField("error_status") && row.getString("error_status").contains("error")) {
                        syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    } else if (row.hasField("sync_status") && row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        // A negative id marks an order that exists only on the device; a positive
                        // id with the unsynced status has local changes that have not been sent
                        // yet.
                        if (row.getInt("id") < 0) {
                            syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        } else {
                            syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                        }
                    } else {
                        syncStatus.setVisibility(View.GONE);
                    }

                    if (row.hasField("name")) {
                        orderLyt.setVisibility(View.VISIBLE);
                        orderNo.setText(row.getString("name"));
                    } else {
                        orderLyt.setVisibility(View.GONE);
                    }

                    // The route, FSSAI, GRN and PO rows are not used for this order type and are
                    // hidden on every render.
                    routeLyt.setVisibility(View.GONE);

                    if (row.hasField("customer_name")) {
                        retailerName.setVisibility(View.VISIBLE);
                        retailerName.setText(row.getString("customer_name"));
                    } else {
                        retailerName.setVisibility(View.GONE);
                    }

                    // The mobile number goes into the view labelled "Mobile" in onCreateView.
                    if (row.hasField("customer_mobile")) {
                        retailerGstLyt.setVisibility(View.VISIBLE);
                        retailerGst.setText(row.getString("customer_mobile"));
                    } else {
                        retailerGstLyt.setVisibility(View.GONE);
                    }

                    fssaiLyt.setVisibility(View.GONE);
                    grnLyt.setVisibility(View.GONE);
                    ponumberLyt.setVisibility(View.GONE);

                    // The distributor is the partner_id many-to-one record; it is also passed to
                    // TertiaryCartObject below for pricing and printing.
                    final OEDataRow distributorRow = row.getM2ORecord("partner_id").browse();
                    if (distributorRow != null) {
                        distLyt.setVisibility(View.VISIBLE);
                        // Tapping the distributor opens the retailer actions fragment for that
                        // partner's id as a child fragment.
                        distLyt.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                AppScope scope = new AppScope(getActivity());
                                ConfigurableRetailerActionsFragment fragment = new ConfigurableRetailerActionsFragment();
                                scope.main().startChildListFragment(fragment, distributorRow.getInt("id"), true);
                            }
                        });
                        // The distributor GST is shown only when feature_hide_tax is absent and
                        // gst_id is present and not blank.
                        if (!ModulesConfig.IsInstalled("feature_hide_tax", getActivity()) && distributorRow.hasField("gst_id") && !distributorRow.getString("gst_id").equalsIgnoreCase("")) {
                            distGstLyt.setVisibility(View.VISIBLE);
                            distGstn.setText(distributorRow.getString("gst_id"));
                        } else {
                            distGstLyt.setVisibility(View.GONE);
                        }
                        distributorName.setText(distributorRow.getString("name"));
                    } else {
                        distLyt.setVisibility(View.GONE);
                    }

                    // The confirm button starts hidden on each pass and appears only for draft
                    // orders when the confirm feature is installed.
                    confirmOrder.setVisibility(View.GONE);

                    // The state is compared without regard to case: draft hides the status badge,
                    // sale shows CONFIRMED, cancel shows CANCELLED, and any other value hides the
                    // badge.
                    if (row.getString("state").equalsIgnoreCase("draft")) {
                        confirm_lyt.setVisibility(View.GONE);
                        if (ModulesConfig.IsInstalled("feature_primary_confirm_order", getActivity())) {
                            confirmOrder.setVisibility(View.VISIBLE);
                            // Confirming happens locally in the background, and the completion
                            // step draws the page again so the new state appears at once.
                            confirmOrder.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) {
                                    try {
                                        PerformAsyncTask(getActivity(), "Confirming Order", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                // Only the state field is written, set to "sale",
                                                // using the default update; the officer-track sync
                                                // then runs in the same background task.
                                                OEValues v = new OEValues();
                                                v.put("state", "sale");
                                                TertiaryOrdersDB tod = new TertiaryOrdersDB(getActivity());
                                                tod.update(v, row.getInt("id"));
                                                SalesOfficerTrackService.performSync(getActivity());
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() {
                                                // This goes through raiseSyncFinish instead of
                                                // calling renderPage directly, so the base class's
                                                // sync-finish handling also runs.
                                                TertiaryOrderDetails.this.raiseSyncFinish(getActivity(), null);
                                                return null;
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (row.getString("state").equalsIgnoreCase("sale")) {
                        confirm_img.setImageResource(R.drawable.ic_approve);
                        confirm_txt.setText("CONFIRMED");
                        confirm_lyt.setVisibility(View.VISIBLE);
                    } else if (row.getString("state").equalsIgnoreCase("cancel")) {
                        confirm_lyt.setVisibility(View.VISIBLE);
                        confirm_img.setImageResource(R.drawable.status_fail);
                        confirm_txt.setText("CANCELLED");
                    } else {
                        confirm_lyt.setVisibility(View.GONE);
                    }

                    // showDelivered is true once the order is delivered;
                    // isconfirmed is 1 once the order is dispatched or delivered
                    boolean showDelivered = false;
                    // isconfirmed is only read by the edit rule below, which allows editing when
                    // it is 0.
                    int isconfirmed = 0;
                    // The tracking button starts hidden and is shown only for dispatched orders
                    // that have a tracking_ref.
                    order_tracking.setVisibility(View.GONE);
                    // The delivery status decides the second badge: "delivered" sets both flags,
                    // "dispatched" sets only isconfirmed and may show tracking, and any other
                    // value hides the badge.
                    if (row.hasField("d_status") && row.getString("d_status").equalsIgnoreCase("delivered")) {
                        delivery_img.setImageResource(R.drawable.icon_distributor);
                        delivery_txt.setText("DELIVERED");
                        deliveredLyt.setVisibility(View.VISIBLE);
                        showDelivered = true;
                        isconfirmed = 1;
                    } else if (row.hasField("d_status") && row.getString("d_status").equalsIgnoreCase("dispatched")) {
                        // Dispatched orders show the tracking control only if tracking_ref exists;
                        // its label and action depend on whether the value is a web URL.
                        delivery_img.setImageResource(R.drawable.ic_dispatched);
                        delivery_txt.setText("DISPATCHED");
                        deliveredLyt.setVisibility(View.VISIBLE);
                        isconfirmed = 1;
                        if (row.hasField("tracking_ref")) {
                            order_tracking.setVisibility(View.VISIBLE);
                            // A value that matches Android's WEB_URL pattern opens in a viewer
                            // with ACTION_VIEW; any other value is treated as a plain AWB
                            // reference.
                            if (Patterns.WEB_URL.matcher(row.getString("tracking_ref")).matches()) {
                                order_tracking.setText("TRACK ORDER");
                                order_tracking.setOnClickListener(new SingleClickListener() {
                                    @Override
                                    public void onClicked(View view) {
                                        try {
                                            // startActivity throws when no app can handle the
                                            // intent; the catch then copies the value to the
                                            // clipboard instead, so the reference is still
                                            // available.
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(row.getString("tracking_ref"))));
                                        } catch (Exception e) {
                                            // Fallback: the user is told the URL failed to load,
                                            // and the reference is copied under the clip label
                                            // "awb".
                                            Toast.makeText(mContext, "Failed to load URL, copying to clipboard!!", Toast.LENGTH_SHORT).show();
                                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("awb", row.getString("tracking_ref"));
                                            clipboard.setPrimaryClip(clip);
                                        }
                                    }
                                });
                            } else {
                                // A non-URL reference is shown as text, and tapping it copies the
                                // reference to the clipboard.
                                order_tracking.setText("AWB : " + row.getString("tracking_ref"));
                                order_tracking.setOnClickListener(new SingleClickListener() {
                                    @Override
                                    public void onClicked(View view) {
                                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("awb", row.getString("tracking_ref"));
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(mContext, "AWB has been Copied", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // No known delivery status: the badge is hidden, and both flags stay false
                        // and 0.
                        deliveredLyt.setVisibility(View.GONE);
                    }

                    // renderPage can run many times (after each sync or confirm), so the old item
                    // views are removed before showProductsNew appends new ones.
                    prodslist.removeAllViews();
                    showProductsNew(getActivity(), row.getInt("id"), prodslist, showDelivered);

                    // The cart object is built from the order's partner, territory and pricelist
                    // ids. It is the one ShowPrintPopup later prints, so its labels are pointed at
                    // this screen's total and tax views before pricing runs.
                    final TertiaryCartObject cartobj = TertiaryCartObject.Initialize(getActivity(), distributorRow, 0, 0, "", row.getInt("id"), row.getM2ORecord("partner_id").getID(),
                            row.getM2ORecord("territory_id").getID(), row.getM2ORecord("pricelist_id").getID());
                    cartobj.label_totalprice = mView.findViewById(R.id.cart_total_price);
                    cartobj.cart_tax_holder = mView.findViewById(R.id.tax_lyt);
                    // order_id is set again after Initialize, so the cart refers to this order's
                    // id whatever Initialize stored.
                    cartobj.order_id = row.getInt("id");

                    // When the order has no scheme, scheme_id is forced to 0 so that no earlier
                    // value carries into RecomputePricing.
                    if (row.hasField("scheme_id")) {
                        cartobj.scheme_id = row.getM2ORecord("scheme_id").getID();
                    } else cartobj.scheme_id = 0;
                    // Pricing runs here, but the total label is then set from the stored
                    // amount_total just below, so whatever RecomputePricing showed there, the
                    // label ends up with the stored amount_total.
                    cartobj.RecomputePricing();

                    // The payment list is cleared for the same reason as the item list, because
                    // ShowPayments only appends rows.
                    paymentList.removeAllViews();
                    cartobj.label_totalprice.setTypeface(openSanBold);
                    // The total shown is the stored amount_total as text, and the same string is
                    // kept in total_price for printing.
                    cartobj.label_totalprice.setText(Float.toString(row.getFloat("amount_total")));
                    total_price = Float.toString(row.getFloat("amount_total"));
                    ShowPayments(getActivity(), row.getInt("id"), paymentList);

                    // Pending = amount_total minus the amount of every payment row of this order
                    // with cd 'Cr'. Example: total 1000 with payments 300 and 200 gives pending
                    // 500 and paid 500.
                    Float pending = row.getFloat("amount_total");
                    String[] where = {row.getInt("id") + ""};
                    SaleOrderPaymentDB order_paymentdb = new SaleOrderPaymentDB(getActivity());
                    // Same filter as ShowPayments, so the rows listed and the amounts subtracted
                    // are the same set.
                    List<OEDataRow> rows = order_paymentdb.select("order_id = ? and cd = 'Cr' ", where);
                    if (rows.size() > 0) {
                        for (OEDataRow r : rows) {
                            pending -= r.getFloat("amount");
                        }
                    }
                    // The paid value is derived back from pending (total minus pending) instead of
                    // being summed separately, so the two labels always add up to the total.
                    pendingPrice.setText(pending.toString());
                    totalPaid.setText(Float.toString(row.getFloat("amount_total") - pending));
                    if (ModulesConfig.IsInstalled("feature_primary_advance_payment", getActivity()) && pending > 0) {
                    } else if (ModulesConfig.IsInstalled("feature_primary_order_payment", getActivity()) && pending > 0) {
                    }

                    // The paid badge needs pending to be exactly zero as a float; any remainder,
                    // including a negative one from overpayment, shows the pending badge.
                    if (pending == 0) {
                        paidLyt.setVisibility(View.VISIBLE);
                        pendingLyt.setVisibility(View.GONE);
                    } else {
                        paidLyt.setVisibility(View.GONE);
                        pendingLyt.setVisibility(View.VISIBLE);
                    }

                    // Printing needs module_printer. Synced orders print at once; unsynced ones
                    // ask first, because they have no order or invoice number yet.
                    if (ModulesConfig.IsInstalled("module_printer", mContext)) {
                        print.setVisibility(View.VISIBLE);
                        print.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                // The cart object captured here is the one from this render pass,
                                // so printing uses the pricing of the latest render.
                                if (row.getInt("id") > 0) {
                                    ShowPrintPopup(cartobj);
                                } else {
                                    // "Yes" prints without the numbers and "No" only closes the
                                    // dialog.
                                    ShowCustomAlertDialog(mContext, "Warning", "Order Not Synced, Do you want to print order with out Invoice NO and Order NO", "Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ShowPrintPopup(cartobj);
                                        }
                                    }, "No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        print.setVisibility(View.GONE);
                    }

                    // The delivery date is shown only for delivered orders that have
                    // date_delivered, as local time.
                    if (showDelivered && row.hasField("date_delivered")) {
                        delivery_date_lyt.setVisibility(View.VISIBLE);
                        delivery_date.setText(row.getLocalDateTime("date_delivered"));
                    } else {
                        delivery_date_lyt.setVisibility(View.GONE);
                    }

                    // The deliver and not-delivered actions are hidden on every render; this
                    // screen does not offer them.
                    notDelivered.setVisibility(View.GONE);
                    deliver.setVisibility(View.GONE);
                    // Both the order date and today are parsed with the same day pattern and the
                    // default time zone, so the edit rule compares calendar days.
                    // DateFormat.parse(String) ignores text after the pattern, so a time after the
                    // day part does not matter. A parse failure jumps to the catch and skips the
                    // edit, order date and print-number steps.
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    sdf.applyPattern(OEDate.androidDayFormat);
                    sdf.setTimeZone(TimeZone.getDefault());
                    Date od = sdf.parse(row.getString("date_order"));
                    Date cd = sdf.parse(OEDate.getDay());

                    // Only undelivered draft orders placed today can be edited
                    if (ModulesConfig.IsInstalled("feature_tertiary_stock_restrict", getActivity())) {
                        // With the stock restriction feature installed, editing is never offered,
                        // whatever the order state.
                        edit.setVisibility(View.GONE);
                    } else {
                        // Editing needs all four conditions: not delivered, not dispatched, state
                        // draft, and an order day equal to today's.
                        if (showDelivered == false && isconfirmed == 0 &&
                                row.getString("state").equalsIgnoreCase("draft") && od.equals(cd)) {
                            edit.setVisibility(View.VISIBLE);
                            edit.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) {
                                    // Editing is handed to TertiaryOrdersList.EditOrder with the
                                    // full row; this screen does not change the order itself.
                                    TertiaryOrdersList smsi = new TertiaryOrdersList();
                                    smsi.EditOrder(row, getActivity());
                                }
                            });
                        } else {
                            edit.setVisibility(View.GONE);
                        }
                    }

                    // The same local date-time string is shown here and converted into a Date for
                    // the printout.
                    order_date.setText(row.getLocalDateTime("date_order"));

                    orderdate = OEDate.convertToDate(row.getLocalDateTime("date_order"));
                    // Only synced orders (positive id) give an order number and invoice number to
                    // the printout; for other orders orderno is cleared, which matches the warning
                    // in the print dialog.
                    if (row.getInt("id") > 0) {
                        if (row.hasField("name") && row.hasField("name")) {
                            orderno = row.getString("name");
                        } else {
                            orderno = "";
                        }
                        // This repeats the invoice check from the top without the feature flag, so
                        // a synced order prints its invoice number even when the display feature
                        // hides it.
                        if (row.getInt("id") > 0 && row.hasField("invoice_no") && !row.getString("invoice_no").equalsIgnoreCase("")) {
                            invoicenumber = row.getString("invoice_no");
                        }
                    } else {
                        orderno = "";
                    }
                }
            } else {
                // Shown only when the arguments lack "order_mid"; a key with no matching row
                // reaches no dialog.
                ShowAlertDialog(mContext, "Error", "Could not Fetch " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " Details");
            }
        } catch (Exception e) {
            // Errors are only printed, so a failure leaves the page partly filled instead of
            // closing the fragment.
            e.printStackTrace();
        }
    }


    /**
     * Shows a full-screen zoomable image. The path is taken relative to the app's external
     * "salesdiary" files directory, so "url" is a relative file path, not a web address.
     */
    private void showFullImagePopup(Context context, String url) {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.notification_detail, null);
        // The popup matches the parent in both dimensions so it covers the whole screen.
        final PopupWindow pw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TouchImageView iv = view.findViewById(R.id.notification_img);

        // The image is loaded only when the fragment has arguments; without them the popup opens
        // empty.
        if (bundle != null) {
            iv.setImageURI(Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + url).toString()));
        }

        // Focusable, so the popup takes the key and touch input and can be dismissed with back.
        pw.setFocusable(true);
        // On dismiss the main frame's foreground alpha goes back to 0, which removes the dimming
        // applied when the popup opened.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(mContext);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });

        // The main frame is dimmed with foreground alpha 220 while the popup is shown.
        AppScope appScope = new AppScope(getActivity());
        appScope.main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's message queue, so showAtLocation runs after the
        // current UI pass and is anchored to that layout at centre-vertical.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                pw.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Printing is done by the cart object in "share" mode, using the number, invoice, date and
     * total fields that renderPage gathered.
     */
    private void ShowPrintPopup(final TertiaryCartObject cartobj) {
        cartobj.PrintOrder("share", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);
    }

    private void getBluetoothlist() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Boolean ispaired = false;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // There are paired devices. Get the name and address of each paired device.
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress();
                deviceHardwareAddress.substring(deviceHardwareAddress.length() - 17);
            }
        }
    }

    /**
     * Builds one row per item of the order, excluding zero-quantity items, with code, quantity,
     * unit price and value columns; it shows "NO ITEMS" when the query returns nothing.
     */
    private void ShowProducts(Context context, Integer id, LinearLayout llv, boolean showDelivered) throws Exception {
        String[] where = {id + ""};
        TertiaryOrderItemsDB ordb = new TertiaryOrderItemsDB(context);
        // The product_uom_qty != 0 filter drops zero-quantity lines, so the counter counts only
        // the rows that are shown.
        List<OEDataRow> rows = ordb.select("order_id = ?  and product_uom_qty != 0 ", where);
        if (rows.size() > 0) {
            // The counter starts at 1 so that the first row shows the column headings and every
            // second row gets the tinted background.
            int counter = 1;
            for (OEDataRow row : rows) {
                LinearLayout ll = (LinearLayout) ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.product_list_item, null);

                LinearLayout heading_layout = ll.findViewById(R.id.heading_layout);
                RelativeLayout details_heading = ll.findViewById(R.id.details_heading);
                LinearLayout content_layout = ll.findViewById(R.id.content_layout);
                TextView item = ll.findViewById(R.id.item_heading);
                TextView prod_code = ll.findViewById(R.id.heading_prod);
                TextView qty = ll.findViewById(R.id.heading_qty);
                TextView price = ll.findViewById(R.id.heading_price);
                TextView cost = ll.findViewById(R.id.heading_cost);
                item.setTypeface(openSanBold);
                prod_code.setTypeface(openSanBold);
                qty.setTypeface(openSanBold);
                price.setTypeface(openSanBold);
                cost.setTypeface(openSanBold);

                // foc_code is the code of a related product, shown in brackets after the item's
                // own code.
                String foc_code = "";
                // For a foc row, the item rows are searched for the one whose product_id display
                // value equals this row's foc_product_id value, and that row's default_code is
                // taken; any exception during the lookup sets "ERR" and stops the search.
                if (row.getBoolean("foc")) {
                    for (OEDataRow row1 : rows) {
                        try {
                            if (row.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(row1.getM2ORecord("product_id").getValue())) {
                                foc_code = OEM2ORecord.CheckMany2OneFieldData(row1, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception e) {
                            foc_code = "ERR";
                            break;
                        }
                    }
                } else if (row.hasField("type") && row.getString("type").equalsIgnoreCase("damaged") && row.hasField("foc_product_id") && row.getM2ORecord("foc_product_id").getValue() != null) {
                    // A damaged row takes the default_code of its own foc_product_id directly,
                    // without searching the other rows.
                    foc_code = OEM2ORecord.CheckMany2OneFieldData(row, "foc_product_id", "default_code");
                }

                TextView productcode = ll.findViewById(R.id.productitem_code);
                String codes = "";
                // Example: code "A1" with foc_code "B2" gives "A1 (B2)"; with no foc_code, just
                // "A1".
                if (foc_code.equalsIgnoreCase("")) {
                    codes = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "default_code");
                } else {
                    codes = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "default_code") + " (" + foc_code + ")";
                }

                // The label depends on two print features: code only shows the codes; name only
                // shows the name plus any foc_code; both show codes, a space and the name; with
                // neither, the codes are shown as well.
                String printData = codes;
                if (!ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    printData = "";
                }

                // With both features, the name follows the codes, which already hold the foc
                // suffix, e.g. "A1 (B2) Widget".
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        printData = printData + " " + OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name");
                    } else {
                        if (foc_code.equalsIgnoreCase("")) {
                            printData = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name");
                        } else {
                            printData = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name") + " (" + foc_code + ")";
                        }
                    }
                }

                // When neither feature is installed, the blanking above is undone and the codes
                // are shown.
                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    printData = codes;
                }
                productcode.setText(printData);

                TextView quantity = ll.findViewById(R.id.productitem_qty);
                // The quantity is read as an int; with showDelivered it becomes delivered/ordered,
                // using 0 when qty_delivered is absent, e.g. "2/5".
                String qtys = row.getInt("product_uom_qty") + "";
                if (showDelivered) {
                    if (row.hasField("qty_delivered")) {
                        qtys = row.getInt("qty_delivered") + "/" + qtys;
                    } else {
                        qtys = "0/" + qtys;
                    }
                }
                quantity.setText(qtys + " " + OEM2ORecord.CheckMany2OneFieldData(row, "product_uom"));

                TextView unitpirce = ll.findViewById(R.id.productitem_up);
                // The unit price is rounded through TertiaryProductSelector.roundFloat before
                // display.
                unitpirce.setText(Float.toString(TertiaryProductSelector.roundFloat(row.getFloat("price_unit"))));

                TextView tvalue = ll.findViewById(R.id.productitem_value);
                // The line value is the quantity times the unit price, rounded the same way, e.g.
                // 5 × 12.5 = 62.5.
                tvalue.setText(TertiaryProductSelector.roundFloat(row.getInt("product_uom_qty") * row.getFloat("price_unit")) + "");

                llv.addView(ll);

                // The row is added before its heading views are toggled; the views are the row's
                // own, so the order of these two steps does not change the result.
                if (counter == 1) {
                    heading_layout.setVisibility(View.VISIBLE);
                    details_heading.setVisibility(View.VISIBLE);
                    ll.findViewById(R.id.product_heading_view).setVisibility(View.VISIBLE);
                } else {
                    heading_layout.setVisibility(View.GONE);
                    details_heading.setVisibility(View.GONE);
                    ll.findViewById(R.id.product_heading_view).setVisibility(View.GONE);
                }

                // Even rows get the light tint and odd rows white.
                if (counter % 2 == 0) {
                    content_layout.setBackgroundColor(Color.parseColor("#FAFCFF"));
                } else {
                    content_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                productcode.setTypeface(openSanSemiBold);
                quantity.setTypeface(openSanSemiBold);
                unitpirce.setTypeface(openSanSemiBold);
                tvalue.setTypeface(openSanSemiBold);

                counter++;
            }
        } else {
            // Empty order: a bold "NO ITEMS" text view is added so that the section is not left
            // blank.
            TextView tv = new TextView(context);
            tv.setText("NO ITEMS");
            tv.setTextSize(16);
            tv.setPadding(5, 5, 5, 5);
            tv.setTypeface(null, Typeface.BOLD);
            llv.addView(tv);
        }
    }

    /**
     * Lists the order's payments with cd 'Cr' in the product row layout, relabelled Payment / User
     * / Type / Amount. The payment card is hidden when there are none, and any error is logged
     * instead of thrown.
     */
    public void ShowPayments(Context context, Integer id, LinearLayout llv) {
        try {
            // The current user is read once, so that the user's own payments can be shown as
            // "SELF".
            OEUser user = OEUser.current(context);
            String[] where = {id + ""};
            SaleOrderPaymentDB ordb = new SaleOrderPaymentDB(context);
            // Same filter that renderPage uses to compute pending, so the listed rows match the
            // paid total.
            List<OEDataRow> rows = ordb.select("order_id = ? and cd = 'Cr' ", where);
            if (rows.size() > 0) {
                paymentLyt.setVisibility(View.VISIBLE);
                int counter = 1;
                for (OEDataRow row : rows) {
                    // The inflater field is filled on first use and reused for later rows and
                    // later renders.
                    if (inflater == null)
                        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // This reuses the product row layout; the headings are rewritten below and the
                    // cost and unit price columns are hidden.
                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.product_list_item, null);
                    LinearLayout heading_layout = ll.findViewById(R.id.heading_layout);
                    RelativeLayout details_heading = ll.findViewById(R.id.details_heading);

                    TextView item = ll.findViewById(R.id.item_heading);
                    TextView prod_code = ll.findViewById(R.id.heading_prod);
                    TextView qty = ll.findViewById(R.id.heading_qty);
                    TextView price = ll.findViewById(R.id.heading_price);
                    TextView cost = ll.findViewById(R.id.heading_cost);
                    // Headings are relabelled for payments; they show only on the first row,
                    // through the counter check below.
                    item.setText("Payment");
                    prod_code.setText("User");
                    qty.setText("Type");
                    price.setText("Amount");
                    cost.setVisibility(View.GONE);

                    item.setTypeface(openSanBold);
                    prod_code.setTypeface(openSanBold);
                    qty.setTypeface(openSanBold);
                    price.setTypeface(openSanBold);
                    cost.setTypeface(openSanBold);

                    // Only the first row keeps the heading block, so the list reads as one table.
                    if (counter == 1) {
                        details_heading.setVisibility(View.VISIBLE);
                        heading_layout.setVisibility(View.VISIBLE);
                    } else {
                        details_heading.setVisibility(View.GONE);
                        heading_layout.setVisibility(View.GONE);
                    }
                    // The background follows the sync state: orange for an error, green for an
                    // unsynced row with a negative id, yellow for an unsynced row with any other
                    // id, white when synced.
                    if (row.getString("error_status").contains("error")) {
                        ll.setBackgroundColor(ContextCompat.getColor(context, R.color.android_orange_dark));
                    } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (row.getInt("id") < 0) {
                            ll.setBackgroundColor(ContextCompat.getColor(context, R.color.android_green));
                        } else {
                            ll.setBackgroundColor(ContextCompat.getColor(context, R.color.android_yellow));
                        }
                    } else {
                        ll.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    }

                    TextView user_id = ll.findViewById(R.id.productitem_code);
                    try {
                        // The payer label is "SELF" for the current user, otherwise the name from
                        // the users table, "OTHER" when no such user row exists, and "U/A" if
                        // reading the user fails.
                        int uid = row.getM2ORecord("user_id").getID();
                        String uname = "";
                        // The ids are compared with intValue so the boxed user id is compared as a
                        // number.
                        if (uid == user.getUserId().intValue()) {
                            uname = "SELF";
                        } else {
                            ResUsersDB rudb = new ResUsersDB(context);
                            OEDataRow rw = rudb.select(uid);
                            if (rw != null) {
                                uname = rw.getString("user_name");
                            } else {
                                uname = "OTHER";
                            }
                        }
                        user_id.setText(uname);
                    } catch (Exception e) {
                        // Any failure while resolving the user shows "U/A" instead of leaving the
                        // cell empty or stopping the list.
                        user_id.setText("U/A");
                    }

                    TextView paydate = ll.findViewById(R.id.productitem_qty);
                    // The quantity column is used for the payment type.
                    paydate.setText(row.getString("payment_type"));

                    TextView tvalue = ll.findViewById(R.id.productitem_value);
                    tvalue.setText(TertiaryProductSelector.roundFloat(row.getFloat("amount")) + "");

                    llv.addView(ll);

                    TextView up = ll.findViewById(R.id.productitem_up);
                    // The unit price column is hidden because payments have no unit price.
                    up.setVisibility(View.GONE);

                    user_id.setTypeface(openSanSemiBold);
                    paydate.setTypeface(openSanSemiBold);
                    up.setTypeface(openSanSemiBold);
                    tvalue.setTypeface(openSanSemiBold);
                    counter++;
                }
            } else {
                // No payments: the whole payment card is hidden.
                paymentLyt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Errors go to the base logger and are not rethrown, so a broken payment row does not
            // stop renderPage.
            aLog.error(e);
        }
    }

    /**
     * The title uses the configurable order label in upper case, followed by " Details".
     */
    @Override
    protected String setFragmentTitle() {
        return LabelConfigModel.SecondaryNewOrder.toUpperCase() + " Details";
    }

    /**
     * The order table helper is what the base fragment receives for this screen.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new TertiaryOrdersDB(getActivity());
    }

    /**
     * This screen adds no drawer menu items.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Builds the rows actually shown for the order's items, including zero-quantity lines. For
     * each item it recomputes taxes through CalculateAllTaxes, which also rewrites the row's total
     * fields before they are displayed. When showdelivery is set, it also sums the delivered value
     * into total_delivered_price.
     */
    private void showProductsNew(Context context, Integer cart_id, LinearLayout
            cart_products, boolean showdelivery) throws Exception {
        String[] where = {cart_id + ""};
        TertiaryOrderItemsDB cdb = new TertiaryOrderItemsDB(context);
        // Unlike ShowProducts, there is no quantity filter here, so zero-quantity lines also
        // appear.
        List<OEDataRow> rows = cdb.select("order_id = ?   ", where);

        if (rows.size() > 0) {
            // The delivered total is reset only when there are rows; for an empty order it keeps
            // its previous value.
            total_delivered_price = 0f;
            int counter = 1;
            for (OEDataRow row : rows) {
                RelativeLayout container = (RelativeLayout) ((LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.cart_item_layout_light, null);

                // Get References from XML
                TextView productcode = container.findViewById(R.id.productitem_code);
                TextView quantity = container.findViewById(R.id.productitem_qty);
                EditText reusable_qty = container.findViewById(R.id.reusable_qty);
                TextView tvalue = container.findViewById(R.id.productitem_value);
                LinearLayout listHeader = container.findViewById(R.id.listHeader);
                TextView pvbt = container.findViewById(R.id.productitem_value_before_tax);
                TextView reward_qty = container.findViewById(R.id.reward_value);

                LinearLayout container_lyt = container.findViewById(R.id.taxLayout);
                RelativeLayout parentlayout = container.findViewById(R.id.parentLayout);
                TextView price_actual = container.findViewById(R.id.marginDetails);
                ImageView delete_product = container.findViewById(R.id.deleteItem);

                // The cart item layout is shared with editable carts, so the delete,
                // reusable-quantity and serial-number controls are hidden for this read-only view.
                delete_product.setVisibility(View.GONE);
                reusable_qty.setVisibility(View.GONE);
                container.findViewById(R.id.serialNumberText).setVisibility(View.GONE);

                // The column heading is shown only on the first row.
                if (counter == 1) {
                    listHeader.setVisibility(View.VISIBLE);
                } else {
                    listHeader.setVisibility(View.GONE);
                }

                // Even rows get a very light blue background and odd rows white.
                if (counter % 2 == 0) {
                    parentlayout.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_blue));
                } else {
                    parentlayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                }
                // A foc row takes the default_code of the item row whose product matches its
                // foc_product_id; a damaged row uses its own foc_product_id's code.
                boolean foc = row.getBoolean("foc");

                // An exception during the lookup marks the code "ERR" and ends the search, so one
                // bad row cannot stop the list.
                String foc_code = "";
                if (foc) {
                    for (OEDataRow row1 : rows) {
                        try {
                            if (row.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(row1.getM2ORecord("product_id").getValue())) {
                                foc_code = OEM2ORecord.CheckMany2OneFieldData(row1, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception e) {
                            foc_code = "ERR";
                            break;
                        }
                    }
                } else if (row.hasField("type") && row.getString("type").equalsIgnoreCase("damaged") && row.hasField("foc_product_id") && row.getM2ORecord("foc_product_id").getValue() != null) {
                    // Damaged rows name their replacement product's code directly, since that
                    // product need not appear among the order's items.
                    foc_code = OEM2ORecord.CheckMany2OneFieldData(row, "foc_product_id", "default_code");
                }
                // Example: product code "A1" with foc_code "B2" gives "A1 (B2)".
                String codes = "";
                if (foc_code.equalsIgnoreCase("")) {
                    codes = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "default_code");
                } else {
                    codes = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "default_code") + " (" + foc_code + ")";
                }

                // The same code and name rules as ShowProducts: code only, name only (with the foc
                // suffix), both joined by a space, or codes when neither feature is set.
                String printData = codes;
                if (!ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    printData = "";
                }

                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        printData = printData + " " + OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name");
                    } else {
                        if (foc_code.equalsIgnoreCase("")) {
                            printData = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name");
                        } else {
                            printData = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name") + " (" + foc_code + ")";
                        }
                    }
                }

                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    printData = codes;
                }
                // The reusable quantity is shown read-only, and only when it is above zero.
                if (row.hasField("reusable_qty") && row.getDouble("reusable_qty") > 0) {
                    reusable_qty.setVisibility(View.VISIBLE);
                    reusable_qty.setText("Reusable : " + row.getDouble("reusable_qty"));
                    reusable_qty.setEnabled(false);
                }
                // A coloured tag is put before the label by type: damaged gives [REPLACE], return
                // gives [RETURN], and sample gives [FREE] when the row has a scheme id above 0,
                // otherwise [SAMPLE]. Other types get no tag.
                String htmlText = "";
                if (row.hasField("type") && row.getString("type").equalsIgnoreCase("damaged")) {
                    htmlText = htmlText + "<font color=#F6A72C><b>[REPLACE]</b></font>";
                } else if (row.hasField("type") && (row.getString("type").equalsIgnoreCase("return"))) {
                    htmlText = htmlText + "<font color=#EF527A><b>[" + row.getString("type").toUpperCase() + "]</b></font>";
                } else if (row.hasField("type") && (row.getString("type").equalsIgnoreCase("sample"))) {
                    // A sample tied to a scheme is shown as a free item rather than a plain
                    // sample.
                    if (row.hasField("scheme_id") && row.getInt("scheme_id") > 0) {
                        htmlText = htmlText + "<font color=#00A651><b>[FREE]</b></font>";
                    } else {
                        htmlText = htmlText + "<font color=#00A651><b>[" + row.getString("type").toUpperCase() + "]</b></font>";
                    }
                }
                // The tag goes before the name, and the combined string is rendered as HTML so the
                // font colour and bold tags take effect.
                printData = htmlText + printData;
                // From API 24 on, the flag-taking fromHtml with compact mode is used; older
                // versions only have the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    productcode.setText(Html.fromHtml(printData, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    productcode.setText(Html.fromHtml(printData));
                }

                String uom;
                try {
                    // The unit name comes from browsing the product_uom record; a failure falls
                    // back to an empty unit instead of stopping the row.
                    uom = row.getM2ORecord("product_uom").browse().getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                    uom = "";
                }

                // The unit price after the percentage discount. Example: price_unit 200 with
                // discount 10 gives 200 − 20 = 180.
                double unitPriceAfterDiscount = row.getDouble("price_unit") - ((row.getDouble("price_unit") * row.getDouble("discount")) / 100);

                // For example "5 <uom> @ 180.0", with the discounted price rounded to two places.
                quantity.setText(row.getString("product_uom_qty") + " " + uom + " @ " + MathHelper.round(unitPriceAfterDiscount, 2));
                // This shows the stored price_total; CalculateAllTaxes then overwrites price_total
                // in the row, and the check below replaces this text with the recomputed value.
                tvalue.setText(MathHelper.round(row.getDouble("price_total"), 2) + "");

                // Rewards appear only for "normal" items when the rewards feature is installed,
                // showing 0 when the row has no rewards field.
                if (ModulesConfig.IsInstalled("feature_retailer_rewards", mContext) && row.getString("type").equalsIgnoreCase("normal")) {
                    reward_qty.setVisibility(View.VISIBLE);
                    if (row.hasField("rewards")) {
                        reward_qty.setText("Rewards : " + row.getString("rewards"));
                    } else {
                        reward_qty.setText("Rewards : 0");
                    }
                } else {
                    reward_qty.setVisibility(View.GONE);
                }

                // Calculate and Get Tax Details
                CalculateAllTaxes(row);
                // Must run after CalculateAllTaxes, which fills tax_details in the row. Tax lines
                // are shown only for normal items that have a tax master.
                if (row.hasField("taxmaster_id") && row.getString("type").equalsIgnoreCase("normal")) {
                    container_lyt.setVisibility(View.VISIBLE);

                    // Old tax views are removed first so that the list shows only this
                    // computation.
                    if (row.hasField("tax_details")) {
                        container_lyt.removeAllViews();
                        // tax_details always ends with " | ", so splitting on "|" leaves a last
                        // blank piece, which the loop skips. Example: "Taxed : 84.0 | T : 8.0 | "
                        // splits into "Taxed ", " 84.0 ", and so on. An empty string gives one
                        // piece, so no rows are drawn.
                        String arr[] = row.getString("tax_details").split("\\|");
                        for (int i = 0; i < arr.length - 1; i++) {
                            // Each piece is split at ":" into a label and a value, e.g. "T : 8.0"
                            // gives "T " and " 8.0".
                            String val[] = arr[i].split(":");
                            View view = ((LayoutInflater)
                                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                    .inflate(R.layout.cart_product_tax_listitem, null);
                            TextView tax = view.findViewById(R.id.taxItemName);
                            TextView amount_tax = view.findViewById(R.id.taxItemValue);
                            tax.setText(val[0]);
                            amount_tax.setText(val[1]);
                            container_lyt.addView(view);
                        }
                    }
                } else {
                    container_lyt.setVisibility(View.GONE);
                }

                // Show the pre-tax value too when taxes change the total
                if (row.hasField("price_total")) {
                    // Exact Double comparison of the recomputed total with the subtotal: when no
                    // tax was added, only the total shows; otherwise the pre-tax value follows,
                    // e.g. "168.0\n Pre Tax : 160.0".
                    if (row.getDouble("price_total").equals(row.getDouble("price_subtotal"))) {
                        tvalue.setText("" + MathHelper.round(row.getDouble("price_total"), 2));
                    } else {
                        tvalue.setText(MathHelper.round(row.getDouble("price_total"), 2) + "\n Pre Tax : " + MathHelper.round(row.getDouble("price_subtotal"), 2));
                    }
                }

                // The ordered quantity is read as an int for the delivered/ordered display.
                String qtys = row.getInt("product_uom_qty") + "";
                // For delivered orders, both delivered and ordered quantities must be non-zero for
                // the delivered value to count; this also avoids dividing by zero below.
                if (showdelivery) {
                    if (row.hasField("qty_delivered") && row.getDouble("qty_delivered") != 0 &&
                            row.getDouble("product_uom_qty") != 0) {
                        qtys = row.getInt("qty_delivered") + "/" + qtys;
                        // The per-unit value is the recomputed line total divided by the ordered
                        // quantity. Example: 189 / 3 = 63, and 2 delivered adds 126 to
                        // total_delivered_price.
                        float price_per_unit = row.getFloat("price_total") / row.getInt("product_uom_qty");
                        total_delivered_price += row.getInt("qty_delivered") * price_per_unit;
                    } else {
                        qtys = "0/" + qtys;
                    }
                    quantity.setText(qtys + " " + uom + " @ " + MathHelper.round(unitPriceAfterDiscount, 2));
                }


                // The discount percentage is shown to two places, and the label is hidden when
                // there is no discount.
                if (row.hasField("discount") && row.getDouble("discount") > 0) {
                    price_actual.setText(" Discount : " + MathHelper.round(row.getDouble("discount"), 2) + "%");
                } else {
                    price_actual.setVisibility(View.GONE);
                }

                // With a scheme discount, the gross value (price_unit × quantity) is shown struck
                // through next to the discounted total.
                if (row.hasField("scheme_discount") && row.getDouble("scheme_discount") > 0) {
                    pvbt.setVisibility(View.VISIBLE);
                    // Example: price_unit 100 and quantity 2 show a struck-through 200.0.
                    pvbt.setText("" + MathHelper.round(row.getDouble("price_unit") * row.getInt("product_uom_qty"), 2));
                    pvbt.setPaintFlags(pvbt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    pvbt.setVisibility(View.GONE);
                }

                // The row is added only after all its fields are set, and the counter then drives
                // the heading and tint of the next row.
                cart_products.addView(container);
                counter++;
            }
        }
    }


    /**
     * Recomputes one item row's amounts and writes price_subtotal, price_tax, price_total and
     * tax_details into the row object. Example: price 100, quantity 2, discount 10%,
     * scheme_discount 20 give taxable 200 − 20 − 20 = 160. One 5% tax that is not price-inclusive
     * adds 8, for a total of 168 and details "Taxed : 84.0 | <desc> : 8.0 | ".
     */
    public void CalculateAllTaxes(OEDataRow row) {

        // The shared map is replaced on each call, so it reflects only the row passed in.
        taxes = new TreeMap<>();

        try {

            TaxMasterDB taxmaster_db = new TaxMasterDB(mContext);
            AccountTaxMappingDB taxmapp_db = new AccountTaxMappingDB(mContext);
            AccountTaxDB acctax_db = new AccountTaxDB(mContext);
            // Scheme discounts are rebuilt per call as well, with at most one entry for this row's
            // scheme.
            qps_discounts = new TreeMap<String, Double>();
            // The gross amount before any discount is the unit price times the quantity, read as
            // an int.
            double taxableamount = (row.getDouble("price_unit") * row.getInt("product_uom_qty"));
            // A scheme entry is recorded only when the row has a non-zero scheme id and a positive
            // scheme_discount.
            if (row.hasField("scheme_id") && row.getInt("scheme_id") != 0 && row.hasField("scheme_discount") && row.getDouble("scheme_discount") > 0) {
                OEDataRow scheme = new SaleSchemeDB(mContext).select(row.getInt("scheme_id"));
                // Product rewards are not listed as scheme discounts
                if (!scheme.hasField("reward_type") || !scheme.getString("reward_type").equalsIgnoreCase("product")) {
                    // The key is the scheme code plus " Discount", or the scheme name when there
                    // is no code.
                    String scm_name;
                    if (scheme.hasField("code"))
                        scm_name = scheme.getString("code") + " Discount";
                    else scm_name = scheme.getString("name");

                    // The scheme discount is an absolute amount for the line, not a percentage.
                    double disc = row.getDouble("scheme_discount");
                    qps_discounts.put(scm_name, disc);
                }
            }
            // A missing scheme_discount counts as 0, so the subtraction below still applies.
            double scheme_discount = row.hasField("scheme_discount") ? row.getDouble("scheme_discount") : 0;

            // The item discount is a percentage of the unit price applied to every unit: quantity
            // × price × discount / 100, e.g. 2 × (100 × 10 / 100) = 20.
            if (row.hasField("discount")) {
                // Both discounts come off the gross amount together, giving the taxable amount.
                double item_discount = row.getInt("product_uom_qty") * (row.getDouble("price_unit") * row.getDouble("discount") / 100);
                taxableamount = taxableamount - (scheme_discount + item_discount);
            } else {
                taxableamount = taxableamount - scheme_discount;
            }

            // tax_applied sums every mapped tax for this row, and taxdetails collects "description
            // : value | " pieces in order.
            double tax_applied = 0;
            String taxdetails = "";

            // Skipped for zero quantity, which also keeps the per-unit divisions below from
            // dividing by zero.
            if (row.hasField("taxmaster_id") && row.getInt("product_uom_qty") != 0) {
                // A failure here keeps the values computed so far
                try {
                    // The tax master is looked up by the row's taxmaster_id; an inactive tax
                    // master leaves the taxable amount and tax at their current values.
                    Integer t_id = row.getM2ORecord("taxmaster_id").getID();
                    OEDataRow tmrow = taxmaster_db.select(t_id);

                    if (tmrow.hasField("active") && tmrow.getBoolean("active") == true) {
                        // If Price Include in True then the Application of Tax will be Reverse
                        if (tmrow.getBoolean("price_include") == true) {
                            // For price-inclusive masters the tax is taken out of the price first:
                            // a fixed amount is subtracted, while a percentage divides by 1 + rate
                            // / 100. Example: 160 at 5% gives 160 / 1.05 ≈ 152.38.
                            if (tmrow.hasField("amount_type") && tmrow.getString("amount_type").equalsIgnoreCase("fixed")) {
                                taxableamount -= tmrow.getDouble("amount");
                            } else {
                                // After this division the percentage taxes below add the tax back,
                                // so the total returns to the original inclusive amount, e.g.
                                // 152.38 + 7.62 = 160.
                                double newval = (taxableamount) / (1 + tmrow.getDouble("amount") / 100);
                                taxableamount = newval;
                            }
                        }

                        // Every account tax mapped to this master is applied to the same taxable
                        // amount, so the taxes do not compound.
                        List<OEDataRow> maprows = taxmapp_db.selectRaw("taxmaster_id = " + t_id);

                        // A mapping row without tax_id is skipped and adds nothing to the totals
                        // or details.
                        for (OEDataRow maprow : maprows) {
                            if (maprow.hasField("tax_id")) {
                                OEDataRow acctaxrow = acctax_db.select(maprow.getM2ORecord("tax_id").getID());
                                double tax_val = 0;

                                // An inactive tax, or one without amount_type, keeps tax_val at 0
                                // but still adds a zero entry to the map and the details.
                                if (acctaxrow.hasField("active") && acctaxrow.getBoolean("active") == true) {
                                    if (acctaxrow.hasField("amount_type")) {
                                        // A fixed tax is charged per unit (quantity × amount),
                                        // while a percentage tax is a share of the taxable amount.
                                        if (acctaxrow.getString("amount_type").equalsIgnoreCase("fixed")) {
                                            tax_val = row.getInt("product_uom_qty") * acctaxrow.getDouble("amount");
                                        } else {
                                            // Example: amount 5 on a taxable 160 gives 8.
                                            tax_val = (acctaxrow.getDouble("amount") * taxableamount / 100);
                                        }
                                    }
                                }

                                // Each mapped tax adds to the row's tax total, whichever branch
                                // set its value.
                                tax_applied += tax_val;

                                // The same description appearing twice is added into one map
                                // entry, while the details string keeps a separate piece for each
                                // mapping.
                                if (taxes.containsKey(acctaxrow.getString("description"))) {
                                    Double val = taxes.get(acctaxrow.getString("description"));
                                    taxes.put(acctaxrow.getString("description"), val + tax_val);
                                    taxdetails += acctaxrow.getString("description") + " : " + MathHelper.round(tax_val, 2) + " | ";
                                } else {
                                    taxes.put(acctaxrow.getString("description"), tax_val);
                                    taxdetails += acctaxrow.getString("description") + " : " + MathHelper.round(tax_val, 2) + " | ";
                                }
                            }
                        }
                        // A summary goes first in the details: the per-unit pre-tax price for
                        // inclusive masters, or the per-unit taxed price otherwise. Example:
                        // taxable 160 plus tax 8 over 2 units gives "Taxed : 84.0".
                        if (maprows.size() > 0) {
                            // For inclusive masters the per-unit amount excludes tax, e.g. 152.38
                            // / 2 ≈ 76.19, shown as "Pre Tax : 76.19".
                            if (tmrow.getBoolean("price_include")) {
                                double val = taxableamount / row.getInt("product_uom_qty");
                                taxdetails = "Pre Tax : " + MathHelper.round(val, 2) + " | " + taxdetails;
                            } else {
                                double val = (taxableamount + tax_applied) / row.getInt("product_uom_qty");
                                taxdetails = "Taxed : " + MathHelper.round(val, 2) + " | " + taxdetails;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed tax lookup is printed, and the code goes on to store the values
                    // computed before the failure.
                    e.printStackTrace();
                }
            }

            // The subtotal is the taxable amount after discounts and any inclusive-tax adjustment,
            // and the total adds the summed tax.
            double total = taxableamount + tax_applied;
            // These values are written into the row object in memory; showProductsNew reads
            // price_total, price_subtotal and tax_details from it right after this call.
            row.put("price_subtotal", taxableamount);
            row.put("price_tax", tax_applied);
            row.put("price_total", total);
            row.put("tax_details", taxdetails);
        } catch (Exception e) {
            // If an error happens before the values are written, for example a missing scheme row,
            // the row keeps its stored amounts and tax_details is not set.
            e.printStackTrace();
        }
    }

}
