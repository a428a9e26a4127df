/*
 * Shows one saved quotation, found by the "order_mid" argument, as a detail screen. The screen
 * covers its customer or lead, supplier, lines, totals, payments, sync state and child orders, and
 * offers sync, re-quote, cancel and print actions. renderPage does all of the loading and view
 * binding. It runs again after the Sync menu action, after raiseSyncFinish and after every cancel
 * attempt, so it has to stay repeatable on the same views. It also fills fields (invoice number,
 * GST, order number, route, address, supplier id, total, date and a QuotationCartObject) that
 * ShowPrintPopup later hands to PrintOrder, so printing relies on a finished render. Cancelling
 * passes two callables to PerformAsyncTask, and they share their outcome through
 * cancel_order_error_message.
 */
package com.renroza.salesdiary.quotation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.combo_cart.ComboCartPopup;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.print.ThermalPrint;
import com.renroza.salesdiary.productionorder.ProductionChildOrderAdapter;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.PreferenceManager;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotationOrderDetails extends BaseFragment {

    private Button confirmOrder, cancel_order;
    /**
     * Section containers whose visibility renderPage switches from the order row and from
     * installed features. Because renderPage can run several times, a container keeps the state
     * from an earlier pass unless the branch taken this time sets it again.
     */
    private LinearLayout reorder, edit, prodslist, print, paymentList,
            discountLyt, distLyt, retailerLyt, paymentTxv,
            noteLyt, fssaiLyt, distGstLyt, invoiceLyt, attachment_lyt, retailerGstLyt, actionsLyt,
            deliver, notDelivered, paidLyt, deliveredLyt, cancelLyt, confirm_lyt, expected_delivery_lyt,
            routeLyt, po_number_layout, orderLyt;
    private LinearLayout delivery_date_lyt;
    private LinearLayout order_date_lyt;
    private LinearLayout spr_no_lyt;
    private LinearLayout paymentLyt;
    private LinearLayout pendingLyt;
    private TextView discountTxv, orderNo, poNumber, order_date, delivery_date, expected_delivery;
    private TextView note;
    private TextView pendingPrice;
    private TextView totalPaid;
    private TextView invoiceNo;
    private TextView fssaiNo;
    private TextView distGstn;
    private TextView reorderTV;

    private ImageView syncStatus;
    private TextView distributorName;
    private TextView retailerName;
    private TextView retailerGst;
    private TextView routeName;
    private TextView po_number_txt;


    private Typeface openSanSemiBold, openSanReg, openSanBold;
    private LayoutInflater inflater;

    private TextView invoiceHeading;
    private LinearLayout productContentLayoutheader;
    private LinearLayout plantLayout;

    private TextView plant_value;
    private TextView inco_value;
    private LinearLayout incoLayout;
    View mView;
    Bundle bundle;
    /**
     * These text values are captured by renderPage only for the print handlers. Each starts empty
     * and is reassigned only when the row has the matching field, so a later render without that
     * field keeps the earlier value.
     */
    String invoicenumber = "";
    String retailergst = "";
    String retailerfssai = "";
    String orderno = "";
    String routename = "";
    String retaileraddress = "";
    /**
     * Holds the customer, project or lead row resolved by renderPage. The retailer section's tap
     * handler reads its id and mid at click time, so it always uses the row set by the latest
     * render.
     */
    OEDataRow retailerRow;
    /**
     * Supplier id taken from the quotation's supplier_id many2one. renderPage assigns it, and
     * every PrintOrder call in the print popup passes it through.
     */
    int distid = 0;

    /**
     * Pricing and printing helper, rebuilt on every render. The print handlers read this field
     * when clicked, so they get the instance from the latest render.
     */
    QuotationCartObject cartobj;
    RecyclerView childOrdersRV;
    /**
     * Midnight of the quotation's valid_from date, not of its date field. It is handed to
     * PrintOrder as the order date, while the screen shows the date field.
     */
    Date orderdate;

    /**
     * Set back to 0 by showProductsNew whenever the quotation has at least one line.
     */
    double total_delivered_price;

    /**
     * amount_total rounded by MathHelper.roundFloat and kept as text for every PrintOrder call.
     */
    String total_price = "";

    /**
     * Carries the result from the first cancel callable to the second. It holds the literal
     * "success" after a confirmed cancel; otherwise it holds the message the alert shows.
     */
    private String cancel_order_error_message = "";

    /**
     * Opens a full-screen, zoomable view of an image file stored under the app's external files
     * directory in a "salesdiary" folder. While the popup is up, the main frame's foreground is
     * dimmed to alpha 220; on dismiss it goes back to 0. Both the dim and the anchor view come
     * from the main activity reached through AppScope.
     */
    public static void showFullImagePopup(Context ctx, String imageName) {
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.notification_detail, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TouchImageView imgview = (TouchImageView) view.findViewById(R.id.notification_img);

        // The path is the external files directory joined with the given name, then parsed as a
        // URI for the image view. The file's existence is not checked first.
        final String message_image_path = new File(ctx.getExternalFilesDir("salesdiary") + "/" + imageName).toString();
        imgview.setImageURI(Uri.parse(message_image_path));
        // The popup is made focusable so it takes key input and the back key can dismiss it, which
        // also fires the listener that clears the dim.
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });

        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        // The popup is shown from a Runnable posted to the drawer layout's message queue. It
        // therefore opens after the current UI work, once the anchor view can supply its window.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL,
                        0, 0);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the production_order_details layout. The label rewrites below adapt its
        // captions for quotations.
        mView = inflater.inflate(R.layout.production_order_details, container, false);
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
        childOrdersRV = mView.findViewById(R.id.childOrdersRV);
        invoiceHeading = mView.findViewById(R.id.invoiceHeading);
        productContentLayoutheader = (LinearLayout) mView.findViewById(R.id.productContentLayoutheader);
        productContentLayoutheader.setVisibility(View.VISIBLE);
        orderLyt = mView.findViewById(R.id.order_lyt);

        delivery_date_lyt = mView.findViewById(R.id.delivery_date_lyt);
        order_date_lyt = mView.findViewById(R.id.order_date_lyt);
        spr_no_lyt = mView.findViewById(R.id.spr_no_lyt);

        poNumber = mView.findViewById(R.id.poNumber);
        order_date = mView.findViewById(R.id.order_date);
        delivery_date = mView.findViewById(R.id.delivery_date);
        cancel_order = mView.findViewById(R.id.cancel_order);
        // Button texts come from the static strings in LabelConfigModel. Cancel starts hidden, and
        // renderPage shows it only for a cancellable draft.
        cancel_order.setText("Cancel " + LabelConfigModel.SecondaryNewOrder);
        cancel_order.setVisibility(View.GONE);
        confirmOrder = mView.findViewById(R.id.confirm_order);
        confirmOrder.setText(LabelConfigModel.SecondaryConfirmOrder);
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
        paidLyt = mView.findViewById(R.id.paid_lyt);
        cancelLyt = mView.findViewById(R.id.cancel_lyt);
        actionsLyt = mView.findViewById(R.id.actions_lyt);
        reorder = mView.findViewById(R.id.reorder);
        reorderTV = mView.findViewById(R.id.reorderTV);
        // Gives the re-quote action its caption, built from the configured Quote label with a
        // "Re-" prefix.
        reorderTV.setText("Re-" + LabelConfigModel.Quote);
        // The actions row starts hidden; renderPage shows it only when the quotation's state is
        // draft.
        actionsLyt.setVisibility(View.GONE);
        pendingLyt = mView.findViewById(R.id.pending_lyt);

        TextView retailerGstTxv = mView.findViewById(R.id.retailer_gst_txv);
        TextView distGstTxv = mView.findViewById(R.id.distributor_gst_txv);
        TextView routeTxv = mView.findViewById(R.id.route_txv);
        TextView orderNoTxv = mView.findViewById(R.id.order_no_txv);
        TextView invoiceNoTxv = mView.findViewById(R.id.invoice_no_txv);
        TextView fssaiNoTxv = mView.findViewById(R.id.fssai_no_txv);
        TextView total_Txv = mView.findViewById(R.id.total_txv);
        TextView paid_Txv = mView.findViewById(R.id.paid_txv);
        TextView pending_Txv = mView.findViewById(R.id.pending_txv);
        TextView shareText = mView.findViewById(R.id.share_txv);
        TextView paymentText = mView.findViewById(R.id.paym_txv);
        TextView deliverText = mView.findViewById(R.id.deliver_txv);
        TextView notDeliverText = mView.findViewById(R.id.not_deliver_txv);
        TextView editText = mView.findViewById(R.id.edit_txv);

        confirm_lyt = mView.findViewById(R.id.confirm_lyt);

        distLyt = mView.findViewById(R.id.distributor_lyt);
        retailerLyt = mView.findViewById(R.id.retailer_lyt);
        syncStatus = mView.findViewById(R.id.sync_status);

        noteLyt = mView.findViewById(R.id.note_lyt);
        TextView noteTxv = mView.findViewById(R.id.note_txv);
        note = mView.findViewById(R.id.note);
        attachment_lyt = mView.findViewById(R.id.attachment_lyt);
        expected_delivery_lyt = mView.findViewById(R.id.expected_delivery_lyt);
        expected_delivery = mView.findViewById(R.id.expected_delivery);
        po_number_layout = mView.findViewById(R.id.po_number_layout);
        // The PO row is always visible; renderPage fills it from the po field or, when that is
        // missing, from the record id.
        po_number_layout.setVisibility(View.VISIBLE);
        po_number_txt = mView.findViewById(R.id.po_number_txt);
        plantLayout = mView.findViewById(R.id.plantLayout);
        plant_value = mView.findViewById(R.id.plant_value);
        inco_value = mView.findViewById(R.id.inco_value);
        incoLayout = mView.findViewById(R.id.incoLayout);

        // Fonts have to exist before renderPage runs, because it applies openSanBold to the cart
        // total and the fonts to payment rows. If they were created after that call, those
        // setTypeface calls would receive null and fall back to the default face.
        openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        renderPage();

        retailerName.setTypeface(openSanSemiBold);
        retailerGstTxv.setTypeface(openSanReg);
        retailerGst.setTypeface(openSanBold);
        distributorName.setTypeface(openSanSemiBold);
        distGstTxv.setTypeface(openSanReg);
        distGstn.setTypeface(openSanBold);
        routeTxv.setTypeface(openSanBold);
        routeName.setTypeface(openSanBold);
        orderNoTxv.setTypeface(openSanSemiBold);
        // The order number caption reads "Reference :". renderPage fills the value with the name
        // field and then with ref when ref is present.
        orderNoTxv.setText("Reference :");
        orderNo.setTypeface(openSanSemiBold);
        invoiceNoTxv.setTypeface(openSanSemiBold);
        invoiceNo.setTypeface(openSanSemiBold);
        fssaiNoTxv.setTypeface(openSanSemiBold);
        fssaiNo.setTypeface(openSanSemiBold);
        total_Txv.setTypeface(openSanBold);
        paid_Txv.setTypeface(openSanBold);
        totalPaid.setTypeface(openSanBold);
        pending_Txv.setTypeface(openSanBold);
        pendingPrice.setTypeface(openSanBold);
        shareText.setTypeface(openSanSemiBold);
        paymentText.setTypeface(openSanSemiBold);
        deliverText.setTypeface(openSanSemiBold);
        notDeliverText.setTypeface(openSanSemiBold);
        editText.setTypeface(openSanSemiBold);
        noteTxv.setTypeface(openSanSemiBold);
        note.setTypeface(openSanSemiBold);
        TextView order_date_txv = mView.findViewById(R.id.order_date_txv);
        order_date_txv.setTypeface(openSanSemiBold);
        order_date_txv.setText(LabelConfigModel.Quote + " Date :");
       ((TextView) mView.findViewById(R.id.validityText)).setText(LabelConfigModel.Quote+ " Valid Till :");
        order_date.setTypeface(openSanSemiBold);

        TextView delivery_date_txv = mView.findViewById(R.id.delivery_date_txv);
        delivery_date_txv.setTypeface(openSanSemiBold);
        delivery_date.setTypeface(openSanSemiBold);
        // Enables this fragment's options menu, then adds the Sync entry to it.
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return mView;
    }

    /**
     * Adds a Sync menu entry built on PerformAsyncTask. The first callable uploads pending
     * quotation data with QuotationDB.PerformUpload, and the second rerenders the page so the sync
     * icon and ids reflect the result. The menu fragment is closed right after the task is
     * started; exceptions raised while starting it are only printed.
     */
    public void SetAdditionalMenuButton() {
        this.initMenuFragment();
        this.AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    PerformAsyncTask(getActivity(), "Syncing " + LabelConfigModel.Quote + " . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            QuotationDB.PerformUpload(mContext);
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            renderPage();
                            return null;
                        }
                    });
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    protected String setFragmentTitle() {
        return "Quotation Details";
    }

    /**
     * A finished sync can change ids, states, error_status or sync_status, so the page is rebuilt
     * from the database after the base class has handled the event.
     */
    @Override
    public void raiseSyncFinish(Context ctx, Intent data) {
        super.raiseSyncFinish(ctx, data);
        renderPage();
    }

    /**
     * Loads the quotation by mid and drives every section's text and visibility from that row.
     * Each call reads the row fresh, and it clears the product and payment holders before
     * refilling them, so repeated calls don't stack rows. An exception stops rendering at that
     * step and is only printed, leaving later sections as the previous pass left them. With no
     * arguments or no order_mid, an error alert appears; a mid that matches no row shows nothing.
     */
    private void renderPage() {
        try {
            bundle = this.getArguments();
            if (bundle != null && bundle.containsKey("order_mid")) {
                final List<OEDataRow> orderRow = db(getActivity()).select("mid = ?", new String[]{bundle.getString("order_mid") + ""});
                if (orderRow.size() > 0) {
                    // A customer_id is looked up as a retailer first and then as a project. A row
                    // with neither customer_id nor lead_id leaves retailerRow as an earlier render
                    // set it.
                    if (orderRow.get(0).hasField("customer_id")) {
                        retailerRow = new RetailerDB(mContext).select(orderRow.get(0).getInt("customer_id"));
                        if (retailerRow == null) {
                            retailerRow = new ProjectsDB(mContext).select(orderRow.get(0).getInt("customer_id"));
                        }

                    } else if (orderRow.get(0).hasField("lead_id")) {
                        retailerRow = new LeadsDB(mContext).select(orderRow.get(0).getInt("lead_id"));
                    }

                    // The invoice row needs feature_display_invoice, a server id above 0 and a
                    // non-empty ref. For example, id 57 with a ref shows the row, while id -3
                    // hides it even when ref is filled.
                    if (ModulesConfig.IsInstalled("feature_display_invoice", getActivity())) {
                        if (orderRow.get(0).getInt("id") > 0 && (orderRow.get(0).hasField("ref") && !orderRow.get(0).getString("ref").equalsIgnoreCase(""))) {
                            invoiceLyt.setVisibility(View.VISIBLE);
                            invoiceNo.setText(orderRow.get(0).getString("ref"));
                            invoicenumber = orderRow.get(0).getString("ref");
                        } else {
                            invoiceLyt.setVisibility(View.GONE);
                        }
                    } else {
                        invoiceLyt.setVisibility(View.GONE);
                    }
                    confirmOrder.setVisibility(View.GONE);


                    // Schedule and beat plan ids prefer the quotation's own many2one when it has a
                    // value and an id above 0, then the argument bundle, and fall back to 0. Both
                    // are passed into the cart helper.
                    int schedule_id = 0;
                    if (orderRow.get(0).hasField("schedule_id") && orderRow.get(0).getM2ORecord("schedule_id").getValue() != null && orderRow.get(0).getM2ORecord("schedule_id").getID() > 0) {
                        schedule_id = orderRow.get(0).getM2ORecord("schedule_id").getID();
                    } else if (bundle.containsKey("schedule_id")) {
                        schedule_id = bundle.getInt("schedule_id");
                    }

                    int beat_plan_id = 0;
                    if (orderRow.get(0).hasField("beat_plan_id") && orderRow.get(0).getM2ORecord("beat_plan_id").getValue() != null && orderRow.get(0).getM2ORecord("beat_plan_id").getID() > 0) {
                        beat_plan_id = orderRow.get(0).getM2ORecord("beat_plan_id").getID();
                    } else if (bundle.containsKey("beat_plan_id")) {
                        beat_plan_id = bundle.getInt("beat_plan_id");
                    }
                    // Builds the cart helper for this quotation's mid with the resolved retailer,
                    // route, schedule, supplier and territory ids.
                    cartobj = QuotationCartObject.Initialize(getActivity(), retailerRow, beat_plan_id, schedule_id, "", orderRow.get(0).getString("mid"),
                            distid, orderRow.get(0).getM2ORecord("territory_id").getID());

                    // The cart object receives this screen's total, TCS and tax views before
                    // pricing is recomputed. cart_total_price, the same view as label_totalprice,
                    // is overwritten further down with the stored amount_total.
                    cartobj.label_totalprice = mView.findViewById(R.id.cart_total_price);

                    cartobj.tcsLayout = mView.findViewById(R.id.tcsLayout);
                    cartobj.tcsText = mView.findViewById(R.id.tcsText);
                    cartobj.tcsValue = mView.findViewById(R.id.tcsValue);
                    cartobj.totalWithTCS = mView.findViewById(R.id.totalWithTCS);

                    cartobj.cart_tax_holder = mView.findViewById(R.id.tax_lyt);
                    cartobj.label_totalprice.setTypeface(openSanBold);
                    cartobj.order_mid = orderRow.get(0).getString("mid");
                    cartobj.RecomputePricing(false);

                    // The note row appears whenever the row has a note field and is hidden
                    // otherwise.
                    if (orderRow.get(0).hasField("note")) {
                        noteLyt.setVisibility(View.VISIBLE);
                        note.setText(orderRow.get(0).getString("note"));
                    } else {
                        noteLyt.setVisibility(View.GONE);
                    }

                    // This local String shadows the poNumber TextView field. When the row has no
                    // po field, the record id is shown in its place.
                    String poNumber = orderRow.get(0).hasField("po") ? orderRow.get(0).getString("po") : orderRow.get(0).getString("id");
                    po_number_txt.setText(poNumber);

                    // Sets the icon colour. An error_status containing "error" gives red.
                    // Otherwise an un-synced row is green when its id is negative and yellow when
                    // positive, and a synced row hides the icon. For example, UN_SYNCED with id -4
                    // shows green, and UN_SYNCED with id 12 shows yellow.
                    syncStatus.setVisibility(View.VISIBLE);
                    if (orderRow.get(0).hasField("error_status") && orderRow.get(0).getString("error_status").contains("error")) {
                        syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    } else {
                        if (orderRow.get(0).hasField("sync_status") && orderRow.get(0).getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                            if (orderRow.get(0).getInt("id") < 0) {
                                syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                            } else {
                                syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                            }
                        } else {
                            syncStatus.setVisibility(View.GONE);
                        }
                    }
                    syncStatus.setClickable(false);

                    // The name field fills the reference first. If ref is present, it then
                    // replaces the name on screen and in invoicenumber, whether or not
                    // feature_display_invoice is installed.
                    if (orderRow.get(0).hasField("name")) {
                        orderLyt.setVisibility(View.VISIBLE);
                        orderNo.setText(orderRow.get(0).getString("name"));
                        orderno = orderRow.get(0).getString("name");
                    } else {
                        orderLyt.setVisibility(View.GONE);
                    }
                    if (orderRow.get(0).hasField("ref")) {
                        orderNo.setText(orderRow.get(0).getString("ref"));
                        invoicenumber = orderRow.get(0).getString("ref");
                    }
                    // The route row uses the beat plan many2one only when it has a value and an id
                    // above 0. browse() fetches the linked record once for the label and again for
                    // routename.
                    if (orderRow.get(0).get("beat_plan_id") != null && orderRow.get(0).getM2ORecord("beat_plan_id").getValue() != null && orderRow.get(0).getM2ORecord("beat_plan_id").getID() > 0) {
                        routeLyt.setVisibility(View.VISIBLE);
                        routeName.setText(orderRow.get(0).getM2ORecord("beat_plan_id").browse().getString("name"));
                        routename = orderRow.get(0).getM2ORecord("beat_plan_id").browse().getString("name");
                    } else {
                        routeLyt.setVisibility(View.GONE);
                    }

                    // Re-quote is offered only with feature_quotation_reorder. The handler closes
                    // over this render's row list, not a later one.
                    if (ModulesConfig.IsInstalled("feature_quotation_reorder", mContext)) {
                        reorder.setVisibility(View.VISIBLE);
                        reorder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Builds the arguments for QuotationProductSelector. It passes the
                                // customer as a project or the lead as a sale_lead, plus the
                                // supplier, and territory, beat plan and schedule (as
                                // beat_schedule_id) only when those have values. The existing
                                // lines go as line_json text, which is "[]" when the row has no
                                // line_json.
                                OEDataRow row = orderRow.get(0);
                                Bundle bundle = new Bundle();
                                if (row.hasField("customer_id")) {
                                    bundle.putInt("customer_id", row.getInt("customer_id"));
                                    bundle.putString("called_from", "project");
                                } else if (row.hasField("lead_id")) {
                                    bundle.putInt("lead_id", row.getInt("lead_id"));
                                    bundle.putString("called_from", "sale_lead");
                                }
                                bundle.putInt("supplier_id", row.getM2ORecord("supplier_id").getID());
                                if (row.getM2ORecord("territory_id") != null && row.getM2ORecord("territory_id").getValue() != null) {
                                    bundle.putInt("territory_id", row.getM2ORecord("territory_id").getID());
                                }
                                if (row.getM2ORecord("beat_plan_id") != null && row.getM2ORecord("beat_plan_id").getValue() != null) {
                                    bundle.putInt("beat_plan_id", row.getM2ORecord("beat_plan_id").getID());
                                }
                                if (row.getM2ORecord("schedule_id") != null && row.getM2ORecord("schedule_id").getValue() != null) {
                                    bundle.putInt("beat_schedule_id", row.getM2ORecord("schedule_id").getID());
                                }
                                JSONArray line_json = new JSONArray();
                                line_json = row.hasField("line_json") ? row.getJSONArray("line_json") : line_json;
                                bundle.putString("existing_order", line_json.toString());
                                bundle.putBoolean("reorder", true);
                                bundle.putString("comment", "Retailer");

                                QuotationProductSelector orderProductSelector = new QuotationProductSelector();
                                new AppScope(mContext).main().startDetailFragment(orderProductSelector, bundle);
                            }
                        });
                    } else {
                        reorder.setVisibility(View.GONE);
                    }

                    // Cancel is offered only for a quotation already on the server (id above 0)
                    // that is still in draft and of type "M", with feature_cancel_spr installed.
                    // Other drafts leave the button as it was set earlier.
                    if (orderRow.get(0).getInt("id") > 0 && orderRow.get(0).getString("state").equalsIgnoreCase("draft")) {
                        if (ModulesConfig.IsInstalled("feature_cancel_spr", mContext) && orderRow.get(0).getString("type").equalsIgnoreCase("M")) {
                            cancel_order.setVisibility(View.VISIBLE);
                            cancel_order.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    callCancelDraftOrder(orderRow.get(0));
                                }
                            });
                        }

                    } else {
                        cancel_order.setVisibility(View.GONE);
                    }

                    // Tapping the retailer section opens ConfigurableRetailerActionsFragment with
                    // the row's id and mid as arguments.
                    if (retailerRow != null) {
                        retailerLyt.setVisibility(View.VISIBLE);
                        retailerLyt.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("id", retailerRow.getInt("id"));
                                bundle.putString("mid", retailerRow.getString("mid"));
                                new AppScope(getActivity()).main().startChildFragment(new ConfigurableRetailerActionsFragment(), bundle, true);
                            }
                        });
                        // GST is shown unless feature_hide_tax is installed, and it is also kept
                        // in retailergst for printing.
                        if (!ModulesConfig.IsInstalled("feature_hide_tax", getActivity()) && retailerRow.hasField("gst_id")) {
                            retailerGstLyt.setVisibility(View.VISIBLE);
                            retailerGst.setText(retailerRow.getString("gst_id"));
                            retailergst = retailerRow.getString("gst_id");
                        } else {
                            retailerGstLyt.setVisibility(View.GONE);
                        }
                        // The street becomes the address passed to PrintOrder; rows without a
                        // street keep the previous value.
                        if (retailerRow.hasField("street")) {
                            retaileraddress = retailerRow.getString("street");
                        }
                        retailerName.setText(retailerRow.getString("name"));
                    } else {
                        retailerLyt.setVisibility(View.GONE);
                    }

                    // distid is set here from supplier_id; the print handlers read it later.
                    distid = orderRow.get(0).getM2ORecord("supplier_id").getID();
                    final OEDataRow distributorRow = new DistributorDB(mContext).select(distid);
                    if (distributorRow != null) {
                        distLyt.setVisibility(View.VISIBLE);
                        distLyt.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                ConfigurableDistributorActionDialog configurableDistributorActionDialog = new ConfigurableDistributorActionDialog();
                                new AppScope(getActivity()).main().startChildListFragment(configurableDistributorActionDialog, distributorRow.getInt("id"), true);
                            }
                        });
                        distributorName.setText(distributorRow.getString("name"));
                        // A supplier without an fssai field hides the FSSAI row; a supplier with
                        // one only has its text set.
                        if (distributorRow.hasField("fssai")) {
                            fssaiNo.setText(distributorRow.getString("fssai"));
                        } else {
                            fssaiLyt.setVisibility(View.GONE);
                        }

                        if (!ModulesConfig.IsInstalled("feature_hide_tax", getActivity()) && distributorRow.hasField("gst_id")) {
                            distGstLyt.setVisibility(View.VISIBLE);
                            distGstn.setText(distributorRow.getString("gst_id"));
                        } else {
                            distGstLyt.setVisibility(View.GONE);
                        }

                    } else {
                        distLyt.setVisibility(View.GONE);
                    }

                    // A cancel state shows the cancelled banner and hides the actions, and draft
                    // does the reverse. A sale state shows the confirmed marker, and any other
                    // state hides it. Only the views in the branch taken change, so a sale
                    // quotation, for example, leaves actionsLyt and cancelLyt as they were.
                    if (orderRow.get(0).getString("state").equalsIgnoreCase("cancel")) {
                        cancelLyt.setVisibility(View.VISIBLE);
                        actionsLyt.setVisibility(View.GONE);
                    } else if (orderRow.get(0).getString("state").equalsIgnoreCase("draft")) {
                        cancelLyt.setVisibility(View.GONE);
                        actionsLyt.setVisibility(View.VISIBLE);
                    } else if (orderRow.get(0).getString("state").equalsIgnoreCase("sale")) {
                        confirm_lyt.setVisibility(View.VISIBLE);
                    } else {
                        confirm_lyt.setVisibility(View.GONE);
                    }
                    boolean is_delivered = false;


                    // A d_status of "delivered" shows the delivered marker. The same flag feeds
                    // the secondary payment rule below.
                    if (orderRow.get(0).hasField("d_status") && orderRow.get(0).getString("d_status").equalsIgnoreCase("delivered")) {
                        deliveredLyt.setVisibility(View.VISIBLE);
                        is_delivered = true;
                    } else {
                        deliveredLyt.setVisibility(View.GONE);
                    }
                    boolean finalIs_delivered1 = is_delivered;
                    // The product holder is cleared before refilling so rerenders don't stack
                    // rows; showProductsNew clears it again itself.
                    prodslist.removeAllViews();
                    showProductsNew(getActivity(), orderRow.get(0), prodslist, finalIs_delivered1);

                    TextView cart_total_price = mView.findViewById(R.id.cart_total_price);

                    // The stored amount_total replaces whatever the cart recompute wrote into this
                    // same view.
                    cart_total_price.setText("" + CurrencyHelper.getTwoDecimalCompactDisplay(orderRow.get(0).getString("amount_total")));

                    // The payment holder is cleared before ShowPayments refills it, for the same
                    // rerender reason as the product holder.
                    paymentList.removeAllViews();
                    ShowPayments(getActivity(), orderRow.get(0).getInt("id"), paymentList);

                    total_price = MathHelper.roundFloat(orderRow.get(0).getFloat("amount_total")).toString();

                    // The pending amount is amount_total minus every payment row for the order,
                    // whatever its cd value, while ShowPayments lists only 'Cr' rows. For example,
                    // a total of 1000 with payments of 300 and 200 leaves 500 pending and shows
                    // 500 paid.
                    Float pendingOrProcess = orderRow.get(0).getFloat("amount_total");
                    boolean isPaymentRequired = true;

                    OEDatabase paymentDB = new SaleOrderPaymentDB(getActivity());
                    String prodWhere = "order_id = ?";
                    String[] prodArgs = new String[]{orderRow.get(0).getInt("id") + ""};
                    List<OEDataRow> paymets = ((SaleOrderPaymentDB) paymentDB).select(prodWhere, prodArgs);


                    if (paymets.size() > 0) {
                        for (OEDataRow paymentrow : paymets) {
                            pendingOrProcess = pendingOrProcess - paymentrow.getFloat("amount");
                        }
                    }
                    pendingPrice.setText(MathHelper.round(pendingOrProcess, 2) + "");
                    totalPaid.setText("" + (MathHelper.round((orderRow.get(0).getFloat("amount_total") - pendingOrProcess), 2)));

                    // isPaymentRequired ends true in two cases. The first is
                    // feature_advance_payment with a non-zero pending amount. The second is
                    // feature_collect_secondary_payment with a non-zero pending amount and a
                    // delivered quotation. Every other combination makes it false.
                    if (ModulesConfig.IsInstalled("feature_advance_payment", getActivity()) && pendingOrProcess.floatValue() != 0) {
                        isPaymentRequired = true & isPaymentRequired;
                    } else {
                        if (ModulesConfig.IsInstalled("feature_collect_secondary_payment", getActivity()) && pendingOrProcess != 0 && finalIs_delivered1) {
                            isPaymentRequired = true & isPaymentRequired;
                        } else {
                            isPaymentRequired = isPaymentRequired & false;
                        }

                    }

                    // The Float unboxes for an exact comparison, so only a pending amount of
                    // exactly 0 shows the paid marker. A small remainder left by float subtraction
                    // keeps the pending row.
                    if (pendingOrProcess == 0) {
                        paidLyt.setVisibility(View.VISIBLE);
                        pendingLyt.setVisibility(View.GONE);

                    } else {
                        paidLyt.setVisibility(View.GONE);
                        pendingLyt.setVisibility(View.VISIBLE);
                    }

                    // The payment button also needs a resolved retailer whose payment_mode is
                    // neither cash nor credit, compared without regard to case.
                    if (isPaymentRequired && retailerRow != null && !retailerRow.getString("payment_mode").equalsIgnoreCase("cash") && !retailerRow.getString("payment_mode").equalsIgnoreCase("credit")) {
                        paymentTxv.setVisibility(View.VISIBLE);
                        paymentTxv.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                // ShowPaymentDialog receives the partner many2one id, the
                                // inv_supplier_id integer and the type "S".
                                ComboCartPopup.ShowPaymentDialog(getActivity(), orderRow.get(0).getM2ORecord("partner_id").getID(), orderRow.get(0).getInt("inv_supplier_id"), "S");
                            }
                        });
                    } else {
                        paymentTxv.setVisibility(View.GONE);
                    }

                    attachment_lyt.setVisibility(View.GONE);

                    // The delivery date row appears only when the row has date_delivered, shown in
                    // local date-time.
                    if (orderRow.get(0).hasField("date_delivered")) {
                        delivery_date_lyt.setVisibility(View.VISIBLE);
                        delivery_date.setText(orderRow.get(0).getLocalDateTime("date_delivered"));
                    } else {
                        delivery_date_lyt.setVisibility(View.GONE);
                    }

                    expected_delivery_lyt.setVisibility(View.VISIBLE);
                    // The local valid_to date gets a midnight time appended so getDisplayDay
                    // receives a full date-time string. An empty or missing valid_to hides the row
                    // again.
                    if (orderRow.get(0).hasField("valid_to") && !orderRow.get(0).getString("valid_to").equalsIgnoreCase("")) {
                        String actual_delivery_date_str = orderRow.get(0).getLocalDate("valid_to") + " 00:00:00";
                        expected_delivery.setText(" " + OEDate.getDisplayDay(actual_delivery_date_str));
                    } else {
                        expected_delivery_lyt.setVisibility(View.GONE);
                    }
                    notDelivered.setVisibility(View.GONE);
                    edit.setVisibility(View.GONE);

                    // The screen shows the date field, but orderdate, which is used for printing,
                    // is built from valid_from at midnight.
                    order_date.setText(" " + OEDate.getDisplayDateTime(orderRow.get(0).getLocalDateTime("date")));
                    String invoice_date_str = orderRow.get(0).getLocalDate("valid_from") + " 00:00:00";
                    orderdate = OEDate.convertToDate(invoice_date_str);
                    spr_no_lyt.setVisibility(View.GONE);

                    // The print handler reads cartobj and the captured text fields when clicked,
                    // so they reflect the latest render.
                    print.setOnClickListener(new SingleClickListener() {

                        @Override
                        public void onClicked(View v) throws Exception {
                            // A server id above 0 prints at once. A local-only quotation first
                            // asks whether to print without an invoice number, and "No" just
                            // closes the dialog.
                            if (orderRow.get(0).getInt("id") > 0) {
                                ShowPrintPopup(cartobj);
                            } else {
                                ShowCustomAlertDialog(mContext, "Warning", "Order Not Synced, Do you want to print with out the Invoice NO?", "Yes",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    ShowPrintPopup(cartobj);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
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

                    // Child orders are listed last, keyed by this quotation's id.
                    getChildOrders(orderRow.get(0).getInt("id"));


                }

            } else {
                // This alert only covers missing arguments; a mid with no matching row falls
                // through silently.
                BaseFragment.ShowAlertDialog(mContext, "Error", "Could not Fetch " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " Details");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the server to cancel a draft through OrdersDB.callMethod("cancel_draft_order") with the
     * order id. The first callable only calls the server and, on success, writes the matching
     * production order. The second shows the outcome, marks the quotation row cancelled when the
     * outcome is "success", and always rerenders.
     */
    private void callCancelDraftOrder(OEDataRow orderRow) {
        BaseFragment.PerformAsyncTask(mContext, "Cancelling Order . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject object = new JSONObject();
                object.put("order_id", orderRow.getInt("id"));
                OdooSyncResponse response = new OdooSyncResponse();
                // The default failure text stays when the response matches none of the branches
                // below, for example a result whose "result" is not "order_cancelled" and whose
                // status is not "error".
                cancel_order_error_message = "Failed to cancel Order, contact support team!";
                OEDatabase orderDB = new OrdersDB(mContext);
                response = ((OrdersDB) orderDB).callMethod("cancel_draft_order", object, response);
                // A transport or server error takes its message from the error object.
                if (response.get().error != null) {
                    cancel_order_error_message = response.get().error.getErrorMessage();
                } else if (response.get().result != null && response.get().result.getString("result").equalsIgnoreCase("order_cancelled")) {
                    OEValues val = new OEValues();
                    val.put("state", "cancel");

                    // A type "M" record is also set to cancel in ProductionOrdersDB with SYNCED
                    // status, mirroring the server-side change locally.
                    if (orderRow.getString("type").equalsIgnoreCase("M")) {
                        ProductionOrdersDB productionOrdersDB = new ProductionOrdersDB(mContext);
                        productionOrdersDB.update(val, orderRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                    }

                    cancel_order_error_message = "success";
                } else if (response.get().result != null && response.get().result.getString("status").equalsIgnoreCase("error")) {
                    // comments holds a JSON string, so it is parsed again and its ErrorDetails
                    // value is appended to the message.
                    cancel_order_error_message = "Failed to cancel order, contact support team. Details : " + new JSONObject(response.get().result.getString("comments")).getString("ErrorDetails");
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {

                // Any text other than "success" is shown as the failure reason.
                if (!cancel_order_error_message.equalsIgnoreCase("success")) {
                    BaseFragment.ShowAlertDialog(mContext, "Oops!", cancel_order_error_message);
                } else {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Complete")
                            .setContentText("Order has been cancelled")
                            .show();

                    OEValues val = new OEValues();
                    val.put("state", "cancel");

                    // Marks the quotation row cancelled with SYNCED status so the next render
                    // shows the cancelled banner.
                    new QuotationDB(mContext).update(val, orderRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                }
                // The page is rerendered in both cases, so after success the cancel state hides
                // the actions.
                renderPage();
                return null;
            }
        });
    }

    /**
     * Opens a centred popup of print and share options. Each option calls cartobj.PrintOrder with
     * a channel name and the values captured by renderPage, then dismisses the popup. The dismiss
     * listener clears the main frame's dim unless an option has set dismissParent to false first.
     */
    private void ShowPrintPopup(QuotationCartObject cartobj) throws Exception {

        // A one-element array, because the click handlers can only capture effectively final
        // locals but still need to change the flag the dismiss listener reads.
        final boolean[] dismissParent = {true};
        final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.print_popup, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissParent[0]) {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            }
        });

        final LinearLayout androidLyt = view.findViewById(R.id.print_android);
        final LinearLayout customPrintLyt = view.findViewById(R.id.custom_print_android);
        final LinearLayout shareLyt = view.findViewById(R.id.share_receipt);
        final LinearLayout thermalLyt = view.findViewById(R.id.print_thermal);
        final LinearLayout epsonLyt = view.findViewById(R.id.print_epson);
        final LinearLayout shareTxtLyt = view.findViewById(R.id.share_text);
        final LinearLayout sharePdfLyt = view.findViewById(R.id.share_pdf);
        final LinearLayout printTCPLyt = view.findViewById(R.id.print_tcp);
        final LinearLayout printUSBLyt = view.findViewById(R.id.print_usb);
        final EditText ipText = view.findViewById(R.id.edittext_tcp_ip);
        final EditText portText = view.findViewById(R.id.edittext_tcp_port);
        shareTxtLyt.setVisibility(View.GONE);
        // POS templates of type 'Secondary POS Print'. With more than one, a cart of type "S"
        // keeps the dim on after thermal, USB, TCP or share printing.
        final List<OEDataRow> shareTemplates = new ShareTemplateDB(mContext).selectRaw("type = 'Secondary POS Print'");

        Button cancelBtn = view.findViewById(R.id.btn_share_cancel);

        LinearLayout tcpDetailsLayout = view.findViewById(R.id.tcpDetailsLyt);
        // With feature_print_tcp installed, the IP and port fields are prefilled from
        // MainActivity's static ipAddress and portAddress.
        if (ModulesConfig.IsInstalled("feature_print_tcp", mContext)) {
            tcpDetailsLayout.setVisibility(View.GONE);
            printTCPLyt.setVisibility(View.VISIBLE);
            ipText.setText(MainActivity.ipAddress);
            portText.setText(MainActivity.portAddress);
        } else {
            tcpDetailsLayout.setVisibility(View.GONE);
            printTCPLyt.setVisibility(View.GONE);
        }

        if (ModulesConfig.IsInstalled("feature_print_usb", mContext)) {
            printUSBLyt.setVisibility(View.VISIBLE);
        } else {
            printUSBLyt.setVisibility(View.GONE);
        }

        if (ModulesConfig.IsInstalled("feature_custom_print_pdf", mContext)) {
            customPrintLyt.setVisibility(View.VISIBLE);
        } else {
            customPrintLyt.setVisibility(View.GONE);
        }

        // The saved printer preference chooses between the Epson and thermal rows. Any other value
        // leaves both rows as inflated.
        String printer = new PreferenceManager(mContext).getPrinter();
        if (printer.equalsIgnoreCase("epson")) {
            thermalLyt.setVisibility(View.GONE);
            epsonLyt.setVisibility(View.VISIBLE);
        } else {
            if (printer.equalsIgnoreCase("THERMAL POS")) {
                epsonLyt.setVisibility(View.GONE);
                thermalLyt.setVisibility(View.VISIBLE);
            }
        }

        // module_printer turns the thermal row on regardless of the printer preference.
        if (ModulesConfig.IsInstalled("module_printer", mContext)) {
            thermalLyt.setVisibility(View.VISIBLE);
        }

        // The plain Android print always clears the dim on dismiss.
        androidLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cartobj.PrintOrder("android", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);
                popupWindow.dismiss();
            }
        });

        customPrintLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cartobj.PrintOrder("custom", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);
                popupWindow.dismiss();
            }
        });
        // Reads the quotation again by the order_mid argument. This relies on renderPage having
        // set bundle and on the row still existing.
        String prodWhere = "mid = ?";
        String[] prodArgs = new String[]{bundle.getString("order_mid") + ""};
        List<OEDataRow> orderRows = db(getActivity()).select(prodWhere, prodArgs);
        int orderId = orderRows.get(0).getInt("id");
        List<OEDataRow> paymets = new ArrayList<>();
        String paymentwhere = "order_id = ? and cd = ?";
        String[] paymentsArgs = new String[]{orderId + "", "Cr"};
        try {
            paymets = new SaleOrderPaymentDB(mContext).select(paymentwhere, paymentsArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        shareLyt.setVisibility(View.GONE);
        thermalLyt.setVisibility(View.GONE);
        thermalLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cartobj.PrintOrder("thermal", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);
                // The dim also stays when ThermalPrint is not connected or no connected device is
                // selected. The null check comes first, so isConnected is never called on null.
                if ((cartobj.type.equalsIgnoreCase("S") && shareTemplates.size() > 1) || !ThermalPrint.isConnect || MainActivity.selectedDevice == null || MainActivity.selectedDevice.isConnected() == false) {
                    dismissParent[0] = false;
                }
                popupWindow.dismiss();
            }
        });
        printUSBLyt.setVisibility(View.GONE);
        printUSBLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cartobj.PrintOrder("usb", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);

                if (cartobj.type.equalsIgnoreCase("S") && shareTemplates.size() > 1) {
                    dismissParent[0] = false;
                }
                popupWindow.dismiss();
            }
        });
        printTCPLyt.setVisibility(View.GONE);
        printTCPLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty. The values are stored in MainActivity's static
                // fields, which prefill these fields the next time the popup opens.
                if (!ipText.getText().toString().equalsIgnoreCase("") && !portText.getText().toString().equalsIgnoreCase("")) {
                    MainActivity.ipAddress = ipText.getText().toString();
                    MainActivity.portAddress = portText.getText().toString();
                    cartobj.PrintOrder("tcp", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);

                    if (cartobj.type.equalsIgnoreCase("S") && shareTemplates.size() > 1) {
                        dismissParent[0] = false;
                    }
                    popupWindow.dismiss();
                } else {
                    // Empty input only shows a toast and keeps the popup open.
                    Toast.makeText(mContext, "IP Address and Port Address Cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });
        epsonLyt.setVisibility(View.GONE);
        epsonLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cartobj.PrintOrder("epson", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);
                popupWindow.dismiss();
            }
        });
        shareTxtLyt.setVisibility(View.GONE);
        shareTxtLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cartobj.PrintOrder("share", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price, orderdate);
                if (cartobj.type.equalsIgnoreCase("S") && shareTemplates.size() > 1) {
                    dismissParent[0] = false;
                }
                popupWindow.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // The popup is made focusable, the frame is dimmed, and then the popup is shown centred
        // over the drawer layout.
        popupWindow.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER,
                0, 0);
    }

    /**
     * Rebuilds the line list from the quotation's line_json array, adding one quotation_cart_item
     * row per entry. Each row shows product_group, quote_amount, a discount text and price_total.
     * An empty array leaves the holder empty.
     */
    private void showProductsNew(Context ctx, OEDataRow row, LinearLayout prodsholder, boolean finalIs_delivered) throws Exception {

        JSONArray lines = row.getJSONArray("line_json");
        prodsholder.removeAllViews();
        if (lines.length() > 0) {
            // total_delivered_price is reset only when there is at least one line.
            total_delivered_price = 0;
            for (int i = 0; i < lines.length(); i++) {
                JSONObject prod_row = lines.getJSONObject(i);

                // The item is inflated with a null parent, so its root's layout_ attributes are
                // ignored and the holder's default layout params apply.
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout productItemLyt = (RelativeLayout) inflater.inflate(R.layout.quotation_cart_item, null);

                TextView nameTxv = productItemLyt.findViewById(R.id.product_name);
                TextView discountTxv = productItemLyt.findViewById(R.id.discount);
                TextView quanityTxv = productItemLyt.findViewById(R.id.amount);
                TextView finalAmountText = productItemLyt.findViewById(R.id.finalAmount);
                nameTxv.setText(prod_row.getString("product_group"));
                discountTxv.setText(prod_row.optString("discount"));

                // The amount is formatted to two compact decimals by CurrencyHelper before
                // display.
                quanityTxv.setText(prod_row.getString("quote_amount"));
                quanityTxv.setText(CurrencyHelper.getTwoDecimalCompactDisplay(prod_row.getString("quote_amount")) + "");

                String commission = "";

                // The commission appears on a new line. For example, a commission of "2" appends
                // "\n ORD:2%".
                if (prod_row.has("commission")) {

                    commission = "\n ORD:" + prod_row.getString("commission") + "%";

                }
                // The discount text reads "<original>%/ <discount>%" after MathHelper.roundConfig,
                // followed by any commission. A missing original_discount shows as "0%", and a
                // line without discount shows only "0%" plus the commission.
                String org_discount = prod_row.has("original_discount") ? MathHelper.roundConfig(prod_row.getString("original_discount")) + "%" : "0%";
                if (prod_row.has("discount")) {
                    String disc_row = MathHelper.roundConfig(prod_row.getString("discount")).toString();
                    discountTxv.setText(org_discount + "/ " + disc_row + "%" + commission);

                } else {
                    discountTxv.setText("0%" + commission);
                }

                // A line without price_total shows "0" as its final amount.
                if (prod_row.has("price_total")) {
                    finalAmountText.setText(CurrencyHelper.getTwoDecimalCompactDisplay(prod_row.getString("price_total")) + "");
                } else {

                    finalAmountText.setText("0");
                }
                prodsholder.addView(productItemLyt);
            }
        }

    }

    /**
     * Lists the order's credit payments under the payment card, one product_list_item row each,
     * with user, type and rounded amount. When there are none, the card is hidden. Any exception
     * is logged and stops the loop, keeping the rows already added.
     */
    public void ShowPayments(final Context ctx, final Integer order_id, final LinearLayout payments_holder) {
        try {
            OEUser user = OEUser.current(ctx);
            // Only 'Cr' rows are listed. The cd value is fixed in the SQL, and only the order id
            // is bound as an argument.
            String prodWhere = "order_id = ? and cd = 'Cr' ";
            String[] prodArgs = new String[]{order_id + ""};
            List<OEDataRow> paymets = new SaleOrderPaymentDB(ctx).select(prodWhere, prodArgs);
            if (paymets.size() > 0) {
                paymentLyt.setVisibility(View.VISIBLE);
                int i = 1;
                for (final OEDataRow payment : paymets) {

                    // The inflater is created once from the given context and cached in the field
                    // for later rows and calls.
                    if (this.inflater == null)
                        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout productItemLyt = (LinearLayout) this.inflater.inflate(
                            R.layout.product_list_item, null);
                    LinearLayout paymentsHeader = productItemLyt.findViewById(R.id.heading_layout);
                    RelativeLayout detailsHeadingLayout = productItemLyt.findViewById(R.id.details_heading);

                    TextView heading_item = productItemLyt.findViewById(R.id.item_heading);
                    TextView heading_prod = productItemLyt.findViewById(R.id.heading_prod);
                    TextView headingQTY = productItemLyt.findViewById(R.id.heading_qty);
                    TextView heading_value = productItemLyt.findViewById(R.id.heading_price);
                    TextView heading_cost = productItemLyt.findViewById(R.id.heading_cost);
                    heading_item.setText("Payment");
                    heading_prod.setText("User");
                    headingQTY.setText("Type");
                    heading_value.setText("Amount");
                    heading_cost.setVisibility(View.GONE);
                    heading_item.setTypeface(openSanBold);
                    heading_prod.setTypeface(openSanBold);
                    headingQTY.setTypeface(openSanBold);
                    heading_value.setTypeface(openSanBold);
                    heading_cost.setTypeface(openSanBold);
                    // Column headings appear on the first row only, so the list reads as a single
                    // table.
                    if (i == 1) {
                        detailsHeadingLayout.setVisibility(View.VISIBLE);
                        paymentsHeader.setVisibility(View.VISIBLE);
                    } else {
                        detailsHeadingLayout.setVisibility(View.GONE);
                        paymentsHeader.setVisibility(View.GONE);

                    }
                    // Row colours follow the same scheme as the sync icon: orange for error_status
                    // containing "error", then green or yellow for un-synced rows with a negative
                    // or positive id, and white for synced rows.
                    if (payment.getString("error_status").contains("error")) {
                        productItemLyt.setBackgroundColor(ContextCompat.getColor(ctx, R.color.android_orange_dark));
                    } else {
                        if (payment.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                            if (payment.getInt("id") < 0) {
                                productItemLyt.setBackgroundColor(ContextCompat.getColor(ctx, R.color.android_green));
                            } else {
                                productItemLyt.setBackgroundColor(ContextCompat.getColor(ctx, R.color.android_yellow));
                            }
                        } else {
                            productItemLyt.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                        }
                    }
                    TextView productcode = (TextView) productItemLyt.findViewById(R.id.productitem_code);
                    try {
                        // The user column shows "SELF" for the current user and the user_name from
                        // ResUsersDB for others. It shows "OTHER" when that user is not found and
                        // "U/A" when any exception occurs while resolving it.
                        int userid = payment.getM2ORecord("user_id").getID();
                        if (userid == user.getUserId()) {
                            productcode.setText("SELF");
                        } else {
                            OEDataRow userRow = new ResUsersDB(ctx).select(userid);
                            if (userRow != null) {
                                productcode.setText(userRow.getString("user_name"));
                            } else {
                                productcode.setText("OTHER");
                            }
                        }
                    } catch (Exception ex) {
                        productcode.setText("U/A");
                    }
                    TextView productquantity = (TextView) productItemLyt.findViewById(R.id.productitem_qty);
                    productquantity.setText(payment.getString("payment_type"));
                    TextView productamount = (TextView) productItemLyt.findViewById(R.id.productitem_value);
                    // The amount is rounded with MathHelper.roundFloat and shown as text.
                    productamount.setText(MathHelper.roundFloat(payment.getFloat("amount")) + "");
                    payments_holder.addView(productItemLyt);
                    final TextView prodname = (TextView) productItemLyt.findViewById(R.id.productitem_up);
                    prodname.setVisibility(View.GONE);
                    productcode.setTypeface(openSanSemiBold);
                    productquantity.setTypeface(openSanSemiBold);
                    prodname.setTypeface(openSanSemiBold);
                    productamount.setTypeface(openSanSemiBold);
                    i++;
                }
            } else {
                paymentLyt.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    /**
     * Returns a new QuotationDB built on the hosting activity on every call.
     */
    @Override
    public Object databaseHelper(Context ctx) throws Exception {
        return new QuotationDB(getActivity());
    }

    /**
     * Lists OrdersDB rows whose parent_id equals this quotation's id, newest id first, in the
     * child orders list. The id is an int, so concatenating it into the SQL only adds digits and a
     * sign. The adapter receives the fragment's argument bundle. Exceptions are printed and leave
     * the list as it was.
     */
    private void getChildOrders(int id) {
        try {
            List<OEDataRow> rows = new OrdersDB(mContext).selectRaw("parent_id = " + id, "ORDER BY id desc");
            if (rows.size() > 0) {
                ProductionChildOrderAdapter productionChildOrderAdapter = new ProductionChildOrderAdapter(mContext, rows, bundle);
                childOrdersRV.setAdapter(productionChildOrderAdapter);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                childOrdersRV.setLayoutManager(linearLayoutManager);
                // The heading is shown only when child orders exist.
                invoiceHeading.setVisibility(View.VISIBLE);
            } else {
                invoiceHeading.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

}
