/*
 * Shows one production order, picked by the "order_mid" fragment argument, and builds the screen
 * from local database rows. renderPage does the main work. It fills the header fields, builds a
 * POCartObject to recompute pricing, and lists the order lines (showProductsNew) and the credit
 * payments (ShowPayments). It also works out the pending amount, hooks up the reorder, cancel,
 * print and payment actions, and lists child orders. renderPage runs when the view is created,
 * after the Sync menu action, after a sync-finish broadcast and after a cancel attempt. It also
 * caches strings such as the invoice number in fields, and ShowPrintPopup later passes those to
 * PrintOrder.
 */
package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.base.widgets.TouchImageView;
import com.renroza.salesdiary.combo_cart.ComboCartPopup;
import com.renroza.salesdiary.combo_cart.POComboProductSelector;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.print.ThermalPrint;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.ConfigurableRetailerActionsFragment;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.PreferenceManager;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are looked up once in onCreateView and then rewritten on every renderPage call, so
 * each render must set the visibility of every section it owns.
 */
public class ProductionOrderDetails extends BaseFragment {
    /**
     * poNumber holds the "inv_no" value from the order's config_json. po_number_txt holds the
     * order's "po" field, or its id when that field is absent.
     */
    private TextView order_date, delivery_date, distributorName, routeName, orderNo, invoiceNo, fssaiNo, distGstn,
            note, retailerGst, retailerName, discountTxv, totalPaid, pendingPrice, po_number_txt, plant_value,
            inco_value, poNumber;
    private ImageView syncStatus;
    private LinearLayout actionsLyt;
    private Button confirmOrder, cancel_order;
    private LinearLayout orderLyt, prodslist, noteLyt, attachment_lyt, deliveredLyt, confirm_lyt, expected_delivery_lyt, invoiceLyt,
            fssaiLyt, distGstLyt, cancelLyt, print, paymentTxv, discountLyt, retailerGstLyt, pendingLyt,
            delivery_date_lyt, order_date_lyt, deliver, notDelivered, edit, routeLyt, retailerLyt, distLyt, spr_no_lyt,po_number_layout,
            paidLyt, paymentLyt, paymentList, reorder,plantLayout,incoLayout;
    /**
     * Reassigned from getArguments() on each render and each Sync click. getChildOrders and
     * ShowPrintPopup read whatever value was stored last.
     */
    Bundle bundle;
    /**
     * Created lazily by ShowPayments on its first payment row and reused for every row after that.
     */
    private LayoutInflater inflater;
    private Typeface openSanReg, openSanBold, openSanSemiBold;
    /**
     * Rebuilt on every renderPage call. The print, reorder and print-popup handlers all use the
     * instance from the most recent render.
     */
    POCartObject cartobj;
    OEDataRow retailerRow;
    /**
     * Values cached by renderPage for printing; each is handed to PrintOrder as a separate
     * argument. They stay "" when the matching field is absent, and keep their previous value on a
     * re-render that skips them.
     */
    String invoicenumber = "", retailergst = "", retailerfssai = "", orderno = "", routename = "",
            retaileraddress = "", total_price = "";
    /**
     * Running sum of delivered value, built by showProductsNew. It is reset only when the order
     * has at least one line.
     */
    double total_delivered_price;
    /**
     * Parsed from the order's date_order during renderPage and passed to every PrintOrder call.
     */
    Date orderdate;

    /**
     * Set from the order's distributor_id during renderPage and passed to PrintOrder as the
     * distributor argument.
     */
    int distid = 0;
    private TextView invoiceHeading, expected_delivery;

    View mView;
    RecyclerView childOrdersRV;
    /**
     * Shared between the two callables of callCancelDraftOrder. The background one writes a
     * message, or "success", and the UI one reads it to pick the dialog.
     */
    private String cancel_order_error_message = "";

