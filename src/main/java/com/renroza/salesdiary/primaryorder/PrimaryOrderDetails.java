/*
 * Shows one primary order, found by the "order_mid" argument, and offers the actions its state
 * allows. renderPage does most of the work. It reads the order row and fills the partner,
 * supplier, status and date views. It rebuilds the line list through showProductsNew, which runs
 * CalculateAllTaxes on each line and adds up total_delivered_price, and lists payments through
 * ShowPayments. From the state, the delivery status and ModulesConfig features it then works out
 * the totals, the pending amount and which buttons to show. Confirm, not-delivered and sync
 * actions write through a database class or service in PerformAsyncTask, then call renderPage
 * again directly or through raiseSyncFinish. Fields filled by renderPage (invoicenumber,
 * retailergst, orderno, total_price, orderdate, productslist) are read later by the print and
 * stock dispute popups, so those popups rely on a completed render.
 */
package com.renroza.salesdiary.primaryorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.CollectPayment;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.stocks.StockChangeRequestDB;
import com.renroza.salesdiary.tax.AccountTaxDB;
import com.renroza.salesdiary.tax.AccountTaxMappingDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;
import com.renroza.salesdiary.util.PreferenceManager;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Uses BaseFragment's scope, mContext, db(), PerformAsyncTask and dialog helpers. Results of each
 * render are kept in fields, so click listeners created during one render read whatever values the
 * fields hold when they are clicked.
 */
public class PrimaryOrderDetails extends BaseFragment {
    private TextView retailerName;
    private TextView totalPaid;
    private TextView delivery_date,order_date;
    /**
     * Sum, over delivered lines, of qty_delivered times the per-unit price_total. showProductsNew
     * builds it only when the order is delivered or dispatched. renderPage uses it for the
     * delivered total, the paid figure and the pending figure. It is zeroed only when the order
     * has at least one line.
     */
    private double total_delivered_price;
    private ImageView syncStatus;
    private LinearLayout distLyt,grn_lyt;
    private TextView retailerGst;
    private LinearLayout retailerGstLyt;
    private LinearLayout routeLyt;
    private TextView routeName;
    private LinearLayout retailerLyt;
    private LinearLayout deliveredLyt,distGstLyt,invoiceLyt,fssaiLyt,ponumber_layout,stock_dispute;
    private ImageView delivery_img,confirm_img;
    private TextView delivery_txt,confirm_txt;
    private LinearLayout attachment_lyt;
    private LinearLayout prodslist,delivery_date_lyt,order_date_lyt;
    private LinearLayout paymentList,confirm_lyt;
    private TextView orderNo;
    private TextView invoiceNo;
    private TextView fssaiNo;
    private TextView distGstn;
    private TextView pendingPrice,note,discountTxv,distributorName;
    private LinearLayout pendingLyt,deliver,notDelivered;
    private LinearLayout print;
    private LinearLayout discountLyt;
    private LinearLayout orderLyt,paymentTxv;
    private LinearLayout paymentLyt,paidLyt;
    private Button confirmOrder,order_tracking;
    View mView;
    Bundle bundle;
    private LinearLayout edit;
    private LayoutInflater inflater;
    private LinearLayout noteLyt;
    private Typeface openSanSemiBold,openSanReg,openSanBold;
    private TextView deliver_txv;
    /**
     * The order being shown, replaced on every renderPage. Listeners created during rendering read
     * this field when clicked, so they see in-memory changes such as the bill_local_path copied in
     * after a download.
     */
    OEDataRow orderRow = new OEDataRow();
    /**
     * selectedProductID and fac_inv describe the line chosen in the stock dispute popup. fac_inv
     * is that line's unit factor_inv, used to turn qty_delivered into the quantity shown in the
     * popup and saved as val1.
     */
    int selectedProductID = 0,fac_inv = 1;
    /**
     * Reason chosen in the stock dispute popup. It stays 0 until the reason spinner reports a
     * selection.
     */
    int selectedReasonID = 0;
    String selectedProductName = "",selectedReasonName = "";
    /**
     * Whole order line picked for a dispute. It supplies order_id, id and qty_delivered to the
     * stock change request.
     */
    OEDataRow selectedProductRowDispute  = new OEDataRow();
    /**
     * Parsed from date_order on each render and passed to PrintOrder.
     */
    Date orderdate;
    /**
     * Lines of the order as loaded by the last showProductsNew call. The stock dispute popup reads
     * them by spinner position.
     */
    List<OEDataRow> productslist;
    /**
     * Both maps are recreated at the start of every CalculateAllTaxes call, so after a render they
     * only describe the last line processed. taxes sums amounts per account tax description.
     * qps_discounts sums scheme discounts per scheme label.
     */
    TreeMap<String,Double> taxes = new TreeMap<>(),qps_discounts = new TreeMap<>();
    /**
     * amount_total rounded by MathHelper.roundFloat, as text. It is compared with the delivered
     * total for the total label and passed to PrintOrder.
     */
    String total_price = "";
    /**
     * Stock deviation reasons loaded by the dispute popup. The reason spinner's position is used
     * as an index into this list.
     */
    List<OEDataRow> beatActivityType = new ArrayList<>();

    /**
     * Values gathered during renderPage for PrintOrder. Each starts empty and is overwritten only
     * when the order has the data. invoicenumber, retailergst and retaileraddress are therefore
     * not cleared by a later render whose order lacks them.
     */
    String invoicenumber = "",retailergst = "",retailerfssai = "",orderno = "",routename = "",retaileraddress = "";
    /**
     * The order's distributor_id, used for the supplier lookup and as PrintOrder's distributor
     * argument.
     */
    int distid = 0;
    /**
     * Van sale linked through vansale_id. It stays an empty row when the order has none, so the
     * "state" checks on it find no field and do nothing.
     */
    OEDataRow vansale_row = new OEDataRow();