    /**
     * Opens a full-screen zoomable image from the "salesdiary" folder under the app's external
     * files directory, dimming the main frame while it is open. Because it is static, it only
     * needs a Context whose AppScope main() returns the main activity.
     */
    public static void showFullImagePopup(final Context ctx, String fileName) {
        LayoutInflater inflate = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflate.inflate(R.layout.notification_detail,
                null);

        final android.widget.PopupWindow pw = new PopupWindow(layout,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        TouchImageView noti_img = (TouchImageView) layout
                .findViewById(R.id.notification_img);
        // The path is the external files directory plus "/" plus fileName, so fileName may carry
        // subfolders relative to that directory.
        File file = new File(ctx.getExternalFilesDir("salesdiary") + "/" + fileName);
        Uri path = Uri.parse(file.toString());
        noti_img.setImageURI(path);
        pw.setFocusable(true);
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Alpha 220 on the foreground drawable dims the screen behind the popup. The dismiss
        // listener above sets it back to 0.
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
        // Posting to the drawer layout defers showAtLocation to the message queue, so the popup is
        // anchored to a view that has been attached and laid out.
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                pw.showAtLocation(new AppScope(ctx).main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL, 0, 0);

            }
        });

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Finds every view first, then calls renderPage, then applies fonts and fixed label texts,
        // and finally registers the extra menu button.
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
        orderLyt = mView.findViewById(R.id.order_lyt);

        delivery_date_lyt = (LinearLayout) mView.findViewById(R.id.delivery_date_lyt);
        order_date_lyt = (LinearLayout) mView.findViewById(R.id.order_date_lyt);
        spr_no_lyt = (LinearLayout) mView.findViewById(R.id.spr_no_lyt);
        poNumber = (TextView) mView.findViewById(R.id.poNumber);
        order_date = (TextView) mView.findViewById(R.id.order_date);
        delivery_date = (TextView) mView.findViewById(R.id.delivery_date);
        cancel_order = (Button) mView.findViewById(R.id.cancel_order);
        // Button labels come from LabelConfigModel, so the wording follows the configured name for
        // this order type.
        cancel_order.setText("Cancel " + LabelConfigModel.SecondaryNewOrder);
        cancel_order.setVisibility(View.GONE);
        confirmOrder = (Button) mView.findViewById(R.id.confirm_order);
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
        // The actions row starts hidden; renderPage shows it only when the order state is "draft".
        actionsLyt.setVisibility(View.GONE);
        pendingLyt = mView.findViewById(R.id.pending_lyt);


        TextView retailerGst_txv = (TextView) mView.findViewById(R.id.retailer_gst_txv);
        TextView distributor_gst_txv = (TextView) mView.findViewById(R.id.distributor_gst_txv);
        TextView route_txv = (TextView) mView.findViewById(R.id.route_txv);
        TextView order_no_txv = (TextView) mView.findViewById(R.id.order_no_txv);
        TextView invoice_no_txv = (TextView) mView.findViewById(R.id.invoice_no_txv);
        TextView fssai_no_txv = (TextView) mView.findViewById(R.id.fssai_no_txv);
        TextView total_txv = (TextView) mView.findViewById(R.id.total_txv);
        TextView paid_txv = mView.findViewById(R.id.paid_txv);
        TextView pending_txv = mView.findViewById(R.id.pending_txv);
        TextView share_txv = mView.findViewById(R.id.share_txv);
        TextView pay_txv = mView.findViewById(R.id.paym_txv);
        TextView deliver_txv = mView.findViewById(R.id.deliver_txv);
        TextView notdeliver_txv = mView.findViewById(R.id.not_deliver_txv);
        TextView edit_txv = mView.findViewById(R.id.edit_txv);
        confirm_lyt = mView.findViewById(R.id.confirm_lyt);
        distLyt = mView.findViewById(R.id.distributor_lyt);
        retailerLyt = mView.findViewById(R.id.retailer_lyt);
        syncStatus = mView.findViewById(R.id.sync_status);
        noteLyt = (LinearLayout) mView.findViewById(R.id.note_lyt);
        TextView txv_note = (TextView) mView.findViewById(R.id.note_txv);
        note = (TextView) mView.findViewById(R.id.note);
        attachment_lyt = (LinearLayout) mView.findViewById(R.id.attachment_lyt);
        expected_delivery_lyt = (LinearLayout) mView.findViewById(R.id.expected_delivery_lyt);
        expected_delivery = (TextView) mView.findViewById(R.id.expected_delivery);
        po_number_layout = (LinearLayout) mView.findViewById(R.id.po_number_layout);
        // The PO number row is always shown. Its text falls back to the order id when no "po"
        // field exists.
        po_number_layout.setVisibility(View.VISIBLE);
        po_number_txt = (TextView) mView.findViewById(R.id.po_number_txt);
        plantLayout = mView.findViewById(R.id.plantLayout);
        plant_value = mView.findViewById(R.id.plant_value);
        inco_value = mView.findViewById(R.id.inco_value);
        incoLayout = mView.findViewById(R.id.incoLayout);

        // renderPage must run after all the findViewById calls above, because it writes into those
        // fields. Any exception inside it is caught and printed, so a failed render leaves the
        // views partly filled rather than crashing.
        renderPage();


        openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        openSanReg = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        openSanBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

        retailerName.setTypeface(openSanSemiBold);
        retailerGst_txv.setTypeface(openSanReg);
        retailerGst.setTypeface(openSanBold);
        distributorName.setTypeface(openSanSemiBold);
        distributor_gst_txv.setTypeface(openSanReg);
        distGstn.setTypeface(openSanBold);
        route_txv.setTypeface(openSanBold);
        routeName.setTypeface(openSanBold);
        order_no_txv.setTypeface(openSanSemiBold);

        // Overrides the layout's label text so the number row reads "Reference :" on this screen.
        order_no_txv.setText("Reference :");
        orderNo.setTypeface(openSanSemiBold);
        invoice_no_txv.setTypeface(openSanSemiBold);
        invoiceNo.setTypeface(openSanSemiBold);
        fssai_no_txv.setTypeface(openSanSemiBold);
        fssaiNo.setTypeface(openSanSemiBold);
        total_txv.setTypeface(openSanBold);
        paid_txv.setTypeface(openSanBold);
        totalPaid.setTypeface(openSanBold);
        pending_txv.setTypeface(openSanBold);
        pendingPrice.setTypeface(openSanBold);
        share_txv.setTypeface(openSanSemiBold);
        pay_txv.setTypeface(openSanSemiBold);
        deliver_txv.setTypeface(openSanSemiBold);
        notdeliver_txv.setTypeface(openSanSemiBold);
        edit_txv.setTypeface(openSanSemiBold);
        txv_note.setTypeface(openSanSemiBold);
        note.setTypeface(openSanSemiBold);
        ((TextView) mView.findViewById(R.id.order_date_txv)).setTypeface(openSanSemiBold);
        ((TextView) mView.findViewById(R.id.order_date_txv)).setText("PO Date :");
        order_date.setTypeface(openSanSemiBold);
        ((TextView) mView.findViewById(R.id.delivery_date_txv)).setTypeface(openSanSemiBold);
        delivery_date.setTypeface(openSanSemiBold);

        // Enables the options menu so the extra Sync button added just after can appear.
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return mView;
    }


    /**
     * Adds a "Sync" entry to the fragment menu. It pushes this one order to the server in the
     * background and then re-renders the page.
     */
    public void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    bundle = getArguments();
                    // With no "order_mid" argument, or no matching local row, the click does
                    // nothing except close the menu.
                    if (bundle != null && bundle.containsKey("order_mid")) {
                        List<OEDataRow> orderRow = db(getActivity()).select("mid = ?", new String[]{"" + bundle.getString("order_mid")});

                        if (orderRow.size() > 0) {


                            BaseFragment.PerformAsyncTask(getActivity(), "Syncing Order . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {

                                    // Runs off the UI thread through PerformAsyncTask with a
                                    // progress message. The second callable runs once it has
                                    // finished.
                                    ProductionOrdersDB.SyncIndividualOrder(mContext, orderRow.get(0));

                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // Re-rendering reloads the row by mid, so the status dot and
                                    // invoice number reflect what the sync stored.
                                    renderPage();
                                    return null;
                                }
                            });


                        }
                    }

                    // Called whether or not a sync was started, so the menu always closes after a
                    // click that does not throw.
                    closeMenuFragment();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }


    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        renderPage();
    }


    /**
     * Loads the order row by mid and fills every section. Each call re-queries the database and
     * rebuilds cartobj, the product list, the payment list and the child orders. If the argument
     * is missing it shows an error dialog. If the argument is present but no row matches, it
     * changes nothing.
     */
    private void renderPage() {
        try {

            bundle = getArguments();
            if (bundle != null && bundle.containsKey("order_mid")) {
                // The lookup uses the local mid rather than the server id, so orders that are not
                // yet synced (id not above zero) can still be shown.
                final List<OEDataRow> orderRow = db(getActivity()).select("mid = ?", new String[]{"" + bundle.getString("order_mid")});

                if (orderRow.size() > 0) {
                    // partner_id is looked up first as a retailer and then as a project. If
                    // neither table has it, retailerRow stays null and the retailer section, GST
                    // and payment button are hidden further down.
                    retailerRow = new RetailerDB(mContext).select(orderRow.get(0).getInt("partner_id"));
                    if (retailerRow == null) {
                        retailerRow = new ProjectsDB(mContext).select(orderRow.get(0).getInt("partner_id"));
                    }
                    // The invoice row appears only when the feature is installed, the order has a
                    // positive id, and invoice_no exists and is not empty. Otherwise the row is
                    // hidden and invoicenumber keeps its earlier value.
                    if (ModulesConfig.IsInstalled("feature_display_invoice", getActivity())) {
                        if (orderRow.get(0).getInt("id") > 0 && orderRow.get(0).hasField("invoice_no") && !orderRow.get(0).getString("invoice_no").equalsIgnoreCase("")) {
                            invoiceLyt.setVisibility(View.VISIBLE);
                            invoiceNo.setText(orderRow.get(0).getString("invoice_no"));
                            invoicenumber = orderRow.get(0).getString("invoice_no");

                        } else {
                            invoiceLyt.setVisibility(View.GONE);
                        }
                    } else {
                        invoiceLyt.setVisibility(View.GONE);
                    }

                    // The confirm button is hidden for every state on this screen.
                    confirmOrder.setVisibility(View.GONE);
                    int schedule_id = 0;
                    // The order's own schedule link wins when it is set with a positive id;
                    // otherwise the bundle's "schedule_id" is used, and otherwise 0. For example,
                    // an order with no schedule opened with schedule_id 7 in its arguments uses 7.
                    // beat_plan_id below follows the same rule.
                    if (orderRow.get(0).hasField("schedule_id") && orderRow.get(0).getM2ORecord("schedule_id").getValue() != null && orderRow.get(0).getM2ORecord("schedule_id").getID() > 0)
                        schedule_id = orderRow.get(0).getM2ORecord("schedule_id").getID();
                    else if (bundle.containsKey("schedule_id"))
                        schedule_id = bundle.getInt("schedule_id");

                    int beat_plan_id = 0;
                    if (orderRow.get(0).hasField("beat_plan_id") && orderRow.get(0).getM2ORecord("beat_plan_id").getValue() != null && orderRow.get(0).getM2ORecord("beat_plan_id").getID() > 0)
                        beat_plan_id = orderRow.get(0).getM2ORecord("beat_plan_id").getID();
                    else if (bundle.containsKey("beat_plan_id"))
                        beat_plan_id = bundle.getInt("beat_plan_id");

                    // Builds the cart for this order with type "M", using its territory and
                    // pricelist ids. The cart items are used for printing and for the reorder
                    // payload.
                    cartobj = POCartObject.Initialize(getActivity(), retailerRow, beat_plan_id, schedule_id, "", orderRow.get(0).getString("mid"), distid,
                            orderRow.get(0).getM2ORecord("territory_id").getID(), orderRow.get(0).getM2ORecord("pricelist_id").getID(), "M");

                    // The cart's total, TCS and tax widgets are bound before RecomputePricing, so
                    // that the recomputation can write into this screen's views.
                    cartobj.label_totalprice = (TextView) mView.findViewById(R.id.cart_total_price);

                    cartobj.tcsLayout = (LinearLayout) mView.findViewById(R.id.tcsLayout);
                    cartobj.tcsText = (TextView) mView.findViewById(R.id.tcsText);
                    cartobj.tcsValue = (TextView) mView.findViewById(R.id.tcsValue);
                    cartobj.totalWithTCS = (TextView) mView.findViewById(R.id.totalWithTCS);

                    cartobj.cart_tax_holder = (LinearLayout) mView.findViewById(R.id.tax_lyt);

                    cartobj.label_totalprice.setTypeface(openSanBold);
                    cartobj.order_mid = orderRow.get(0).getString("mid");

                    // Recomputes totals into the bound widgets. A later line overwrites the total
                    // label with the stored amount_total, so the grand total shown comes from the
                    // order row, not from this recomputation.
                    cartobj.RecomputePricing(false);

                    if (orderRow.get(0).hasField("note")) {
                        noteLyt.setVisibility(View.VISIBLE);
                        note.setText(orderRow.get(0).getString("note"));
                    } else {
                        noteLyt.setVisibility(View.GONE);
                    }

                    // Shows the order's "po" field, or its id when the field is missing.
                    String po = "";
                    if (orderRow.get(0).hasField("po")) {

                        po = orderRow.get(0).getString("po");
                    } else {
                        po = orderRow.get(0).getString("id");
                    }
                    po_number_txt.setText(po);
                    syncStatus.setVisibility(View.VISIBLE);
                    // Red means error_status contains "error". Green means unsynced with a
                    // negative id, and yellow means unsynced with a positive id. The dot is hidden
                    // in every other case, including when sync_status is absent.
                    if (orderRow.get(0).hasField("error_status") && orderRow.get(0).getString("error_status").contains("error")) {
                        syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    } else if (orderRow.get(0).hasField("sync_status") &&
                            orderRow.get(0).getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {

                        if (orderRow.get(0).getInt("id") < 0) {
                            syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        } else {
                            syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                        }
                    } else {
                        syncStatus.setVisibility(View.GONE);
                    }
                    // The dot is only an indicator; clicks on it are turned off.
                    syncStatus.setClickable(false);


                    // The order name is shown as the reference and cached in orderno for printing.
                    if (orderRow.get(0).hasField("name")) {
                        orderLyt.setVisibility(View.VISIBLE);
                        orderNo.setText(orderRow.get(0).getString("name"));
                        orderno = orderRow.get(0).getString("name");
                    } else {
                        orderLyt.setVisibility(View.GONE);
                    }

                    // The route row appears only when beat_plan_id is linked with a positive id.
                    // Its name comes from browsing the linked record and is cached in routename
                    // for printing.
                    if (orderRow.get(0).get("beat_plan_id") != null && orderRow.get(0).getM2ORecord("beat_plan_id").getValue() != null && orderRow.get(0).getM2ORecord("beat_plan_id").getID() > 0) {

                        routeLyt.setVisibility(View.VISIBLE);
                        routeName.setText(orderRow.get(0).getM2ORecord("beat_plan_id").browse().getString("name"));
                        routename = orderRow.get(0).getM2ORecord("beat_plan_id").browse().getString("name");
                    } else {
                        routeLyt.setVisibility(View.GONE);
                    }




        // When the reorder feature is installed, tapping Reorder opens the product selector
        // pre-filled with this order's partner, distributor, route and lines.
        if(ModulesConfig.IsInstalled("feature_po_reorder", mContext)) {
            reorder.setVisibility(View.VISIBLE);
            reorder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // orderRow is the list fetched during the render that registered this
                    // listener; a later render registers a new listener with fresh data.
                    OEDataRow order = orderRow.get(0);
                    Bundle bundle = new Bundle();
                    bundle.putInt("partner_id", order.getInt("partner_id"));
                    bundle.putInt("distributor_id", order.getInt("distributor_id"));

                    // Territory, route and schedule are added to the bundle only when the link has
                    // a value. Note that the schedule is sent under the key "beat_schedule_id".
                    if(order.getM2ORecord("territory_id") != null && order.getM2ORecord("territory_id").getValue()!=null)
                        bundle.putInt("territory_id",order.getM2ORecord("territory_id").getID());

                    if(order.getM2ORecord("beat_plan_id") != null && order.getM2ORecord("beat_plan_id").getValue()!=null)
                        bundle.putInt("beat_plan_id", order.getM2ORecord("beat_plan_id").getID());
                    if(order.getM2ORecord("schedule_id") != null && order.getM2ORecord("schedule_id").getValue()!=null)
                        bundle.putInt("beat_schedule_id", order.getM2ORecord("schedule_id").getID());

                    JSONArray orderItems = new JSONArray();

                    // Lines come from the cart built in this render, not from a fresh query. Each
                    // becomes an object such as {"product_id":12,"qty":3,"uom":1}, with discount
                    // and spr_margin added only when they are above zero.
                    for(OEDataRow orderItem : cartobj.cartItemList){
                        try {
                            JSONObject orderItemJson = new JSONObject();
                            orderItemJson.put("product_id", orderItem.getInt("product_id"));
                            orderItemJson.put("qty", orderItem.getInt("product_uom_qty"));
                            orderItemJson.put("uom", orderItem.getInt("product_uom"));

                            // Zero or missing discount and spr_margin keys are left out, so the
                            // selector sees them as absent rather than as 0.
                            if(orderItem.hasField("discount") && orderItem.getDouble("discount") > 0)
                                orderItemJson.put("discount", orderItem.getDouble("discount"));
                            if(orderItem.hasField("spr_margin") && orderItem.getDouble("spr_margin") > 0)
                                orderItemJson.put("spr_margin", orderItem.getDouble("spr_margin"));

                            orderItemJson.put("uom", orderItem.getInt("product_uom"));

                            orderItems.put(orderItemJson);
                        } catch (JSONException e) {
                            // A line whose JSON build throws is skipped; the other lines are still
                            // sent.
                            e.printStackTrace();
                        }

                    }

                    // The line array goes as a JSON string under "existing_order", and the
                    // "reorder" flag marks this as a reorder rather than a new order.
                    bundle.putString("existing_order", orderItems.toString());

                    bundle.putBoolean("reorder",true);
                    bundle.putString("comment", "Retailer");
                    bundle.putString("called_from", "project");


                    // The selector opens as a detail fragment through the main activity.
                    new AppScope(mContext).main().startDetailFragment(new POComboProductSelector(), bundle);
                }
            });
        }
        else
        reorder.setVisibility(View.GONE);



                // Cancel needs a synced order (id above zero) in draft state, plus the feature
                // flag and order type "M". In any other state the button is hidden.
                if (orderRow.get(0).getInt("id") > 0 && orderRow.get(0).getString("state").equalsIgnoreCase("draft")) {
                    if (ModulesConfig.IsInstalled("feature_cancel_spr", mContext) && orderRow.get(0).getString("type").equalsIgnoreCase("M")) {
                        cancel_order.setVisibility(View.VISIBLE);

                        cancel_order.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                // Passes the row from this render; callCancelDraftOrder re-renders
                                // the page when it finishes.
                                callCancelDraftOrder(orderRow.get(0));
                            }
                        });
                    }

                } else
                    cancel_order.setVisibility(View.GONE);


                    // The retailer card opens the retailer actions screen with the partner's id
                    // and mid when tapped.
                    if (retailerRow != null) {
                        retailerLyt.setVisibility(View.VISIBLE);
                        retailerLyt.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                Bundle b = new Bundle();
                                b.putInt("id", retailerRow.getInt("id"));
                                b.putString("mid", retailerRow.getString("mid"));
                                new AppScope(getActivity()).main().startChildFragment(new ConfigurableRetailerActionsFragment(), b, true);
                            }
                        });
                        // GST is shown unless the hide-tax feature is installed or the partner has
                        // no gst_id. The value is cached in retailergst for printing.
                        if (!ModulesConfig.IsInstalled("feature_hide_tax",getActivity()) && retailerRow.hasField("gst_id")) {
                            retailerGstLyt.setVisibility(View.VISIBLE);
                            retailerGst.setText(retailerRow.getString("gst_id"));
                            retailergst = retailerRow.getString("gst_id");
                        } else
                            retailerGstLyt.setVisibility(View.GONE);

                        // Only the street field is used as the address passed to printing.
                        if (retailerRow.hasField("street")) {
                            retaileraddress = retailerRow.getString("street");
                        }

                        retailerName.setText(retailerRow.getString("name"));


                    } else
                        retailerLyt.setVisibility(View.GONE);

                    // A missing distributor hides its card. distid is still taken from the order,
                    // so printing receives it either way.
                    final OEDataRow distributorRow = new DistributorDB(mContext).select(orderRow.get(0).getInt("distributor_id"));
                    distid = orderRow.get(0).getInt("distributor_id");


                    if (distributorRow != null) {
                        distLyt.setVisibility(View.VISIBLE);
                        distLyt.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                new AppScope(getActivity()).main().startChildListFragment(new ConfigurableDistributorActionDialog(), distributorRow.getInt("id"), true);
                            }
                        });

                        distributorName.setText(distributorRow.getString("name"));

                        // When the fssai field is absent, its row is hidden. When present, only
                        // the text is set, so the row keeps its layout visibility.
                        if (distributorRow.hasField("fssai")) {
                            fssaiNo.setText(distributorRow.getString("fssai"));
                        } else {
                            fssaiLyt.setVisibility(View.GONE);
                        }

                        // Distributor GST follows the same hide-tax rule as the retailer GST.
                        if (!ModulesConfig.IsInstalled("feature_hide_tax",getActivity()) && distributorRow.hasField("gst_id")) {
                            distGstLyt.setVisibility(View.VISIBLE);
                            distGstn.setText(distributorRow.getString("gst_id"));
                        } else {
                            distGstLyt.setVisibility(View.GONE);
                        }
                    } else {
                        distLyt.setVisibility(View.GONE);
                    }

                    // Set by d_status further down. It decides whether the line list shows
                    // delivered/ordered quantities and whether delivery-time payment collection is
                    // allowed.
                    boolean delivered = false;

                    // "cancel" shows the cancelled banner and hides the actions, while "draft"
                    // shows the actions. "sale" shows the confirmed row and any other state hides
                    // it. The cancel and draft branches leave confirm_lyt at its previous
                    // visibility.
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

                    // Only a d_status of "delivered" (in any case) counts as delivered.
                    if (orderRow.get(0).hasField("d_status") && orderRow.get(0).getString("d_status").equalsIgnoreCase("delivered")) {
                        deliveredLyt.setVisibility(View.VISIBLE);
                        delivered = true;
                    } else
                        deliveredLyt.setVisibility(View.GONE);
                    // The list is cleared before it is rebuilt, so repeated renders do not stack
                    // duplicate rows.
                    prodslist.removeAllViews();
                    showProductsNew(getActivity(), orderRow.get(0).getInt("id"), prodslist, delivered);

                    ((TextView) mView.findViewById(R.id.cart_total_price)).setText("" + MathHelper.roundConfig(orderRow.get(0).getString("amount_total")));


                    paymentList.removeAllViews();
                    ShowPayments(getActivity(), orderRow.get(0).getInt("id"), paymentList);

                    // Cached for printing as the rounded amount_total, in string form.
                    total_price=MathHelper.roundFloat(orderRow.get(0).getFloat("amount_total")).toString();
                    // The pending amount starts at amount_total and subtracts every payment row
                    // for this order id, whatever its cd value. For example, a total of 1000 with
                    // payments of 300 and 200 leaves 500 pending and shows 500 as paid.
                    Float pend = orderRow.get(0).getFloat("amount_total");
                    String[] where_args = {"" + orderRow.get(0).getInt("id")};
                    List<OEDataRow> payList = new SaleOrderPaymentDB(getActivity()).select("order_id = ?", where_args);
                    if (payList.size() > 0) {
                        for (OEDataRow payment : payList) {
                            pend = pend - payment.getFloat("amount");
                        }

                    }
                    pend = MathHelper.roundFloat(pend);
                    pendingPrice.setText("" + MathHelper.round(pend, 2));
                    // Paid is derived as total minus pending, so it always includes every payment
                    // subtracted above.
                    totalPaid.setText("" + MathHelper.round((orderRow.get(0).getFloat("amount_total") - pend), 2));

                    // Collecting payment is allowed when money is still due and either advance
                    // payments are installed, or delivery-time collection is installed and the
                    // order is delivered.
                    boolean paymentEnabled = (ModulesConfig.IsInstalled("feature_advance_payment", getActivity()) && pend != 0)
                            || (ModulesConfig.IsInstalled("feature_collect_secondary_payment", getActivity()) && pend != 0 && delivered);

                    // pend was rounded to cents above, so any remainder of a cent or more shows
                    // the pending row instead of the paid one.
                    if (pend == 0) {
                        paidLyt.setVisibility(View.VISIBLE);
                        pendingLyt.setVisibility(View.GONE);
                    } else {
                        paidLyt.setVisibility(View.GONE);
                        pendingLyt.setVisibility(View.VISIBLE);
                    }


                    // The payment button also needs a known partner whose payment_mode is neither
                    // "cash" nor "credit".
                    if (paymentEnabled && retailerRow != null &&
                            !retailerRow.getString("payment_mode").equalsIgnoreCase("cash") && !retailerRow.getString("payment_mode").equalsIgnoreCase("credit")) {

                        paymentTxv.setVisibility(View.VISIBLE);
                        paymentTxv.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                // Opens the shared payment dialog for the order's partner and
                                // supplier, with mode "S".
                                ComboCartPopup.ShowPaymentDialog(getActivity(), orderRow.get(0).getM2ORecord("partner_id").getID(),
                                        orderRow.get(0).getInt("inv_supplier_id"), "S");

                            }
                        });
                    } else {
                        paymentTxv.setVisibility(View.GONE);
                    }

                    // Attachments are never shown on this screen.
                    attachment_lyt.setVisibility(View.GONE);


                    // The delivery date row appears only when date_delivered exists. It is shown
                    // in local date-time form.
                    if (orderRow.get(0).hasField("date_delivered")) {
                        delivery_date_lyt.setVisibility(View.VISIBLE);

                        delivery_date.setText(orderRow.get(0).getLocalDateTime("date_delivered"));
                    } else
                        delivery_date_lyt.setVisibility(View.GONE);
                    expected_delivery_lyt.setVisibility(View.VISIBLE);
                    // The expected delivery date comes from validity_date with " 00:00:00"
                    // appended, so the display helper receives a full date-time string.
                    if (orderRow.get(0).hasField("validity_date") && !orderRow.get(0).getString("validity_date").equalsIgnoreCase("")) {
                        expected_delivery.setText(" " + OEDate.getDisplayDay(orderRow.get(0).getLocalDate("validity_date") + " 00:00:00"));
                    } else {
                        expected_delivery_lyt.setVisibility(View.GONE);
                    }

                    notDelivered.setVisibility(View.GONE);
                    edit.setVisibility(View.GONE);

                    // order_date shows the formatted local date-time. The same value is also
                    // parsed into orderdate for printing.
                    order_date.setText(" " + OEDate.getDisplayDateTime(orderRow.get(0).getLocalDateTime("date_order")));
                    orderdate = OEDate.convertToDate(orderRow.get(0).getLocalDateTime("date_order"));
                    // config_json supplies optional extras: "inv_no" fills the SPR number row,
                    // "inco_term" the inco row, and "plant_name" the plant row. Each row is hidden
                    // when its key is missing.
                    if (orderRow.get(0).hasField("config_json")) {
                        try {
                            JSONObject configJSON = new JSONObject(orderRow.get(0).getString("config_json"));
                            if (configJSON.has("inv_no")) {
                                spr_no_lyt.setVisibility(View.VISIBLE);
                                poNumber.setText(configJSON.getString("inv_no"));
                            } else {
                                spr_no_lyt.setVisibility(View.GONE);
                            }
                            
                            if (configJSON.has("inco_term")) {
                                incoLayout.setVisibility(View.VISIBLE);
                                inco_value.setText(configJSON.getString("inco_term"));
                            } else {
                                incoLayout.setVisibility(View.GONE);
                            }
                            if (configJSON.has("plant_name")) {
                                plantLayout.setVisibility(View.VISIBLE);
                                plant_value.setText(configJSON.getString("plant_name"));
                            } else {
                                plantLayout.setVisibility(View.GONE);
                            }

                        } catch (Exception e) {
                            // On a parse failure only the SPR row is hidden; the inco and plant
                            // rows keep whatever visibility they already had.
                            spr_no_lyt.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    } else {
                        spr_no_lyt.setVisibility(View.GONE);
                    }


                    // Printing is direct for synced orders (id above zero). Otherwise the user is
                    // first asked to confirm printing without an invoice number.
                    print.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            if (orderRow.get(0).getInt("id") > 0) {
                                ShowPrintPopup(cartobj);
                            } else {
                                ShowCustomAlertDialog(mContext, "Warning", "Order Not Synced, Do you want to print with out the Invoice NO?", "Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            ShowPrintPopup(cartobj);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, "No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });


                            }
                        }
                    });

                    // Child orders are listed under the invoice heading, keyed by this order's
                    // server id.
                    getChildOrders(orderRow.get(0).getInt("id"));


                }
            } else {
                // Reached only when the arguments lack "order_mid". A missing row for a mid that
                // is present shows nothing.
                BaseFragment.ShowAlertDialog(mContext, "Error", "Could not Fetch " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " Details");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the server to cancel a draft order in the background. On success it marks the local row
     * as cancelled, then shows the result and re-renders.
     */
    private void callCancelDraftOrder(final OEDataRow orderRow) {

        BaseFragment.PerformAsyncTask(mContext, "Cancelling Order . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {

                JSONObject params = new JSONObject();
                params.put("order_id", orderRow.getInt("id"));
                OdooSyncResponse response = new OdooSyncResponse();
                // The generic failure text is set first, so any response that matches none of the
                // branches below still ends as a failure message.
                cancel_order_error_message = "Failed to cancel Order, contact support team!";

                response = new OrdersDB(mContext).callMethod("cancel_draft_order", params, response);
                // The outcomes are checked in order: a transport or server error, then result
                // "order_cancelled", then status "error". Only the middle case sets "success".
                if (response.get().error != null) {
                    cancel_order_error_message = response.get().error.getErrorMessage();
                } else if (response.get().result != null && response.get().result.getString("result").equalsIgnoreCase("order_cancelled")) {

                    OEValues cancelOrder = new OEValues();
                    cancelOrder.put("state", "cancel");
                    // The local update runs only for type "M", and writes the row as SYNCED so no
                    // pending change is queued for it.
                    if (orderRow.getString("type").equalsIgnoreCase("M"))
                        new ProductionOrdersDB(mContext).update(cancelOrder, orderRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);

                    cancel_order_error_message = "success";

                }else if(response.get().result != null && response.get().result.getString("status").equalsIgnoreCase("error")){
                    // The "comments" field is itself a JSON string, which is parsed to read
                    // "ErrorDetails". If that parse throws, the exception escapes the callable and
                    // the generic message stays set.
                    cancel_order_error_message = "Failed to cancel order, contact support team. Details : " + (new JSONObject(response.get().result.getString("comments")).getString("ErrorDetails"));
                }

                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {

                // Runs after the background callable and reads the message it left. Anything other
                // than "success" is shown in an error dialog.
                if (!cancel_order_error_message.equalsIgnoreCase("success")) {
                    ShowAlertDialog(mContext, "Oops!", cancel_order_error_message);
                } else {
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Complete")
                            .setContentText("Order has been cancelled")
                            .show();
                    // This runs after the background write. On success the row therefore ends in
                    // state cancel, marked SYNCED.
                    OEValues cancelOrder = new OEValues();
                    cancelOrder.put("state", "cancel");
                    new ProductionOrdersDB(mContext).update(cancelOrder, orderRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);


                }

                // Re-renders in both outcomes, so the cancelled banner and the hidden cancel
                // button appear after a success.
                renderPage();

                return null;
            }
        });

    }


    /**
     * Shows a bottom-style popup listing print and share targets. Each target calls
     * cartobj.PrintOrder with the mode string and the values cached by renderPage, then dismisses
     * the popup.
     */
    private void ShowPrintPopup(final POCartObject cartobj) throws Exception {


        // cleared when a follow-up dialog is shown, so the background stays dimmed
        final boolean[] dismissbackground = {true};

        LayoutInflater inflate = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflate.inflate(R.layout.print_popup, null);
        final android.widget.PopupWindow pw = new PopupWindow(layout,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The foreground alpha is reset to 0 on dismiss only while the flag is true, so a handler
        // that clears it keeps the dimming for the next dialog.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissbackground[0])
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        LinearLayout printAndroid = (LinearLayout) layout.findViewById(R.id.print_android);
        LinearLayout customPrintAndroid = (LinearLayout) layout.findViewById(R.id.custom_print_android);
        LinearLayout shareReceipt = (LinearLayout) layout.findViewById(R.id.share_receipt);
        LinearLayout printThermal = (LinearLayout) layout.findViewById(R.id.print_thermal);
        LinearLayout printEpson = (LinearLayout) layout.findViewById(R.id.print_epson);
        LinearLayout shareText = (LinearLayout) layout.findViewById(R.id.share_text);
        LinearLayout sharePdf = (LinearLayout) layout.findViewById(R.id.share_pdf);
        LinearLayout print_tcp = layout.findViewById(R.id.print_tcp);
        LinearLayout print_usb = layout.findViewById(R.id.print_usb);

        final EditText edittext_tcp_ip = layout.findViewById(R.id.edittext_tcp_ip);
        final EditText edittext_tcp_port = layout.findViewById(R.id.edittext_tcp_port);

        shareText.setVisibility(View.GONE);


        ShareTemplateDB db = new ShareTemplateDB(mContext);
        // Only templates of type 'Secondary POS Print' are counted. More than one, on an "S" cart,
        // keeps the background dimmed after printing.
        final List<OEDataRow> shareTemplatesList = db.selectRaw("type = 'Secondary POS Print'");
        Button cancel = (Button) layout.findViewById(R.id.btn_share_cancel);
        LinearLayout tcpdetailslyt = layout.findViewById(R.id.tcpDetailsLyt);

        // When TCP printing is installed, the IP and port boxes are pre-filled from MainActivity's
        // static fields, which hold the last values entered.
        if (ModulesConfig.IsInstalled("feature_print_tcp", mContext)) {
            tcpdetailslyt.setVisibility(View.GONE);
            print_tcp.setVisibility(View.VISIBLE);

            edittext_tcp_ip.setText(MainActivity.ipAddress);
            edittext_tcp_port.setText(MainActivity.portAddress);
        } else {
            tcpdetailslyt.setVisibility(View.GONE);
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

        // The stored printer preference picks which of the Epson and thermal rows to show. A value
        // other than "epson" or "THERMAL POS" changes neither row here.
        String printerName = new PreferenceManager(mContext).getPrinter();
        if (printerName.equalsIgnoreCase("epson")) {
            printThermal.setVisibility(View.GONE);
            printEpson.setVisibility(View.VISIBLE);
        } else if (printerName.equalsIgnoreCase("THERMAL POS")) {
            printEpson.setVisibility(View.GONE);
            printThermal.setVisibility(View.VISIBLE);
        }
        if (ModulesConfig.IsInstalled("module_printer", mContext)) {
            printThermal.setVisibility(View.VISIBLE);
        }


        // "android" and "custom" both print through cartobj with the cached order details, and
        // then close the popup.
        printAndroid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cartobj.PrintOrder("android", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price,orderdate);
                pw.dismiss();
            }
        });
        customPrintAndroid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cartobj.PrintOrder("custom", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price,orderdate);
                pw.dismiss();
            }
        });

        // Re-reads the order by the stored bundle mid to get its server id. If the row has gone,
        // get(0) throws out of this method.
        int order_id = db(getActivity()).select("mid = ?", new String[]{"" + bundle.getString("order_mid")}).get(0).getInt("id");
        List<OEDataRow> paymentList = new ArrayList<OEDataRow>();
        String[] where_args_payments = {"" + order_id, "Cr"};


        try {
            paymentList = new SaleOrderPaymentDB(mContext).select("order_id = ? and cd = ?", where_args_payments);
        } catch (Exception e) {
            e.printStackTrace();
        }

        shareReceipt.setVisibility(View.GONE);
        printThermal.setVisibility(View.GONE);

        printThermal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cartobj.PrintOrder("thermal", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price,orderdate);
                // The background stays dimmed when a follow-up is likely: an "S" cart with several
                // templates, or no thermal connection, or no selected device, or a selected device
                // that is not connected.
                if ((cartobj.type.equalsIgnoreCase("S") && shareTemplatesList.size() > 1) || !ThermalPrint.isConnect || MainActivity.selectedDevice == null || !MainActivity.selectedDevice.isConnected()) {
                    dismissbackground[0] = false;
                }

                pw.dismiss();



            }
        });

            print_usb.setVisibility(View.GONE);
            print_usb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cartobj.PrintOrder("usb", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price,orderdate);
                    if (cartobj.type.equalsIgnoreCase("S") && ((shareTemplatesList.size() > 1))) {
                        dismissbackground[0] = false;
                    }
                    pw.dismiss();
                }
            });

            print_tcp.setVisibility(View.GONE);
            print_tcp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Both boxes must be non-empty; otherwise a toast is shown and the popup stays
                    // open.
                    if (!edittext_tcp_ip.getText().toString().equalsIgnoreCase("") && !edittext_tcp_port.getText().toString().equalsIgnoreCase("")) {
                        // The entered address is stored in MainActivity's static fields before
                        // printing, so the next popup pre-fills it.
                        MainActivity.ipAddress = edittext_tcp_ip.getText().toString();
                        MainActivity.portAddress = edittext_tcp_port.getText().toString();
                        cartobj.PrintOrder("tcp", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price,orderdate);
                        if (cartobj.type.equalsIgnoreCase("S") && ((shareTemplatesList.size() > 1))) {
                            dismissbackground[0] = false;
                        }
                       pw.dismiss();
                    }else{
                        Toast.makeText(mContext,"IP Address and Port Address Cannot be empty",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            printEpson.setVisibility(View.GONE);
            printEpson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Epson printing always lets the dismiss listener clear the dimming, since it
                    // never clears the flag.
                    cartobj.PrintOrder("epson", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price,orderdate);
                    pw.dismiss();
                }
            });


        shareText.setVisibility(View.GONE);

        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // "share" mode follows the same template rule as USB and TCP for keeping the
                // background dimmed.
                cartobj.PrintOrder("share", invoicenumber, retailergst, distid, orderno, routename, retaileraddress, total_price,orderdate);
                if (cartobj.type.equalsIgnoreCase("S") && ((shareTemplatesList.size() > 1))) {
                    dismissbackground[0] = false;
                }
                pw.dismiss();
            }
        });
        // Cancel just dismisses the popup, so the dismiss listener restores the background.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pw.dismiss();
            }
        });
        // Focusable lets the popup take input (for the IP and port boxes) and be dismissed with
        // Back.
        pw.setFocusable(true);

        // Dimming is applied just before showing; every dismiss path goes through the listener
        // above.
        new AppScope(mContext).main().mainframe.getForeground()
                .setAlpha(220);

        pw.showAtLocation(
                new AppScope(mContext).main().mDrawerLayout,
                Gravity.CENTER, 0, 0);


    }


    /**
     * Inflates one row per order line of the given order id into prodslist. It also accumulates
     * total_delivered_price for delivered lines. The caller clears prodslist first.
     */
    private void showProductsNew(Context ctx, Integer orderId, LinearLayout prodslist, boolean delivered) throws Exception {
        int pos = 1;
        String[] where_args = {"" + orderId};
        List<OEDataRow> orderitems = new ProductionOrderItemsDB(ctx).select("order_id = ?   ", where_args);

        if (orderitems.size() > 0) {

            // Reset here rather than at the top, so an order with no lines keeps the previous sum.
            total_delivered_price = 0;
            for (final OEDataRow order : orderitems) {


                RelativeLayout orderitemView = (RelativeLayout) ((LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.order_details_item_layout_light, null);


                TextView txv_orderitem_code = (TextView) orderitemView
                        .findViewById(R.id.productitem_code);
                TextView txv_orderitem_qty = (TextView) orderitemView
                        .findViewById(R.id.productitem_qty);
                EditText txvreusable_qty = (EditText) orderitemView
                        .findViewById(R.id.reusable_qty);
                TextView txv_orderitem_price = (TextView) orderitemView
                        .findViewById(R.id.productitem_value);
                LinearLayout header = orderitemView.findViewById(R.id.listHeader);


                TextView price_without_tax = (TextView) orderitemView.findViewById(R.id.productitem_value_before_tax);
                TextView reward = (TextView) orderitemView.findViewById(R.id.reward_value);

                LinearLayout tax_lyt = (LinearLayout) orderitemView.findViewById(R.id.taxLayout);

                RelativeLayout parentLayout = (RelativeLayout) orderitemView.findViewById(R.id.parentLayout);

                TextView marginDetails = (TextView) orderitemView.findViewById(R.id.marginDetails);
                TextView commission = (TextView) orderitemView.findViewById(R.id.commission);
                ImageView delete = (ImageView) orderitemView.findViewById(R.id.deleteItem);
                TextView cardRate = (TextView) orderitemView.findViewById(R.id.cardRate);

                delete.setVisibility(View.GONE);
                txvreusable_qty.setVisibility(View.GONE);
                // Only the first row shows the column header.
                if (pos == 1) {
                    header.setVisibility(View.VISIBLE);
                } else {
                    header.setVisibility(View.GONE);
                }

                // pos starts at 1, so odd rows are white and even rows light blue, giving
                // alternating stripes.
                if (pos % 2 == 0) {
                    parentLayout.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_blue));
                } else {
                    parentLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                }
                pos++;

                String prod_code = "";
                // For a free-of-charge line, the order's lines are searched for the one whose
                // product_id value equals this line's foc_product_id value, and its default code
                // is used. A lookup exception records "ERR" instead.
                boolean isfoc = order.getBoolean("foc");
                String foc_code = "";
                if (isfoc) {
                    for (OEDataRow prd : orderitems) {
                        try {
                            if (order.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(prd.getM2ORecord("product_id").getValue())) {
                                foc_code = OEM2ORecord.CheckMany2OneFieldData(prd, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception e) {
                            foc_code = "ERR";
                            break;
                        }
                    }

                } else if (order.hasField("type") && order.getString("type").equalsIgnoreCase("damaged") && order.hasField("foc_product_id") && order.getM2ORecord("foc_product_id").getValue() != null) {
                    // A "damaged" line with a replacement product takes that product's default
                    // code as the bracket code.
                    foc_code = OEM2ORecord.CheckMany2OneFieldData(order, "foc_product_id", "default_code");
                }else{
                    foc_code = "";
                }

                // With a bracket code, the label becomes "CODE (FOCCODE)". Without one, it is just
                // the product's default code.
                if (foc_code.equalsIgnoreCase(""))
                    prod_code = OEM2ORecord.CheckMany2OneFieldData(order, "product_id", "default_code");
                else
                    prod_code = OEM2ORecord.CheckMany2OneFieldData(order, "product_id", "default_code") + " (" + foc_code + ")";


                // The label depends on two flags. Code only gives prod_code, and name only gives
                // the name with any bracket code. Both give prod_code, a space and the name;
                // neither gives prod_code.
                String prod_name = "";
                if (ModulesConfig.IsInstalled("feature_print_product_code", ctx)) {
                    prod_name = prod_code;
                }

                // A "d_com" value in the line's config_json shows as "ORD : x%"; otherwise the
                // commission view is hidden.
                if (order.hasField("config_json")) {
                    JSONObject json = new JSONObject(order.getString("config_json"));
                    if (json.has("d_com")) {
                        commission.setText("ORD : " + json.getDouble("d_com") + "%");
                        commission.setVisibility(View.VISIBLE);
                    } else {
                        commission.setVisibility(View.GONE);
                    }
                } else {
                    commission.setVisibility(View.GONE);
                }



                if (ModulesConfig.IsInstalled("feature_print_product_name", ctx)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", ctx)) {
                        prod_name += " " + OEM2ORecord.CheckMany2OneFieldData(order, "product_id", "name");
                    } else {
                        if (foc_code.equalsIgnoreCase(""))
                            prod_name = OEM2ORecord.CheckMany2OneFieldData(order, "product_id", "name");
                        else
                            prod_name = OEM2ORecord.CheckMany2OneFieldData(order, "product_id", "name") + " (" + foc_code + ")";
                    }
                }

                // The card rate is shown only with the feature installed and a "cardRate" key. If
                // getJSON returns null, the view keeps its layout visibility.
                if (ModulesConfig.IsInstalled("feature_card_rate",mContext) && order.hasField("config_json")) {
                    JSONObject json = order.getJSON("config_json");
                    if ( json != null) {
                        if(json.has("cardRate")){
                            cardRate.setVisibility(View.VISIBLE);
                            cardRate.setText("Card Rate : " + MathHelper.roundConfig(json.getDouble("cardRate")+""));
                        }
                        else
                            cardRate.setVisibility(View.GONE);
                    }
                }else
                    cardRate.setVisibility(View.GONE);


                if (!ModulesConfig.IsInstalled("feature_print_product_name", ctx) &&
                        !ModulesConfig.IsInstalled("feature_print_product_code", ctx))
                    prod_name = prod_code;

                // Reusable quantity appears only when above zero, as a disabled field so it cannot
                // be edited here.
                if (order.hasField("reusable_qty") && order.getDouble("reusable_qty") > 0) {
                    txvreusable_qty.setVisibility(View.VISIBLE);
                    txvreusable_qty.setText("Reusable : " + order.getDouble("reusable_qty"));
                    txvreusable_qty.setEnabled(false);
                }


                // The HTML prefix depends on the line type. "damaged" gives [REPLACE] and "return"
                // gives [RETURN]. "sample" gives [FREE] with a scheme, or [SAMPLE] without one.
                // "promo" with a scheme gives [PROMO], and any other type gets no prefix.
                String itemName = (order.hasField("type") && order.getString("type").equalsIgnoreCase("damaged") ? "<font color=#F6A72C><b>[REPLACE]</b></font>" :
                        (order.hasField("type") && order.getString("type").equalsIgnoreCase("return") ? "<font color=#EF527A><b>[" + order.getString("type").toUpperCase() + "]</b></font>" :
                                (order.hasField("type") && order.getString("type").equalsIgnoreCase("sample") ? (order.hasField("scheme_id") && order.getM2ORecord("scheme_id").getID() > 0 ? "<font color=#00A651><b>[FREE]</b></font>" : "<font color=#00A651><b>[" + order.getString("type").toUpperCase() + "]</b></font>") :
                                        (order.hasField("type") && order.getString("type").equalsIgnoreCase("promo") && order.hasField("scheme_id") && order.getM2ORecord("scheme_id").getID() > 0 ? "<font color=#00A651><b>[PROMO]</b></font>" : ""))))
                                + prod_name;
                // A line with zero ordered quantity is labelled [REMOVED], which replaces any type
                // prefix.
                if (order.hasField("product_uom_qty") && order.getDouble("product_uom_qty") == 0)
                    itemName = "<font color=#EF527A><b>[REMOVED]</b></font>" + prod_name;

                // Html.fromHtml with a mode flag exists from API 24; older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    txv_orderitem_code.setText(Html.fromHtml(itemName, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    txv_orderitem_code.setText(Html.fromHtml(itemName));
                }


                // The unit name is read from the linked unit record; on failure it stays empty and
                // the quantity text omits it.
                String product_uom_name = "";
                try {
                    product_uom_name = order
                            .getM2ORecord("product_uom")
                            .browse()
                            .getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }


                txv_orderitem_price.setText("" + MathHelper.round(order.getDouble("price_total"), 2));


                // Rewards appear only for "normal" lines with the feature installed, and show 0
                // when the field is missing.
                if(ModulesConfig.IsInstalled("feature_retailer_rewards",mContext) && order.getString("type").equalsIgnoreCase("normal")){
                    reward.setVisibility(View.VISIBLE);
                    if(order.hasField("rewards"))
                        reward.setText("Rewards : " + order.getString("rewards"));
                    else
                        reward.setText("Rewards : 0");
                }else
                    reward.setVisibility(View.GONE);


                // Per-line tax rows appear for "normal" and "promo" lines that have a tax master,
                // when secondary tax is installed.
                if (ModulesConfig.IsInstalled("feature_secondary_tax", ctx) && order.hasField("taxmaster_id") &&
                        (order.getString("type").equalsIgnoreCase("normal") || order.getString("type").equalsIgnoreCase("promo"))) {
                    tax_lyt.setVisibility(View.VISIBLE);
                    if (order.hasField("tax_details")) {
                        tax_lyt.removeAllViews();
                        // tax_details is split on "|", and the last piece is never rendered. Each
                        // other piece is split on ":" into name and value. For example,
                        // "A:1|B:2|C" gives rows A 1 and B 2.
                        String[] details = order.getString("tax_details").split("\\|");
                        for (int k = 0; k < details.length - 1; k++) {
                            String[] indexdata = details[k].split(":");

                            View tax_item_view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cart_product_tax_listitem, null);

                            TextView taxName = (TextView) tax_item_view.findViewById(R.id.taxItemName);
                            TextView taxValue = (TextView) tax_item_view.findViewById(R.id.taxItemValue);

                            taxName.setText(indexdata[0]);
                            taxValue.setText(indexdata[1]);

                            tax_lyt.addView(tax_item_view);

                        }
                    }
                } else
                    tax_lyt.setVisibility(View.GONE);


                // When price_total differs from price_subtotal, the pre-tax amount is added on a
                // second line. This replaces the text set a few lines above.
                if (order.hasField("price_total")) {
                    if (order.getDouble("price_total").equals(order.getDouble("price_subtotal")))
                        txv_orderitem_price.setText("" + MathHelper.round(order.getDouble("price_total"), 2));
                    else
                        txv_orderitem_price.setText(MathHelper.round(order.getDouble("price_total"), 2) + "\n Pre Tax : " + MathHelper.round(order.getDouble("price_subtotal"), 2));
                }

                // For delivered orders the quantity shows as delivered/ordered, such as "6/10".
                // Lines with no delivered quantity show "0/10".
                String order_qty = "" + order.getInt("product_uom_qty");
                if (delivered) {
                    if (order.hasField("qty_delivered") && order.getDouble("qty_delivered") != 0 && order.getDouble("product_uom_qty") != 0) {
                        order_qty = order.getInt("qty_delivered") + "/" + order_qty;
                         if ( order.getDouble("price_total").equals(order.getDouble("price_subtotal"))) {
                            // The unit price is price_total divided by the ordered quantity. For
                            // example, 500 over 10 units gives 50, and 6 delivered adds 300 to
                            // total_delivered_price and shows 300.
                            float price_per_item = order.getFloat("price_total") / order.getInt("product_uom_qty");
                            total_delivered_price += order.getInt("qty_delivered") * price_per_item;
                            txv_orderitem_price.setText("" + MathHelper.round(order.getInt("qty_delivered") * price_per_item, 2));

                        } else {
                            float price_per_item = order.getFloat("price_total") / order.getInt("product_uom_qty");
                            total_delivered_price += order.getInt("qty_delivered") * price_per_item;
                            float price_per_item_beforetax = order.getFloat("price_subtotal") / order.getInt("product_uom_qty");
                            // The pre-tax line is added only for "normal" lines whose totals
                            // differ; other types show just the delivered gross.
                            if (order.getDouble("price_total").equals(order.getDouble("price_subtotal")) || !order.getString("type").equalsIgnoreCase("normal"))
                                txv_orderitem_price.setText("" + MathHelper.round(order.getInt("qty_delivered") * price_per_item, 2));
                            else
                                txv_orderitem_price.setText(MathHelper.round(order.getInt("qty_delivered") * price_per_item, 2) + "\n Pre Tax : " + MathHelper.round(order.getInt("qty_delivered") * price_per_item_beforetax, 2));
                        }
                    } else {
                        order_qty = 0 + "/" + order_qty;
                    }
                }


                double fixed_cost = 0.0;
                if (order.hasField("fixed_cost"))
                    fixed_cost = order.getDouble("fixed_cost");

                // The unit price shown is price_unit less its discount percentage plus fixed_cost.
                // For example, 200 with a 10% discount and a fixed cost of 5 gives 185.
                txv_orderitem_qty.setText(order_qty + " " + product_uom_name + " @ " + MathHelper.round(order.getDouble("price_unit") - ((order.getDouble("price_unit") * order.getDouble("discount")) / 100) + fixed_cost, 2));

                // The discount percentage is shown only for non-sample lines with a positive
                // discount.
                if (order.hasField("discount") && order.getDouble("discount") > 0 && !order.getString("type").equalsIgnoreCase("sample")){
                    marginDetails.setText(" Discount : " + MathHelper.round(order.getDouble("discount"), 2) + "%");
            }else {
                    marginDetails.setVisibility(View.GONE);
                }

            // A positive scheme_discount uses the pre-tax view to show "Scheme Dis".
            if(order.hasField("scheme_discount") && order.getDouble("scheme_discount")>0) {
                price_without_tax.setVisibility(View.VISIBLE);
                price_without_tax.setText("Scheme Dis : " + MathHelper.roundConfig(order.getString("scheme_discount")));
            }else
                price_without_tax.setVisibility(View.GONE);

                // Each finished row is appended in query order, so the first line added carries
                // the header.
                prodslist.addView(orderitemView);

            }
        }

    }


    /**
     * Lists only the credit ("Cr") payments of the order, one inflated row each, and hides the
     * payment card when there are none. The rows are coloured by sync state, using the same rules
     * as the order's status dot.
     */
    public void ShowPayments(Context ctx, Integer orderId, LinearLayout paymentList) {

        try {

            OEUser user = OEUser.current(ctx);

            String[] where_args = {"" + orderId};
            // Only cd 'Cr' rows are listed here, while renderPage subtracts every payment row when
            // it computes the pending amount.
            List<OEDataRow> orderitems = new SaleOrderPaymentDB(ctx).select("order_id = ? and cd = 'Cr' ", where_args);

            if (orderitems.size() > 0) {

                paymentLyt.setVisibility(View.VISIBLE);

                int pos = 1;
                for (final OEDataRow payment : orderitems) {

                    // The shared inflater is created on first use and kept for later rows and
                    // later renders.
                    if (inflater == null)
                        inflater = (LayoutInflater) ctx
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    LinearLayout productitemView = (LinearLayout) inflater.inflate(
                            R.layout.product_list_item, null);

                    LinearLayout headinglayout = (LinearLayout) productitemView
                            .findViewById(R.id.heading_layout);
                    RelativeLayout detailHeading = (RelativeLayout) productitemView
                            .findViewById(R.id.details_heading);

                    TextView txv_producitem_title = (TextView) productitemView
                            .findViewById(R.id.item_heading);
                    TextView txv_product_code = (TextView) productitemView
                            .findViewById(R.id.heading_prod);
                    TextView txv_product_qty = (TextView) productitemView
                            .findViewById(R.id.heading_qty);
                    TextView txv_producitem_price = (TextView) productitemView
                            .findViewById(R.id.heading_price);
                    TextView txv_producitem_cost = (TextView) productitemView
                            .findViewById(R.id.heading_cost);

                    txv_producitem_title.setText("Payment");
                    txv_product_code.setText("User");
                    txv_product_qty.setText("Type");
                    txv_producitem_price.setText("Amount");
                    txv_producitem_cost.setVisibility(View.GONE);

                    txv_producitem_title.setTypeface(openSanBold);
                    txv_product_code.setTypeface(openSanBold);
                    txv_product_qty.setTypeface(openSanBold);
                    txv_producitem_price.setTypeface(openSanBold);
                    txv_producitem_cost.setTypeface(openSanBold);

                    // The heading rows are shown only on the first payment row.
                    if (pos == 1) {
                        detailHeading.setVisibility(View.VISIBLE);
                        headinglayout.setVisibility(View.VISIBLE);
                    } else {
                        detailHeading.setVisibility(View.GONE);
                        headinglayout.setVisibility(View.GONE);
                    }


                    // Orange means an error and green means unsynced with a negative id. Yellow
                    // means unsynced with a positive id, and white means synced.
                    if (payment.getString("error_status").contains("error")) {
                        productitemView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.android_orange_dark));
                    } else if (payment.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (payment.getInt("id") < 0) {
                            productitemView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.android_green));
                        } else {
                            productitemView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.android_yellow));
                        }
                    } else {
                        productitemView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                    }


                    TextView txv_orderitem_code = (TextView) productitemView
                            .findViewById(R.id.productitem_code);

                    try {
                        // The payer shows as "SELF" for the current user, otherwise the user_name
                        // from the users table, or "OTHER" when not found. Any exception shows
                        // "U/A".
                        int user_id = payment.getM2ORecord("user_id").getID();
                        String userName = "";
                        if (user_id == user.getUserId())
                            userName = "SELF";
                        else {
                            final OEDataRow dRetailer = new ResUsersDB(ctx).select(user_id);
                            if (dRetailer != null)
                                userName = dRetailer.getString("user_name");
                            else
                                userName = "OTHER";
                        }

                        txv_orderitem_code.setText(userName);
                    } catch (Exception e) {
                        txv_orderitem_code.setText("U/A");
                    }

                    TextView txv_orderitem_qty = (TextView) productitemView
                            .findViewById(R.id.productitem_qty);
                    txv_orderitem_qty.setText(payment.getString("payment_type"));

                    TextView txv_orderitem_price = (TextView) productitemView
                            .findViewById(R.id.productitem_value);
                    // The amount is rounded with roundFloat before display, as the pending and
                    // total values are in renderPage.
                    txv_orderitem_price.setText("" + MathHelper.roundFloat(payment.getFloat("amount")));

                    paymentList.addView(productitemView);

                    TextView txv_cost = (TextView) productitemView
                            .findViewById(R.id.productitem_up);
                    txv_cost.setVisibility(View.GONE);


                    txv_orderitem_code.setTypeface(openSanSemiBold);
                    txv_orderitem_qty.setTypeface(openSanSemiBold);
                    txv_cost.setTypeface(openSanSemiBold);
                    txv_orderitem_price.setTypeface(openSanSemiBold);


                    pos++;
                }
            } else {
                paymentLyt.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure is logged and the list is left with whatever rows were already added.
            aLog.error(e);
        }
    }

    @Override
    protected String setFragmentTitle() {
        // The title uses the configured order label in upper case.
        return "Purchase " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " Details";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Returns a new ProductionOrdersDB on each call.
        return new ProductionOrdersDB(getActivity());
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // No drawer entries are provided for this screen.
        return null;
    }


    /**
     * Lists orders whose parent_id is this order's id, newest first, under the invoice heading.
     * The heading is hidden when there are none.
     */
    private void getChildOrders(int order_id) {
        try {
            // order_id is concatenated into the raw where clause; it is an int, so only a number
            // is inserted.
            final List<OEDataRow> childOrders = new OrdersDB(mContext).selectRaw("parent_id = " + order_id, "ORDER BY id desc");
            if (childOrders.size() > 0) {
                // The adapter receives the current bundle together with the child rows.
                ProductionChildOrderAdapter adapter = new ProductionChildOrderAdapter(mContext, childOrders, bundle);
                childOrdersRV.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                childOrdersRV.setLayoutManager(layoutManager);
                invoiceHeading.setVisibility(View.VISIBLE);
            } else {
                invoiceHeading.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