    /**
     * Inflates order_details, binds the views, loads fonts and installs a back handler. It then
     * renders either at once or after a sync, and finally adds the Sync menu button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.order_details, container, false);
        retailerName = (TextView)mView. findViewById(R.id.retailer_name);
        distributorName = (TextView) mView.findViewById(R.id.distributor_name);
        prodslist = (LinearLayout) mView.findViewById(R.id.orderitems_productslist);

        orderNo= (TextView) mView.findViewById(R.id.order_no);
        invoiceNo = (TextView) mView.findViewById(R.id.invoice_no);
        invoiceLyt = (LinearLayout) mView.findViewById(R.id.invoice_lyt);

        fssaiNo = (TextView) mView.findViewById(R.id.fssai_no);
        fssaiLyt = (LinearLayout) mView.findViewById(R.id.fssai_lyt);

        distGstn = (TextView) mView.findViewById(R.id.dist_gst);
        distGstLyt = (LinearLayout) mView.findViewById(R.id.dist_gst_lyt);

        orderLyt = (LinearLayout) mView.findViewById(R.id.order_lyt);

        attachment_lyt = (LinearLayout) mView.findViewById(R.id.attachment_lyt);
        grn_lyt = (LinearLayout) mView.findViewById(R.id.grn_lyt);
        // The GRN and PO number sections are always hidden on this screen.
        grn_lyt.setVisibility(View.GONE);

        ponumber_layout = (LinearLayout)mView.findViewById(R.id.ponumber_layout);
        stock_dispute = (LinearLayout)mView.findViewById(R.id.stock_dispute);
        ponumber_layout.setVisibility(View.GONE);
        delivery_date_lyt = (LinearLayout) mView.findViewById(R.id.delivery_date_lyt);
        order_date_lyt = (LinearLayout) mView.findViewById(R.id.order_date_lyt);
        order_date = (TextView)mView.findViewById(R.id.order_date);
        delivery_date = (TextView)mView.findViewById(R.id.delivery_date);
        confirmOrder = (Button) mView.findViewById(R.id.confirm_order);
        paymentTxv =(LinearLayout)mView.findViewById(R.id.payment_txv);
        paymentList = (LinearLayout) mView.findViewById(R.id.paymentlist);
        print =(LinearLayout)mView.findViewById(R.id.share);
        deliver =(LinearLayout)mView.findViewById(R.id.deliver);
        edit =(LinearLayout)mView.findViewById(R.id.edit);
        notDelivered =(LinearLayout)mView.findViewById(R.id.not_deliver);
        discountLyt= (LinearLayout) mView.findViewById(R.id.discount_lyt);
        discountTxv = (TextView) mView.findViewById(R.id.discount_price);
        retailerGstLyt = (LinearLayout) mView.findViewById(R.id.retailer_gst_lyt);
        retailerGst = (TextView)mView.findViewById(R.id.retailer_gst);
        routeLyt = (LinearLayout) mView.findViewById(R.id.route_lyt);
        routeName = (TextView) mView.findViewById(R.id.route_name);
        paymentLyt = (LinearLayout) mView.findViewById(R.id.paycontentholder_card);
        pendingPrice = (TextView) mView.findViewById(R.id.pending_price);
        totalPaid = (TextView) mView.findViewById(R.id.total_paid);
        deliveredLyt = (LinearLayout) mView.findViewById(R.id.delivered_lyt);
        delivery_img = (ImageView) mView.findViewById(R.id.order_details_d_status_img);
        delivery_txt = (TextView) mView.findViewById(R.id.order_details_d_status_txt);
        confirm_img = (ImageView) mView.findViewById(R.id.order_details_status_img);
        confirm_txt = (TextView) mView.findViewById(R.id.order_details_status_txt);

        paidLyt = (LinearLayout) mView.findViewById(R.id.paid_lyt);

        order_tracking = (Button)mView.findViewById(R.id.order_details_tracking);
        pendingLyt = (LinearLayout) mView.findViewById(R.id.pending_lyt);
        TextView retailergsttxv = (TextView) mView.findViewById(R.id.retailer_gst_txv);
        TextView distributorgsttxv = (TextView) mView.findViewById(R.id.distributor_gst_txv);
        TextView routetxv = (TextView) mView.findViewById(R.id.route_txv);
        TextView orderNoTxv = (TextView) mView.findViewById(R.id.order_no_txv);
        TextView invoiceNotxv = (TextView) mView.findViewById(R.id.invoice_no_txv);
        TextView fssaiNotxv = (TextView) mView.findViewById(R.id.fssai_no_txv);
        TextView totaltxv = (TextView) mView.findViewById(R.id.total_txv);
        TextView paidtxv = (TextView) mView.findViewById(R.id.paid_txv);
        TextView pendingtxv = (TextView) mView.findViewById(R.id.pending_txv);
        TextView sharetxv = (TextView) mView.findViewById(R.id.share_txv);
        TextView paymtxv = (TextView) mView.findViewById(R.id.paym_txv);
        deliver_txv = (TextView) mView.findViewById(R.id.deliver_txv);
        TextView notdeliverv = (TextView) mView.findViewById(R.id.not_deliver_txv);
        TextView edittxv = (TextView) mView.findViewById(R.id.edit_txv);
        confirm_lyt = (LinearLayout) mView.findViewById(R.id.confirm_lyt);
        distLyt = (LinearLayout) mView.findViewById(R.id.distributor_lyt);
        retailerLyt = (LinearLayout) mView.findViewById(R.id.retailer_lyt);

        syncStatus = (ImageView)mView.findViewById(R.id.sync_status);
        noteLyt = (LinearLayout) mView.findViewById(R.id.note_lyt);

        TextView notetxv = (TextView) mView.findViewById(R.id.note_txv);
        note = (TextView) mView.findViewById(R.id.note);
        // renderPage sets openSanBold on the cart total label, so the fonts must be loaded before
        // the first renderPage call below.
        openSanSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        openSanReg = Typeface.createFromAsset(mContext.getAssets(),  "fonts/OpenSans-Regular.ttf");
        openSanBold = Typeface.createFromAsset(mContext.getAssets(),  "fonts/OpenSans-Bold.ttf");
        // Labels come from LabelConfigModel, so the configured name for the order type appears in
        // the captions.
        orderNoTxv.setText(LabelConfigModel.SecondaryNewOrder + " No : ");
        ((TextView) mView.findViewById(R.id.order_date_txv)).setTypeface(openSanSemiBold);
        ((TextView) mView.findViewById(R.id.order_date_txv)).setText(LabelConfigModel.SecondaryOrderDate + ":");
        order_date.setTypeface(openSanSemiBold);
        ((TextView) mView.findViewById(R.id.delivery_date_txv)).setTypeface(openSanSemiBold);
        delivery_date.setTypeface(openSanSemiBold);
        // Kept in the field for the back handler and the notification check. renderPage reads the
        // arguments again for itself.
        bundle = getArguments();
        // The handler removes itself before navigating, so the next back press takes the normal
        // path again. When opened from a notification it goes to the home fragment instead of
        // popping back. It returns false after handling.
        scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
            @Override
            public boolean onBackPressed() {
                if(bundle != null && bundle.containsKey("called_from_notification") && bundle.getBoolean("called_from_notification")){
                    scope.main().setOnBackPressed(null);
                    scope.main().startHomeFragment();
                }else{
                    scope.main().setOnBackPressed(null);
                    scope.main().onBackPressed();
                }
                return false;
            }
        });
        // When opened from a notification, beat orders and then primary orders are synced in the
        // background task. The page renders only in the second callable, so the lookup by
        // order_mid runs against the synced rows.
        if(bundle != null && bundle.containsKey("called_from_notification") && bundle.getBoolean("called_from_notification")){
            BaseFragment.PerformAsyncTask(getActivity(), "Syncing Order", new Callable<String>() {
                @Override
                public String call() {
                    BeatOrdersService.performSyncData(getActivity());
                    PrimaryOrdersService.performSyncData(getActivity());
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() {
                    renderPage();
                    return null;
                }
            });
        }else{
            renderPage();
        }

        // These typefaces do not depend on order data, so they can be applied after renderPage has
        // been called or queued.
        retailerName.setTypeface(openSanSemiBold);
        retailergsttxv.setTypeface(openSanReg);
        retailerGst.setTypeface(openSanBold);
        distributorName.setTypeface(openSanSemiBold);
        distributorgsttxv.setTypeface(openSanReg);
        distGstn.setTypeface(openSanBold);
        routetxv.setTypeface(openSanBold);
        routeName.setTypeface(openSanBold);
        orderNoTxv.setTypeface(openSanSemiBold);
        orderNo.setTypeface(openSanSemiBold);
        invoiceNotxv.setTypeface(openSanSemiBold);
        invoiceNo.setTypeface(openSanSemiBold);
        fssaiNotxv.setTypeface(openSanSemiBold);
        fssaiNo.setTypeface(openSanSemiBold);
        totaltxv.setTypeface(openSanBold);
        paidtxv.setTypeface(openSanBold);
        totalPaid.setTypeface(openSanBold);
        pendingtxv.setTypeface(openSanBold);
        pendingPrice.setTypeface(openSanBold);
        sharetxv.setTypeface(openSanSemiBold);
        paymtxv.setTypeface(openSanSemiBold);
        deliver_txv.setTypeface(openSanSemiBold);
        notdeliverv.setTypeface(openSanSemiBold);

        edittxv.setTypeface(openSanSemiBold);
        // Enables the options menu and adds the Sync button that re-syncs this one order.
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return mView;
    }

    /**
     * Runs the base handling and then rebuilds the page. The confirm and not-delivered actions
     * call this directly with a made-up SYNC_FINISH intent to refresh the screen after their
     * writes.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        renderPage();
    }

    /**
     * Rebuilds the whole screen from the local database. The body is inside one try, so an
     * exception partway through leaves views already filled as they are and skips the rest; it is
     * only printed. Calling it again is expected: the list containers are cleared first and every
     * toggled section is set to visible or gone on each pass.
     */
    private void renderPage() {

        try{
            bundle = getArguments();
            // A missing order_mid shows the error dialog. If select returns null for a present
            // mid, nothing is filled and no dialog appears.
            if(bundle != null && bundle.containsKey("order_mid")){
                orderRow = db(getActivity()).select(bundle.getString("order_mid"));
                if(orderRow != null){
                    // The invoice row needs the feature, a positive id and a non-empty invoice_no.
                    // Only in that case is invoicenumber updated for printing.
                    if(ModulesConfig.IsInstalled("feature_display_invoice",  getActivity())) {
                        if ((Boolean) (orderRow.getInt("id") > 0 && orderRow.hasField("invoice_no") && !orderRow.getString("invoice_no").equalsIgnoreCase(""))) {
                            invoiceLyt.setVisibility(View.VISIBLE);
                            invoiceNo.setText(orderRow.getString("invoice_no"));
                            invoicenumber = orderRow.getString("invoice_no");
                        } else
                            invoiceLyt.setVisibility(View.GONE);
                    }else
                        invoiceLyt.setVisibility(View.GONE);

                    if (orderRow.hasField( "note")) {
                        noteLyt.setVisibility(View.VISIBLE);
                        note.setText(" "+orderRow.getString( "note"));
                    }
                    else
                        noteLyt.setVisibility(View.GONE);

                    // Sync icon rule: an error_status containing "error" shows red. Otherwise an
                    // unsynced row shows green for a negative id and yellow for a positive id. A
                    // synced row, or one with no status, hides the icon. ShowPayments uses the
                    // same rule for its row colours.
                    syncStatus.setVisibility(View.VISIBLE);
                    if (orderRow.hasField("error_status") && orderRow.getString("error_status").contains("error"))
                        syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_red));
                    else if (orderRow.hasField("sync_status") && orderRow.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal())
                        if (orderRow.getInt("id") < 0)
                            syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_green));
                        else
                            syncStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_yellow));
                    else
                        syncStatus.setVisibility(View.GONE);

                    if (orderRow.hasField( "name")) {
                        orderLyt.setVisibility(View.VISIBLE);
                        orderNo.setText(orderRow.getString( "name"));
                    } else {
                        orderLyt.setVisibility(View.GONE);
                    }

                    // The route section is always hidden here.
                    routeLyt.setVisibility(View.GONE);

                    // The partner_id record is browsed into distributorRow but shown in the
                    // retailer section. It is also passed to ComboCartObject and used for payment
                    // collection, so later code assumes it is not null there.
                    final OEDataRow distributorRow = orderRow.getM2ORecord( "partner_id").browse();
                    if (distributorRow != null) {
                        retailerLyt.setVisibility(View.VISIBLE);
                        retailerLyt.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                // Tapping the partner opens ConfigurableDistributorActionDialog
                                // for the partner's id.
                                new AppScope(getActivity()).main().startChildListFragment(new ConfigurableDistributorActionDialog(),distributorRow.getInt("id"),true);
                            }
                        });
                        // GST is shown unless feature_hide_tax is installed or the value is empty.
                        // When shown it is also kept in retailergst for printing.
                        if (!ModulesConfig.IsInstalled("feature_hide_tax",  getActivity()) && distributorRow.hasField("gst_id") && !distributorRow.getString("gst_id").equalsIgnoreCase("")) {
                            retailerGstLyt.setVisibility(View.VISIBLE);
                            retailerGst.setText(distributorRow.getString("gst_id"));
                            retailergst = distributorRow.getString("gst_id");
                        } else
                            retailerGstLyt.setVisibility(View.GONE);

                        // The street is kept only as the address passed to printing. It is not
                        // displayed.
                        if (distributorRow.hasField("street") && !distributorRow.getString("street").equalsIgnoreCase(""))
                            retaileraddress = distributorRow.getString("street");

                        retailerName.setText(distributorRow.getString("name"));
                    } else
                        retailerLyt.setVisibility(View.GONE);

                    // The bill attachment appears only with one of the two upload-bill features.
                    // If a local copy is known it is shown directly; otherwise the tap downloads
                    // it first.
                    if (ModulesConfig.IsInstalled("feature_primary_upload_bill",  getActivity()) || ModulesConfig.IsInstalled("feature_primary_strict_upload_bill",  getActivity())) {
                        if (orderRow.hasField("bill_local_path")) {
                            attachment_lyt.setVisibility(View.VISIBLE);
                            attachment_lyt.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {
                                    // The check is repeated at click time because orderRow may
                                    // have been replaced by a later render.
                                    if (orderRow.hasField("bill_local_path"))
                                        ComboCartOrderDetails.showFullImagePopup(mContext, orderRow.getString("bill_local_path"));
                                    else
                                        Toast.makeText(mContext, "No Image to display", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            attachment_lyt.setVisibility(View.VISIBLE);
                            attachment_lyt.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {
                                    // Download path: the file named by bill_store_fname is fetched
                                    // as png. Its local path is written to the row with the SYNCED
                                    // status passed to update, and the UI callable then shows it.
                                    final PrimaryOrdersDB ordersDB = new PrimaryOrdersDB(mContext);
                                    PerformBackGroundTask(mContext, "Fetching Template Image", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            String file_path = FileHelper.downloadFile(mContext, ordersDB, orderRow.getString("bill_store_fname"), "png");
                                            OEValues values = new OEValues();
                                            values.put("bill_local_path", file_path);
                                            ordersDB.update(values, orderRow.getInt("id"), OEDatabase.SYNC_STATUS.SYNCED);
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            // Reloads the row to read the path the background step
                                            // stored and copies it into the in-memory orderRow
                                            // before deciding what to show. A failed download that
                                            // stored no path ends in the "No Image" toast.
                                            OEDataRow data = ordersDB.select(orderRow.getInt("id"));
                                            orderRow.put("bill_local_path", data.getString("bill_local_path"));

                                            if (data.hasField("bill_local_path")) {
                                                if (orderRow.hasField("bill_local_path"))
                                                    ComboCartOrderDetails.showFullImagePopup(mContext, orderRow.getString("bill_local_path"));
                                                else
                                                    Toast.makeText(mContext, "No Image to display", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(mContext, "No Image to display", Toast.LENGTH_SHORT).show();
                                            }
                                            return null;
                                        }
                                    });
                                }
                            });
                        }
                    }

                    // The supplier comes from SupplierDB by the order's distributor_id. The same
                    // id goes into distid for printing.
                    distid = orderRow.getM2ORecord("distributor_id").getID();
                    OEDataRow distRow = new SupplierDB(getActivity()).select(distid);
                    if (distRow != null) {
                        distLyt.setVisibility(View.VISIBLE);
                        distributorName.setText(distRow.getString("display_name"));
                        // An empty or missing FSSAI hides its row. This code never sets the row
                        // visible, so otherwise it keeps the layout's own visibility.
                        if (distRow.hasField("fssai") && !distRow.getString( "fssai").equalsIgnoreCase(""))
                            fssaiNo.setText(distRow.getString("fssai"));
                        else
                            fssaiLyt.setVisibility(View.GONE);
                        // Supplier GST follows the same feature_hide_tax and non-empty rule as the
                        // partner GST.
                        if (!ModulesConfig.IsInstalled("feature_hide_tax",  getActivity()) && (distRow.hasField("gst_id") && !distRow.getString( "gst_id").equalsIgnoreCase(""))) {
                            distGstLyt.setVisibility(View.VISIBLE);
                            distGstn.setText(distRow.getString("gst_id"));
                        } else
                            distGstLyt.setVisibility(View.GONE);
                    } else
                        distLyt.setVisibility(View.GONE);

                    // Hidden by default; the button appears only for draft orders when
                    // feature_primary_confirm_order is installed.
                    confirmOrder.setVisibility(View.GONE);
                    // State badge: draft shows no badge (and may show the confirm button), sale
                    // shows CONFIRMED, cancel shows CANCELLED, and any other state hides the
                    // badge.
                    if (orderRow.getString("state").equalsIgnoreCase("draft")) {
                        confirm_lyt.setVisibility(View.GONE);
                        if (ModulesConfig.IsInstalled("feature_primary_confirm_order",  getActivity())) {
                            confirmOrder.setVisibility(View.VISIBLE);
                            confirmOrder.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) {
                                    try {
                                        BaseFragment.PerformAsyncTask(getActivity(), "Confirming Order", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                // Confirming writes state "sale" through
                                                // PrimaryOrdersDB.update and then runs
                                                // SalesOfficerTrackService.performSync, both in the
                                                // background callable.
                                                OEValues values = new OEValues();
                                                values.put("state", "sale");
                                                PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(getActivity());
                                                primaryOrdersDB.update(values, orderRow.getInt("id"));
                                                SalesOfficerTrackService.performSync(getActivity());
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() {
                                                // After the background work, the UI callable fakes a
                                                // finished main sync so raiseSyncFinish re-renders
                                                // the page with the new state.
                                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                intent.putExtra("completed", "main_sync");
                                                raiseSyncFinish(getActivity(), intent);
                                                return null;
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                            });
                        }
                    } else  if (orderRow.getString("state").equalsIgnoreCase("sale")) {
                        confirm_img.setImageResource(R.drawable.ic_approve);
                        confirm_txt.setText("CONFIRMED");
                        confirm_lyt.setVisibility(View.VISIBLE);
                    }else  if (orderRow.getString("state").equalsIgnoreCase("cancel")) {
                        confirm_lyt.setVisibility(View.VISIBLE);
                        confirm_img.setImageResource(R.drawable.status_fail);
                        confirm_txt.setText("CANCELLED");
                    }
                    else
                        confirm_lyt.setVisibility(View.GONE);

                    // showProductPrices is true only for delivered orders. isDelivered is true for
                    // delivered and dispatched orders. The first controls prices, totals, payment
                    // collection and the not-delivered action. The second controls how
                    // showProductsNew renders quantities.
                    boolean showProductPrices = false,isDelivered = false;
                    order_tracking.setVisibility(View.GONE);
                    if (orderRow.hasField("d_status") && orderRow.getString("d_status").equalsIgnoreCase("delivered")) {
                        delivery_img.setImageResource(R.drawable.icon_distributor);
                        delivery_txt.setText("DELIVERED");
                        deliveredLyt.setVisibility(View.VISIBLE);
                        showProductPrices = true;
                        isDelivered = true;
                    } else  if (orderRow.hasField("d_status") && orderRow.getString("d_status").equalsIgnoreCase("dispatched")) {
                        delivery_img.setImageResource(R.drawable.ic_dispatched);
                        delivery_txt.setText("DISPATCHED");
                        deliveredLyt.setVisibility(View.VISIBLE);
                        // The tracking button appears only for dispatched orders that have a
                        // tracking_ref.
                        if (orderRow.hasField("tracking_ref")) {
                            order_tracking.setVisibility(View.VISIBLE);
                            // A reference that matches Patterns.WEB_URL is opened with
                            // ACTION_VIEW. If starting the activity throws, for example when no
                            // app can handle the link, the reference is copied to the clipboard
                            // instead.
                            if(Patterns.WEB_URL.matcher(orderRow.getString("tracking_ref")).matches()) {
                                order_tracking.setText("TRACK ORDER");
                                order_tracking.setOnClickListener(new SingleClickListener() {
                                                                      @Override
                                                                      public void onClicked(View view) {
                                                                          try {
                                                                              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(orderRow.getString("tracking_ref"))));
                                                                          } catch (Exception e) {
                                                                              Toast.makeText(mContext, "Failed to load URL, copying to clipboard!!", Toast.LENGTH_SHORT).show();
                                                                              ClipboardManager myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                                                              ClipData myClip = ClipData.newPlainText("awb", orderRow.getString("tracking_ref"));
                                                                              myClipboard.setPrimaryClip(myClip);
                                                                          }
                                                                      }
                                                                  }
                                );
                            }else {
                                // Any other reference is treated as an AWB number: shown on the
                                // button and copied to the clipboard when tapped.
                                order_tracking.setText("AWB : " + orderRow.getString("tracking_ref"));
                                order_tracking.setOnClickListener(new SingleClickListener() {
                                                                      @Override
                                                                      public void onClicked(View view) {
                                                                          ClipboardManager myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                                                          ClipData myClip = ClipData.newPlainText("awb", orderRow.getString("tracking_ref"));
                                                                          myClipboard.setPrimaryClip(myClip);
                                                                          Toast.makeText(mContext, "AWB has been Copied", Toast.LENGTH_SHORT).show();
                                                                      }
                                                                  }
                                );
                            }
                        }
                        isDelivered = true;
                    }
                    else
                        deliveredLyt.setVisibility(View.GONE);

                    // Cleared first so that repeated renders do not append a second copy of the
                    // lines.
                    prodslist.removeAllViews();
                    // Must run before the totals below: it refills productslist and, for delivered
                    // or dispatched orders, computes total_delivered_price.
                    showProductsNew(getActivity(), orderRow.getInt("id"), prodslist, isDelivered);

                    // Stays 0 when the order has no territory.
                    int territory_id = 0;

                    if(orderRow.hasField("territory_id") && orderRow.getM2ORecord("territory_id").getValue() != null){
                        territory_id =  orderRow.getM2ORecord("territory_id").getID();
                    }
                    // The cart object handles pricing, the tax panel, TCS, printing and the
                    // delivery or receipt cart for this order. It is built from the partner row,
                    // the order mid, the distributor, territory and pricelist ids, with "P" as its
                    // last argument.
                    final ComboCartObject cartobj = ComboCartObject.Initialize(getActivity(), distributorRow, 0,0,"", orderRow.getString("mid"),orderRow.getM2ORecord("distributor_id").getID(),territory_id, orderRow.getM2ORecord("pricelist_id").getID(), "P");
                    cartobj.tcsLayout = (LinearLayout) mView.findViewById(R.id.tcsLayout);
                    cartobj.tcsText = (TextView) mView.findViewById(R.id.tcsText);
                    cartobj.tcsValue = (TextView) mView.findViewById(R.id.tcsValue);
                    cartobj.totalWithTCS = (TextView) mView.findViewById(R.id.totalWithTCS);
                    cartobj.label_totalprice  = (TextView) mView.findViewById(R.id.cart_total_price);
                    cartobj.cart_tax_holder = (LinearLayout)mView.findViewById(R.id.tax_lyt);
                    cartobj.label_totalprice.setTypeface(openSanBold);
                    cartobj.order_mid = orderRow.getString("mid");
                    // The views are attached before RecomputePricing(false) runs. The total label
                    // text it holds is then replaced by the rules below.
                    cartobj.RecomputePricing(false);

                    // Return orders hide the tax panel that RecomputePricing may have filled.
                    if(orderRow.getString("order_type").equalsIgnoreCase("return")){
                        cartobj.cart_tax_holder.setVisibility(View.GONE);
                    }

                    // Payments are cleared and relisted on every render, for the same reason as
                    // the line list.
                    paymentList.removeAllViews();
                    ShowPayments(getActivity(), orderRow.getInt("id"),paymentList);
                    total_price = MathHelper.roundFloat(orderRow.getFloat("amount_total")).toString();


                    // Total label rules. A delivered order whose delivered total differs from
                    // amount_total shows both, e.g. 944.0 delivered of 1180.0 gives
                    // "944.0/1180.0". A dispatched order with a difference shows only the
                    // delivered total. Otherwise amount_total is shown. The match is a string
                    // comparison of the two rounded values.
                    if (showProductPrices && !total_price.equalsIgnoreCase(MathHelper.round(total_delivered_price,2).toString())) {
                        cartobj.label_totalprice.setText(MathHelper.round(total_delivered_price,2).toString() + "/" + total_price );
                    }
                    else{
                        if(isDelivered && !total_price.equalsIgnoreCase(MathHelper.round(total_delivered_price,2).toString()))
                            cartobj.label_totalprice.setText(MathHelper.round(total_delivered_price,2).toString());
                        else
                            cartobj.label_totalprice.setText(total_price);
                    }

                    // Pending amount is the delivered total minus every payment with cd 'Cr'. For
                    // example, delivered 1000 with credits of 400 and 100 leaves 500 pending, and
                    // paid shows 1000 - 500 = 500. Orders that are not delivered have a delivered
                    // total of 0, so pending goes to zero or negative.
                    double paidamount = total_delivered_price;

                    List<OEDataRow> paymentRows = new PrimaryOrderPaymentDB(getActivity()).select("order_id = ? and cd = 'Cr' " , new String[]{"" + orderRow.getInt("id")});

                    if (paymentRows.size() > 0) {
                        for (OEDataRow row : paymentRows)
                            paidamount -= (double) row.getFloat( "amount");
                    }

                    double total_pending_price = MathHelper.round(paidamount,2);
                    pendingPrice.setText("" + MathHelper.round(total_pending_price,2));
                    totalPaid.setText(""+MathHelper.round(total_delivered_price - total_pending_price,2));

                    // Collection is offered only with feature_collect_primary_payment, for a
                    // delivered order, and when something is still pending.
                    boolean canCollect = (ModulesConfig.IsInstalled("feature_collect_primary_payment", mContext) && (total_pending_price!=0.0 && showProductPrices));
                    // A delivered order with nothing pending shows the paid badge. Every other
                    // case shows the pending row.
                    if (total_pending_price == 0.0 && showProductPrices) {
                        paidLyt.setVisibility(View.VISIBLE);
                        pendingLyt.setVisibility(View.GONE);
                    } else {
                        paidLyt.setVisibility(View.GONE);
                        pendingLyt.setVisibility(View.VISIBLE);
                    }
                    if (!canCollect) {
                        paymentTxv.setVisibility(View.GONE);
                    } else {
                        paymentTxv.setVisibility(View.VISIBLE);
                        // The partner's id goes into the bundle as distributor_id. It is read back
                        // in both callables and passed on to CollectPayment.
                        final Bundle paymentBundle = new Bundle();
                        paymentBundle.putInt("distributor_id",distributorRow.getInt("id"));
                        paymentTxv.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                // The background step refreshes the partner's outstanding balance
                                // and downloads its unpaid orders. The UI step then reads the
                                // balance: tcb with feature_third_party_closing_balance, otherwise
                                // calculated_out_balance, otherwise 0. A parse failure only skips
                                // outstanding_balance, and CollectPayment still opens with type
                                // "P".
                                BaseFragment.PerformAsyncTask(mContext, "Downloading Orders . . .", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        DistributorDB.syncOutBalance(distributorRow, mContext, false);
                                        PrimaryOrdersService.downloadUnpaidOrders(mContext, paymentBundle.getInt("distributor_id"));
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        try {
                                            OEDataRow drow = new DistributorDB(mContext).select(paymentBundle.getInt("distributor_id"));
                                            Double dNet;
                                            if (ModulesConfig.IsInstalled("feature_third_party_closing_balance", mContext)) {
                                                dNet = Double.parseDouble(drow.getString("tcb"));
                                            } else {
                                                if (drow.hasField("calculated_out_balance") && !drow.getString("calculated_out_balance").equalsIgnoreCase("")) {
                                                    dNet = Double.parseDouble(drow.getString("calculated_out_balance"));
                                                } else {
                                                    dNet = 0.0;
                                                }
                                            }
                                            paymentBundle.putDouble("outstanding_balance", dNet);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        paymentBundle.putString("type", "P");
                                        new AppScope(mContext).main().startChildFragment(new CollectPayment(), paymentBundle, true);
                                        return null;
                                    }
                                });
                            }
                        });
                    }

                    // Pending below zero means credits exceed the delivered value. In that case
                    // pending, paid and collect are all hidden, overriding the choices above.
                    if (total_pending_price < 0) {
                        pendingLyt.setVisibility(View.GONE);
                        paidLyt.setVisibility(View.GONE);
                        paymentTxv.setVisibility(View.GONE);
                    }
                    // The print action needs module_printer. Orders with a positive id open the
                    // print popup directly. Others first ask whether to print without the invoice
                    // and order numbers, which are empty for such orders.
                    if (ModulesConfig.IsInstalled("module_printer", mContext)) {
                        print.setVisibility(View.VISIBLE);
                        print.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                if(orderRow.getInt("id") > 0){
                                    ShowPrintPopup(cartobj);
                                }else{
                                    ShowCustomAlertDialog(mContext, "Warning", LabelConfigModel.SecondaryNewOrder+" Not Synced, " + "Do you want to print "+LabelConfigModel.SecondaryNewOrder+" with out Invoice NO and "+LabelConfigModel.SecondaryNewOrder+" NO", "Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ShowPrintPopup(cartobj);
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
                    } else {
                        print.setVisibility(View.GONE);
                    }

                    // The delivery date is shown only for delivered orders that have
                    // date_delivered.
                    if (showProductPrices && orderRow.hasField("date_delivered")){
                        delivery_date_lyt.setVisibility(View.VISIBLE);
                        delivery_date.setText(orderRow.getLocalDateTime("date_delivered"));
                    }else
                        delivery_date_lyt.setVisibility(View.GONE);

                    // With the feature installed, a delivered order shows "Not Delivered" instead
                    // of the deliver button.
                    if (showProductPrices && ModulesConfig.IsInstalled("feature_primary_not_delivered",  getActivity())) {
                        deliver.setVisibility(View.GONE);
                        notDelivered.setVisibility(View.VISIBLE);
                        notDelivered.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                ShowCustomAlertDialog(mContext, "Not Delivered", "Are you sure you want to make this order as Not Delivered?", "YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            BaseFragment.PerformAsyncTask(getActivity(), "Updating Order", new Callable<String>() {
                                                @Override
                                                public String call() throws Exception {
                                                    OEValues values = new OEValues();
                                                    // Marking not delivered sets d_status back to "new"
                                                    // and then refreshes through the same sync and
                                                    // raiseSyncFinish sequence as confirming.
                                                    values.put("d_status", "new");
                                                    PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(getActivity());
                                                    primaryOrdersDB.update(values, orderRow.getInt("id"));
                                                    SalesOfficerTrackService.performSync(getActivity());
                                                    return null;
                                                }
                                            }, new Callable<String>() {
                                                @Override
                                                public String call() {
                                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                    intent.putExtra("completed", "main_sync");
                                                    raiseSyncFinish(getActivity(), intent);
                                                    return null;
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, "NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });

                            }

                        });

                    }else
                        notDelivered.setVisibility(View.GONE);

                    // Loaded before the deliver and stock dispute checks, both of which read the
                    // van sale's state.
                    if(orderRow.hasField("vansale_id"))
                        vansale_row = new VanSaleDB(mContext).select(orderRow.getM2ORecord( "vansale_id").getID());

                    // Deliver only applies to orders not yet delivered, with
                    // feature_primary_order_delivery. An order tied to a van sale can only be
                    // received once dispatched. Other orders can be delivered in any state except
                    // delivered.
                    if (!showProductPrices && ModulesConfig.IsInstalled("feature_primary_order_delivery",  getActivity())) {

                        if(orderRow.hasField("vansale_id")){
                            if(orderRow.getString("d_status").equalsIgnoreCase("dispatched")){
                                deliver_txv.setText("Received");
                                deliver.setVisibility(View.VISIBLE);
                                if(orderRow.hasField("vansale_id")){
                                    deliver.setOnClickListener(new SingleClickListener() {
                                        @Override
                                        public void onClicked(View view) throws Exception {
                                            // The status is checked again at click time. Receiving
                                            // is refused while the linked van sale is still in
                                            // draft. Otherwise the cart opens in "receive" mode.
                                            if (!orderRow.getString("d_status").equalsIgnoreCase("delivered")) {
                                                if(vansale_row.getString("state").equalsIgnoreCase("draft")) {
                                                    ShowAlertDialog(mContext, "Oops!", "Kindly set "+LabelConfigModel.VansaleCarryOver+" before marking new deliveries!!");
                                                }else{
                                                    cartobj.DisplayCart("receive");
                                                }
                                            } else {
                                                Toast.makeText(getActivity(), "Already Delivered !!" , Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }else{
                                deliver.setVisibility(View.GONE);
                            }
                        }else{
                            deliver.setVisibility(View.VISIBLE);
                            deliver.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View view) throws Exception {
                                    if (!orderRow.getString("d_status").equalsIgnoreCase("delivered")) {
                                        // Opens the cart in "delivery" mode, where the delivered
                                        // quantities are entered.
                                        cartobj.DisplayCart("delivery");
                                    } else {
                                        Toast.makeText(getActivity(), "Already Delivered !!" , Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                    } else {
                        deliver.setVisibility(View.GONE);
                    }
                    // The stock dispute action needs a delivered order and
                    // feature_raise_stock_dispute. It is then hidden again once the linked van
                    // sale is complete.
                    if((showProductPrices && ModulesConfig.IsInstalled("feature_raise_stock_dispute", mContext))){
                        stock_dispute.setVisibility(View.VISIBLE);
                    }else{
                        stock_dispute.setVisibility(View.GONE);
                    }

                    if(vansale_row.hasField("state") && vansale_row.getString("state").equalsIgnoreCase("complete")){
                        stock_dispute.setVisibility(View.GONE);
                    }

                    // The listener is set whether or not the action is visible.
                    stock_dispute.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showStockDisputePopup();
                        }
                    });
                    // Editing is allowed only for a draft order dated today that is not delivered
                    // or dispatched, and only without feature_primary_product_variants. For
                    // example, a draft from yesterday cannot be edited.
                    if (!showProductPrices && !isDelivered && orderRow.getString("state").equalsIgnoreCase("draft") && orderRow.getLocalDate("date_order").equalsIgnoreCase(OEDate.getLocalDay()) && !ModulesConfig.IsInstalled("feature_primary_product_variants", mContext)){
                        edit.setVisibility(View.VISIBLE);
                        edit.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                // Editing is handed to PrimaryOrdersList.EditOrder with the
                                // current order row.
                                PrimaryOrdersList thisorder = new PrimaryOrdersList();
                                thisorder.EditOrder( orderRow,getActivity());
                            }
                        });
                    } else {
                        edit.setVisibility(View.GONE);
                    }
                    // These later checks can only hide the edit action:
                    // feature_disable_primary_edit hides it, and so does an inactive partner.
                    if (ModulesConfig.IsInstalled("feature_disable_primary_edit", mContext))
                        edit.setVisibility(View.GONE);

                    if (distributorRow != null && distributorRow.hasField("active") && !distributorRow.getBoolean("active"))
                        edit.setVisibility(View.GONE);
                    order_date.setText(orderRow.getLocalDateTime("date_order"));
                    // The order date is parsed from the same local date-time text shown on screen
                    // and kept for printing.
                    orderdate = OEDate.convertToDate(orderRow.getLocalDateTime("date_order"));

                    // The order number for printing is filled only for positive ids; other orders
                    // print without it.
                    if(orderRow.getInt("id") > 0 && orderRow.hasField("name")){
                        if (orderRow.hasField("name")) {
                            orderno = orderRow.getString("name");
                        } else {
                            orderno = "";
                        }
                    }else{
                        orderno = "";
                    }

                    // invoicenumber is refreshed here whether or not feature_display_invoice is
                    // installed, so printing can still include it.
                    if(orderRow.getInt("id") > 0 && orderRow.hasField("invoice_no") && !orderRow.getString("invoice_no").equalsIgnoreCase("")){
                        invoicenumber = orderRow.getString("invoice_no");
                    }

                }
            }else{
                ShowAlertDialog(mContext,"Error","Could not Fetch "+LabelConfigModel.SecondaryNewOrder.toUpperCase()+" Details");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the print choices in a popup over the drawer layout and dims the main frame while it
     * is open. Each choice calls PrintOrder with its mode and with the values renderPage gathered,
     * then closes the popup.
     */
    private void ShowPrintPopup(final ComboCartObject cartobj) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.print_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Dismissing the popup, by a button or otherwise, resets the dim set below.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        LinearLayout print_android = (LinearLayout) popupView.findViewById(R.id.print_android);
        LinearLayout print_thermal = (LinearLayout) popupView.findViewById(R.id.print_thermal);
        LinearLayout print_epson = (LinearLayout) popupView.findViewById(R.id.print_epson);
        LinearLayout share_receipt = (LinearLayout) popupView.findViewById(R.id.share_receipt);
        share_receipt.setVisibility(View.GONE);
        LinearLayout share_text = (LinearLayout) popupView.findViewById(R.id.share_text);
        LinearLayout share_pdf = (LinearLayout) popupView.findViewById(R.id.share_pdf);
        Button btn_share_cancel = (Button) popupView.findViewById(R.id.btn_share_cancel);
        // The stored printer choice picks which dedicated entry shows: "epson" shows the Epson
        // entry, "THERMAL POS" shows the thermal entry. Any other value leaves both as the layout
        // defines them.
        String printer = (new PreferenceManager(mContext)).getPrinter();

        if (printer.equalsIgnoreCase("epson")) {
            print_thermal.setVisibility(View.GONE);
            print_epson.setVisibility(View.VISIBLE);
        } else if (printer.equalsIgnoreCase("THERMAL POS")) {
            print_epson.setVisibility(View.GONE);
            print_thermal.setVisibility(View.VISIBLE);
        }

        print_android.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arguments are in PrintOrder's order: invoice, partner GST, distributor id,
                // order number, route, partner address, total and order date.
                cartobj.PrintOrder("android",invoicenumber,retailergst,distid,orderno,routename,retaileraddress,total_price,orderdate);
                popupWindow.dismiss();
            }
        });
        print_thermal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cartobj.PrintOrder("thermal",invoicenumber,retailergst,distid,orderno,routename,retaileraddress,total_price,orderdate);
                popupWindow.dismiss();
            }
        });
        print_epson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cartobj.PrintOrder("epson",invoicenumber,retailergst,distid,orderno,routename,retaileraddress,total_price,orderdate);
                popupWindow.dismiss();
            }
        });
        share_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cartobj.PrintOrder("share",invoicenumber,retailergst,distid,orderno,routename,retaileraddress,total_price,orderdate);
                popupWindow.dismiss();
            }
        });
        btn_share_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // The popup is made focusable before it is shown, and the main frame foreground is set to
        // alpha 220 to dim the screen behind it.
        popupWindow.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }

    private void getBluetoothlist() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Boolean pairedDevice = false;
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices.size() > 0) {
            for (BluetoothDevice bt : devices) {
                String paireddevname = bt.getName();
                String pireddevadds = bt.getAddress();
                pireddevadds.substring(pireddevadds.length()-17);
            }
        }
    }


    /**
     * Builds one row per order line. It also runs CalculateAllTaxes on each row, which rewrites
     * the row's price_subtotal, price_total and tax_details in memory before they are displayed.
     * When isdelivered is true it adds each line's delivered value to total_delivered_price. It
     * replaces productslist as it loads.
     */
    private void showProductsNew(Context context, Integer orderid, LinearLayout prodsholder, boolean isdelivered) throws Exception {
        productslist = new PrimaryOrderItemsDB(context).select("order_id = ?   " ,new String[]{""+orderid});

        if (productslist.size() > 0) {
            // Zeroed only when the order has lines, just before the loop adds each delivered
            // line's value.
            total_delivered_price = 0.0;
            int i = 1;
            for (OEDataRow product : productslist){
                // Each line gets its own inflated row, with the serial number, delete icon and
                // reusable quantity field hidden.
                RelativeLayout view = ((RelativeLayout) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.order_details_item_layout_light, null));
                TextView codeTxv = (TextView) view.findViewById(R.id.productitem_code);
                TextView qtyTxv = (TextView) view.findViewById(R.id.productitem_qty);
                TextView valueTxv = (TextView) view.findViewById(R.id.productitem_value);
                LinearLayout listHeader = (LinearLayout) view.findViewById(R.id.listHeader);
                TextView preTaxTxv = (TextView) view.findViewById(R.id.productitem_value_before_tax);
                TextView rewardTxv = (TextView) view.findViewById(R.id.reward_value);
                LinearLayout taxLayout = (LinearLayout) view.findViewById(R.id.taxLayout);
                RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.parentLayout);
                TextView marginDetails = (TextView) view.findViewById(R.id.marginDetails);
                EditText reusableQty = (EditText) view.findViewById(R.id.reusable_qty);
                ((TextView) view.findViewById(R.id.serialNumberText)).setVisibility(View.GONE);
                ((ImageView) view.findViewById(R.id.deleteItem)).setVisibility(View.GONE);
                reusableQty.setVisibility(View.GONE);

                // Only the first row shows the column header.
                if (i == 1)
                    listHeader.setVisibility(View.VISIBLE);
                else
                    listHeader.setVisibility(View.GONE);

                // Alternate row colours
                if (i % 2 == 0)
                    parentLayout.setBackgroundColor(mContext.getResources().getColor(R.color.very_light_blue));
                else
                    parentLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));

                /*Determining if the Item is a FOC Item*/
                String strDefCodeFoc = "";
                // For a FOC line, the line whose product_id matches this line's foc_product_id is
                // searched for, and its default_code is shown in brackets. An exception during the
                // search marks the code "ERR". If no line matches, no bracket is added.
                if (product.getBoolean( "foc")) {
                    for (OEDataRow tmp_product : productslist) {
                        try {
                            String focProdID = product.getM2ORecord( "foc_product_id").getValue();
                            String prodID = tmp_product.getM2ORecord( "product_id").getValue();
                            if (focProdID.equalsIgnoreCase(prodID)) {
                                strDefCodeFoc = OEM2ORecord.CheckMany2OneFieldData(tmp_product, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception ex) {
                            strDefCodeFoc = "ERR";
                            break;
                        }
                    }

                } else if (product.hasField( "type") && product.getString( "type").equalsIgnoreCase("damaged")) {
                    // A damaged line shows the code of its own foc_product_id in brackets, when
                    // set.
                    if (product.hasField( "foc_product_id") && product.getM2ORecord( "foc_product_id").getValue() != null) {
                        strDefCodeFoc = OEM2ORecord.CheckMany2OneFieldData(product, "foc_product_id", "default_code");
                    }
                }

                // The product code, with the FOC or replacement code appended when found, e.g.
                // "A12 (B7)".
                String codeStr;
                if (strDefCodeFoc.equalsIgnoreCase("")){
                    codeStr = OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "default_code");
                }else{
                    codeStr = OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "default_code") + " (" + strDefCodeFoc + ")";
                }
                String displayStr;
                // Display text: code only with feature_print_product_code. Code plus name, e.g.
                // "A12 (B7) Widget", when both features are installed. Name only with the
                // bracketed code, e.g. "Widget (B7)", with just feature_print_product_name. When
                // neither feature is installed it falls back to the code string.
                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) displayStr = codeStr;
                else displayStr = "";
                if(ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                        displayStr += " " + OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "name");
                    else {
                        if (strDefCodeFoc.equalsIgnoreCase(""))
                            displayStr = OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "name");
                        else
                            displayStr = OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "name") + " (" + strDefCodeFoc + ")";
                    }
                }

                if(!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)){
                    displayStr = codeStr;
                }
                // The line type adds a coloured tag in front of the text: REPLACE for damaged,
                // RETURN for return, FREE for a sample with a scheme and SAMPLE for one without,
                // and PROMO only for a promo line with a scheme.
                String htmlStr = displayStr;
                if (product.hasField("type") && product.getString("type").equalsIgnoreCase("damaged"))
                    htmlStr = "" + "<font color=#F6A72C><b>[REPLACE]</b></font>" + displayStr;
                else if (product.hasField("type") && product.getString("type").equalsIgnoreCase("return"))
                    htmlStr = "" + "<font color=#EF527A><b>[" + product.getString("type").toUpperCase() + "]</b></font>" + displayStr;
                else if (product.hasField("type") && product.getString("type").equalsIgnoreCase("sample")) {
                    if (product.hasField("scheme_id") && product.getM2ORecord("scheme_id").getID() > 0)
                        htmlStr = "" + "<font color=#00A651><b>[FREE]</b></font>" + displayStr;
                    else
                        htmlStr =  "" + "<font color=#00A651><b>[" + product.getString("type").toUpperCase() + "]</b></font>" + displayStr;
                }else if(product.hasField("type") && product.getString("type").equalsIgnoreCase("promo")){
                    if (product.hasField("scheme_id") && product.getM2ORecord("scheme_id").getID() > 0)
                        htmlStr = "" + "<font color=#00A651><b>[PROMO]</b></font>" + displayStr;
                }

                // A line with zero ordered quantity gets REMOVED instead of any type tag.
                if(product.hasField("product_uom_qty") && product.getDouble("product_uom_qty") == 0) {
                    htmlStr = "<font color=#EF527A><b>[REMOVED]</b></font>" + displayStr;
                }

                // Html.fromHtml with FROM_HTML_MODE_COMPACT exists only from Android N onward;
                // older releases use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    codeTxv.setText(Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_COMPACT));
                } else codeTxv.setText(Html.fromHtml(htmlStr));


                // The unit name comes from browsing product_uom. A failure only leaves the unit
                // blank.
                String unit = "";
                try {
                    OEDataRow uom = product.getM2ORecord( "product_uom").browse();
                    unit = uom.getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This first uses the stored price_total. CalculateAllTaxes then recomputes the
                // row, and the value is set again below from the recomputed figures.
                valueTxv.setText("" + MathHelper.round(product.getDouble( "price_total"),2));
                rewardTxv.setVisibility(View.GONE);
                // After this call, types other than normal, return and promo, and zero-quantity
                // lines, carry a total of 0, so they display 0.0.
                CalculateAllTaxes(product);

                // The per-line tax breakdown is shown only for normal lines with a tax master when
                // feature_primary_tax is installed.
                if (ModulesConfig.IsInstalled("feature_primary_tax",context) && product.hasField( "taxmaster_id") && product.getString( "type").equalsIgnoreCase("normal")) {
                    taxLayout.setVisibility(View.VISIBLE);
                    if(product.hasField("tax_details")) {
                        taxLayout.removeAllViews();
                        // tax_details ends with " | ", so splitting leaves a last blank piece that
                        // the loop skips. For example, "Taxed : 118.0 | CGST : 9.0 | SGST : 9.0 |
                        // " gives three rows: the Taxed prefix, CGST and SGST.
                        String[] taxproducts = product.getString( "tax_details").split("\\|");
                        for (int d = 0; d < taxproducts.length - 1; d++) {
                            String[] taxdata = taxproducts[d].split(":");
                            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View tax_view = layoutInflater.inflate(R.layout.cart_product_tax_listitem, null);
                            TextView taxItemName = (TextView) tax_view.findViewById(R.id.taxItemName);
                            TextView taxItemValue = (TextView) tax_view.findViewById(R.id.taxItemValue);
                            taxItemName.setText(taxdata[0].trim());
                            taxItemValue.setText(taxdata[1]);
                            taxLayout.addView(tax_view);
                        }
                    }
                } else  {
                    taxLayout.setVisibility(View.GONE);
                }
                if(product.hasField("price_total")){
                    // A normal line with tax shows the taxed total with the pre-tax amount on a
                    // second line. Other lines show one amount.
                    if(!product.getDouble("price_total").equals(product.getDouble("price_subtotal")) && product.getString( "type").equalsIgnoreCase("normal")){
                        valueTxv.setText(MathHelper.round(product.getDouble("price_total"),2) + "\n Pre Tax : "+ MathHelper.round(product.getDouble("price_subtotal"),2));
                    }else{
                        valueTxv.setText( "" + MathHelper.round(product.getDouble( "price_total"),2));
                    }
                }
                // The ordered quantity is read as an int, so any fraction is dropped from the
                // text.
                String strQty = "" + product.getInt("product_uom_qty");

                if (isdelivered) {

                    // For delivered or dispatched orders the quantity reads "delivered/ordered".
                    // The value is prorated on the unit rate. For example, price_total 236 for 2
                    // ordered with 1 delivered gives rate 118, adds 118 to total_delivered_price,
                    // and shows 118.0. A line with nothing delivered shows "0/" plus the ordered
                    // quantity and adds nothing.
                    if (product.hasField("qty_delivered") && product.getDouble("qty_delivered") != 0 && product.getDouble("product_uom_qty") != 0){
                        strQty = "" + product.getInt("qty_delivered") + "/" + strQty;
                        float rate = product.getFloat("price_total") / product.getInt("product_uom_qty");
                        total_delivered_price += product.getInt("qty_delivered") * rate;
                        float ratewithoutTax = product.getFloat("price_subtotal") / product.getInt("product_uom_qty");
                        if(!product.getDouble("price_total").equals(product.getDouble("price_subtotal")) && product.getString( "type").equalsIgnoreCase("normal")){
                            valueTxv.setText(MathHelper.round(product.getInt("qty_delivered") * rate,2) + "\n Pre Tax : "+ MathHelper.round(product.getInt("qty_delivered") * ratewithoutTax,2));
                        }else{
                            valueTxv.setText( "" + MathHelper.round(product.getInt("qty_delivered") * rate,2));
                        }
                    } else strQty = "0/" + strQty;


                }

                // Net unit price is the list price less the percentage discount plus the fixed
                // cost. For example, 100 with 10% discount and fixed cost 2 gives 92, shown as "5
                // Box @ 92.0".
                double fixed_cost = 0.0;
                if (product.hasField("fixed_cost")) {
                    fixed_cost = product.getDouble( "fixed_cost");
                }
                double netAmt = (product.getDouble("price_unit") - (product.getDouble("price_unit") * product.getDouble("discount") / 100) + fixed_cost);
                qtyTxv.setText(strQty + " " + unit + " @ " + MathHelper.round(netAmt,2));
                // Shows the discount percentage only when it is above zero; the scheme discount
                // below follows the same rule.
                if (product.hasField( "discount") && product.getDouble( "discount") > 0.0) marginDetails.setText(" Discount : " + MathHelper.round(product.getDouble( "discount"),2) + "%");
                else marginDetails.setVisibility(View.GONE);

                if (product.hasField( "scheme_discount") && product.getDouble( "scheme_discount") > 0.0) {
                    preTaxTxv.setVisibility(View.VISIBLE);
                    preTaxTxv.setText("Scheme Dis : "+MathHelper.roundConfig(product.getString("scheme_discount")));
                }
                else {
                    preTaxTxv.setVisibility(View.GONE);
                }
                prodsholder.addView(view);
                i++;
            }
        }
    }

    /**
     * Adds one row per payment of the order, of any cd, while the pending amount in renderPage
     * counts only 'Cr' rows. The payments card is hidden when there are none. Any exception is
     * logged through aLog and stops the listing.
     */
    public void ShowPayments(Context context, Integer orderid, LinearLayout pholder) {
        try {
            OEUser cu = OEUser.current(context);
            List<OEDataRow> payments =  new PrimaryOrderPaymentDB(context).select("order_id = ?" , new String[]{""+orderid});
            ResUsersDB users = new ResUsersDB(mContext);
            if (payments.size() > 0) {
                paymentLyt.setVisibility(View.VISIBLE);
                for (OEDataRow payment : payments) {

                    // The inflater is cached in the field the first time it is needed.
                    if (inflater == null)
                        inflater = (LayoutInflater) context.getSystemService("layout_inflater");

                    LinearLayout view = ((LinearLayout) inflater.inflate(R.layout.product_list_item, null));

                    ((LinearLayout) view.findViewById(R.id.heading_layout)).setVisibility(View.GONE);
                    ((RelativeLayout) view.findViewById(R.id.details_heading)).setVisibility(View.GONE);

                    // Row colour follows the sync icon rule: errors orange, unsynced with a
                    // negative id green, unsynced with a positive id yellow, synced white.
                    if (payment.getString("error_status").contains("error")) {
                        view.setBackgroundColor(ContextCompat.getColor(context, R.color.android_orange_dark));
                    } else if (payment.getInt( "sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (payment.getInt( "id") < 0) {
                            view.setBackgroundColor(ContextCompat.getColor(context, R.color.android_green));
                        } else view.setBackgroundColor(ContextCompat.getColor(context, R.color.android_yellow));
                    } else view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));


                    TextView transporttxv = (TextView) view.findViewById(R.id.productitem_code);
                    try {
                        // The first column shows who took the payment: SELF for the current user,
                        // the user's user_name when found locally, OTHER when not found, and U/A
                        // if reading the user fails.
                        int user_id = payment.getM2ORecord("user_id").getID();
                        String transport = "";
                        if (user_id == cu.getUserId()) transport = "SELF";
                        else {
                            OEDataRow user =users.select(user_id);
                            if (user != null) transport = user.getString("user_name");
                            else transport = "OTHER";
                        }

                        transporttxv.setText(transport);
                    } catch (Exception ex) {
                        transporttxv.setText("U/A");
                    }
                    // The layout's product columns are reused for payment fields: cd, payment_type
                    // and the rounded amount. The unit price column is hidden.
                    TextView lrnotxv = (TextView)view. findViewById(R.id.productitem_qty);
                    ((TextView) view.findViewById(R.id.productitem_dis)).setText(payment.getString( "cd"));
                    lrnotxv.setText(payment.getString( "payment_type"));
                    ((TextView) view.findViewById(R.id.productitem_value)).setText("" + MathHelper.roundFloat(payment.getFloat( "amount")));
                    pholder.addView(view);

                    TextView qtyTxv = (TextView) view.findViewById(R.id.productitem_up);

                    qtyTxv.setVisibility(View.GONE);

                }
            }else
                paymentLyt.setVisibility(View.GONE);
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    @Override
    protected String setFragmentTitle() {
        // The title uses the configured order label, e.g. "ORDER Details" when that label is
        // "Order".
        return LabelConfigModel.SecondaryNewOrder.toUpperCase()+" Details";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Returns a new PrimaryOrdersDB for the activity.
        return new PrimaryOrdersDB(getActivity());
    }

    /**
     * Opens a popup for disputing a delivered quantity. It expects productslist from the last
     * render to hold at least one line, because the first line is preselected. Submitting creates
     * a draft stock change request with origin "loadout" and starts its sync.
     */
    private void showStockDisputePopup() {

        List<SpinnerObject> spinnerProducts = new ArrayList<>();
        List<SpinnerObject> spinnerReason = new ArrayList<>();
        selectedProductID = 0;
        selectedReasonID = 0;
        selectedProductName = "";
        selectedProductName = "";

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.stock_dispute_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView closePopUp = (ImageView) popupView.findViewById(R.id.closePopUp);
        final TextView disputeQty = (TextView) popupView.findViewById(R.id.disputeQty);
        Button submitReturnRequest = (Button) popupView.findViewById(R.id.submitStockDispute);
        final EditText correctQty = (EditText) popupView.findViewById(R.id.correctQty);
        final EditText comments = (EditText) popupView.findViewById(R.id.comments);
        final ModifiedSearchableSpinner product_spinner = (ModifiedSearchableSpinner) popupView.findViewById(R.id.product_spinner);
        final ModifiedSearchableSpinner reason_spinner = (ModifiedSearchableSpinner) popupView.findViewById(R.id.reason_spinner);

        // Only lines that have both an id and a name are offered in the product spinner.
        for (OEDataRow row: productslist) {
            if (row.hasField("id") && row.hasField( "name"))
                spinnerProducts.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
        }

        try {
            // Reasons are activity types whose action_type is 'Stock Deviation'. A load failure
            // leaves the reason list empty.
            beatActivityType = new BeatActivityTypeDB(mContext).selectRaw("action_type IN ('Stock Deviation')");
            for (OEDataRow row: beatActivityType) {
                if (row.hasField("id") && row.hasField( "name"))
                    spinnerReason.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // The first line is preselected so the quantity and the request fields are filled before
        // the user picks anything.
        selectedProductRowDispute = productslist.get(0);
        fac_inv = productslist.get(0).getM2ORecord( "product_uom").browse().getInt("factor_inv");
        disputeQty.setText("" + productslist.get(0).getDouble("qty_delivered") * fac_inv);
        selectedProductID = productslist.get(0).getM2ORecord( "product_id").getID();
        selectedProductName = productslist.get(0).getString( "name");


        // A pick copies the product, name, unit factor and whole row of the line at that position.
        // The displayed quantity is qty_delivered times factor_inv, e.g. 2 delivered at factor 12
        // shows 24.0.
        product_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedProductID = productslist.get(i).getM2ORecord( "product_id").getID();
                selectedProductName = productslist.get(i).getString( "name");
                fac_inv = productslist.get(i).getM2ORecord( "product_uom").browse().getInt("factor_inv");
                disputeQty.setText("" + productslist.get(i).getDouble("qty_delivered") * fac_inv);
                selectedProductRowDispute = productslist.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The selected reason's id and name come from beatActivityType at the same position.
        reason_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedReasonName = beatActivityType.get(i).getString( "name");
                selectedReasonID = beatActivityType.get(i).getInt("id");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ArrayAdapter<SpinnerObject> productAdapter = new ArrayAdapter(mContext, R.layout.spinner_item_newui, spinnerProducts);
        ArrayAdapter<SpinnerObject> reasonAdapter = new ArrayAdapter(mContext, R.layout.spinner_item_newui, spinnerReason);
        product_spinner.setAdapter(productAdapter);
        reason_spinner.setAdapter(reasonAdapter);

        // Closing clears the dim before dismissing. The dismiss listener below also clears it.
        closePopUp.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();

            }
        });
        // Builds the request from the current selections. A correct quantity that is not an
        // integer makes Integer.parseInt throw, which ends in the failure toast, and the popup
        // closes with nothing saved.
        submitReturnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    OEValues values = new OEValues();

                    values.put("product_id",selectedProductID);
                    values.put("order_id",selectedProductRowDispute.getM2ORecord( "order_id").getID());
                    values.put("order_line_id",selectedProductRowDispute.getInt("id"));
                    // val1 is the delivered quantity in base units, val2 is the entered quantity,
                    // and deviation is val2 minus val1. For example, 2 delivered at factor 12
                    // gives val1 24; entering 20 gives deviation -4.
                    values.put("val1",""+selectedProductRowDispute.getInt("qty_delivered")*fac_inv);
                    values.put("val2",correctQty.getText().toString());
                    values.put("deviation",""+ (Integer.parseInt( correctQty.getText().toString())- (selectedProductRowDispute.getInt("qty_delivered")*fac_inv)));
                    values.put("req_date", OEDate.getDate());
                    values.put("status","draft");
                    values.put("origin","loadout");
                    // Customer, supplier and their territories are copied from the order's
                    // many2one values.
                    values.put("customer_id",orderRow.getM2ORecord( "partner_id").getValue());
                    values.put("cust_territory_id",orderRow.getM2ORecord( "territory_id").getValue());
                    values.put("supplier_id",orderRow.getM2ORecord("distributor_id").getValue());
                    values.put("supp_territory_id",orderRow.getM2ORecord( "supplier_territory_id").getValue());
                    values.put("reason_id",selectedReasonID);
                    values.put("comments",comments.getText().toString());

                    // The request is first created locally and then
                    // StockChangeRequestDB.PerformSyncData runs in a task. The success toast and
                    // dismissal follow the local create.
                    StockChangeRequestDB stockChangeRequestDB = new StockChangeRequestDB(mContext);
                    stockChangeRequestDB.create(values);
                    PerformAsyncTask(mContext, "Syncing dispute", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            StockChangeRequestDB.PerformSyncData(mContext);
                            return null;
                        }
                    });

                    Toast.makeText(mContext,"Raised Stock Dispute.",Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();

                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(mContext,"Failed to raise stock Dispute.",Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                }



            }
        });

        // Made focusable, with the main frame dimmed, before it is shown.
        popupWindow.setFocusable(true);

        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing the popup is posted to the drawer layout's queue, so it runs on the UI thread
        // after the current work finishes.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // Any dismissal, including tapping outside or submitting, clears the dim.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }


    /**
     * Computes the line amounts and the tax breakup of a product row :
     * Tax Exclusive : Tax is Added as a Percentage, to the Base Price
     * Tax Inclusive : Tax is Subtracted from the Sales Price
     * Also Taking care of Fixed Amounts
     */
    public void CalculateAllTaxes(OEDataRow current_product) {
        // Cleared on every call, so the map holds only this line's taxes.
        taxes = new TreeMap<>();
        TaxMasterDB taxmaster;
        AccountTaxMappingDB accounttaxmap;
        AccountTaxDB accountTax;
        Integer taxid ;
        OEDataRow taxmastrow ;
        double totalamt;
        String tax_details = "";
        double total = 0.0;
        // If a database class cannot be created, the row is left unchanged and keeps its stored
        // amounts.
        try{
            taxmaster = new TaxMasterDB(mContext);
            accounttaxmap = new AccountTaxMappingDB(mContext);
            accountTax = new AccountTaxDB(mContext);
            qps_discounts = new TreeMap<>();
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        try{
            // Only normal, return and promo lines with a quantity carry an amount
            if (!current_product.hasField("type")
                    || (!current_product.getString("type").equalsIgnoreCase("normal")
                    && !current_product.getString("type").equalsIgnoreCase("return")
                    && !current_product.getString("type").equalsIgnoreCase("promo"))
                    || !current_product.hasField("product_uom_qty") || current_product.getInt("product_uom_qty") == 0) {
                // Such lines are zeroed in memory, and their tax details are emptied so no
                // breakdown is shown.
                current_product.put("price_subtotal",0);
                current_product.put("price_tax",0);
                current_product.put("price_total",0);
                current_product.put("tax_details","");
                return;
            }
            double rate = 0.0;
            // Gross amount is unit price times the quantity read as an int, e.g. 100 × 2 = 200.
            rate += (double)current_product.getDouble("price_unit")*(double)current_product.getInt("product_uom_qty");

            double fixed_cost = 0.0;
            // fixed_cost is per unit, so it is multiplied by the quantity: 1 per unit on 2 units
            // gives 2.
            if (current_product.hasField("fixed_cost")) {
                fixed_cost = (double) current_product.getDouble( "fixed_cost");
                fixed_cost = fixed_cost*(double)current_product.getInt("product_uom_qty");
            }
            double scheme_discount = 0.0;
            // A scheme discount whose reward is not a product is also summed into qps_discounts
            // under "<code> Discount", or under the scheme name when it has no code.
            // Product-reward schemes only reduce the line.
            if(current_product.hasField( "scheme_id") && current_product.getM2ORecord( "scheme_id").getID()!=0
                    && current_product.hasField( "scheme_discount") && (double) current_product.getDouble( "scheme_discount")>0.0){
                OEDataRow schemerow = new SaleSchemeDB(mContext).select(current_product.getM2ORecord( "scheme_id").getID());
                if(!schemerow.hasField("reward_type") || !schemerow.getString("reward_type").equalsIgnoreCase("product")) {
                    String scheme_name;
                    if(schemerow.hasField("code"))
                        scheme_name = schemerow.getString( "code") + " Discount";
                    else
                        scheme_name = schemerow.getString( "name");

                    scheme_discount = (double) current_product.getDouble( "scheme_discount");
                    double qps_actual_discount = scheme_discount;
                    if (qps_discounts.containsKey(scheme_name))
                        qps_actual_discount += qps_discounts.get(scheme_name);

                    qps_discounts.put(scheme_name, qps_actual_discount);
                }else{
                    scheme_discount = (double) current_product.getDouble( "scheme_discount");
                }
            }
            else if (current_product.hasField( "scheme_discount")) scheme_discount = (double) current_product.getDouble( "scheme_discount");
            double discount = 0.0;
            // The percentage discount applies to the gross amount: 2 × (100 × 10 / 100) = 20.
            if (current_product.hasField( "discount")) discount = (double) current_product.getInt("product_uom_qty") * (current_product.getDouble("price_unit") * current_product.getDouble("discount")/100);
            // Taxable base is gross minus scheme and percentage discounts plus fixed cost: 200 -
            // (0 + 20) + 2 = 182.
            totalamt = (rate - (scheme_discount + discount)) + fixed_cost;
            if (current_product.hasField("taxmaster_id") && current_product.getInt("product_uom_qty")!=0) {
                try {
                    taxid = current_product.getM2ORecord( "taxmaster_id").getID();
                    taxmastrow = taxmaster.select(taxid);
                    // An inactive tax master adds no tax. The line then keeps the base as both
                    // subtotal and total.
                    if (taxmastrow.hasField("active") && taxmastrow.getBoolean("active")) {
                        boolean pricelistIncludesTax = taxmastrow.getBoolean( "price_include");

                        // For tax-inclusive prices the tax is first taken out of the base: a fixed
                        // amount is subtracted, a percentage divides the base, e.g. 118 at 18%
                        // gives 118 / 1.18 = 100.
                        if (pricelistIncludesTax) {
                            if(taxmastrow.hasField("amount_type") && taxmastrow.getString("amount_type").equalsIgnoreCase("fixed")){
                                totalamt -= taxmastrow.getDouble( "amount");
                            }else  totalamt = totalamt / (1 + taxmastrow.getDouble( "amount") / 100);
                        }
                        // Each account tax mapped to the tax master adds its share. A fixed tax is
                        // its amount times the quantity; a percentage tax applies to the base,
                        // e.g. 9% of 100 gives 9 for each of CGST and SGST, 18 in total.
                        List<OEDataRow> accounttaxes = accounttaxmap.selectRaw("taxmaster_id = "+taxid);
                        Iterator it = accounttaxes.iterator();
                        while (it.hasNext()) {
                            double taxamt = 0.0;
                            OEDataRow Row = (OEDataRow) it.next();
                            if (!Row.hasField("tax_id"))
                                continue;
                            OEDataRow temprow = accountTax.select(Row.getM2ORecord( "tax_id").getID());
                            if (temprow == null)
                                continue;
                            if(temprow.hasField("active") && temprow.getBoolean("active")) {
                                if(temprow.hasField("amount_type")) {
                                    if (temprow.getString("amount_type").equalsIgnoreCase("fixed"))
                                        taxamt = temprow.getDouble("amount") * (double)current_product.getInt("product_uom_qty");
                                    else
                                        taxamt = temprow.getDouble("amount") * totalamt / 100;
                                }
                                total += taxamt;
                            }
                            // An account tax that is inactive still gets an entry here,
                            // with an amount of 0. It therefore still appears in the breakdown.
                            if (taxes.containsKey(temprow.getString( "description"))) {
                                double taxamtexists = taxes.get(temprow.getString( "description"));
                                taxes.put(temprow.getString( "description"), taxamtexists + taxamt);
                                tax_details += temprow.getString( "description") + " : " + MathHelper.round(taxamt, 2) + " | ";
                            } else {
                                taxes.put(temprow.getString( "description"), taxamt);
                                tax_details += temprow.getString( "description") + " : " + MathHelper.round(taxamt, 2) + " | ";
                            }
                        }
                        // The breakdown starts with a unit figure: "Pre Tax" for inclusive prices,
                        // base divided by quantity, e.g. 200 / 2 = 100; "Taxed" for exclusive
                        // prices, (base + tax) divided by quantity. It is added only when at least
                        // one account tax is mapped.
                        if (accounttaxes.size() > 0 )
                            if(taxmastrow.getBoolean("price_include")) {
                                tax_details = "Pre Tax : " + MathHelper.round(totalamt/current_product.getInt("product_uom_qty"),2)+" | "+tax_details;
                            }
                            else {
                                tax_details = "Taxed : " + MathHelper.round((totalamt+total)/current_product.getInt("product_uom_qty"),2)+" | "+tax_details;
                            }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The results replace the row's in-memory fields: subtotal is the base, tax is the
            // summed account taxes, total is both, e.g. 100 + 18 = 118. A failure in the tax block
            // still writes the base and whatever tax was summed before it.
            current_product.put("price_subtotal",totalamt);
            current_product.put("price_tax",total);
            current_product.put("price_total",totalamt+total);
            current_product.put("tax_details",tax_details);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds a Sync entry to the fragment's menu. It looks the order up by order_mid, syncs the
     * first match on its own in the background, then re-renders the page.
     */
    public void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    bundle = getArguments();
                    if (bundle != null && bundle.containsKey("order_mid")) {
                            // This local list of matches hides the orderRow field inside the
                            // listener. Only the first match is synced, and nothing happens when
                            // none is found.
                            final List<OEDataRow> orderRow = db(getActivity()).select("mid = ?", new String[]{""+bundle.getString( "order_mid")});
                            if(orderRow.size()>0){
                                PerformAsyncTask(getActivity(), "Syncing Order . . .", new Callable<String>() {
                                    @Override
                                    public String call() throws Exception {
                                        PrimaryOrdersService.SyncIndividualPrimaryOrder(getActivity(),orderRow.get(0));
                                        return null;
                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() {
                                        renderPage();
                                        return null;
                                    }
                                });
                            }
                    }
                    // The menu is closed whether or not a sync was started.
                    closeMenuFragment();
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });
    }
}
