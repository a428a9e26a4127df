package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.activity.OnBackPressedCallback;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import android.content.DialogInterface;
import android.util.Log;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.hrattendance.HrAttendanceService;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import in.renroza.base.user.OEUser;
import java.util.Calendar;
import java.util.concurrent.Callable;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseService;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooSyncResponse;
import android.database.Cursor;
import android.widget.Toast;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.expensetracker.ExpenseMasterDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.print.PrintPreview;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.stocks.StockTransferDB;
import in.renroza.base.utils.OEDate;
import java.math.BigDecimal;
import org.w3c.dom.Node;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import androidx.core.widget.NestedScrollView;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.print.LoadInPrintWebView;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.ScreenshotHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import java.util.Objects;
import android.widget.AdapterView;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.print.OrdersPrintWebView;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import java.io.StringReader;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import android.widget.Spinner;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.salesmanasset.SalesmanAssetMasterDB;
import com.renroza.salesdiary.daily_goal.DailyGoalDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.visits.VisitsDB;
import java.util.LinkedHashMap;
import android.graphics.Color;
import android.widget.CompoundButton;
import com.renroza.salesdiary.deliveryplan.ExpenseAdapter;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.monthlyplan.MonthlyplanAdapter;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.location.Location;
import android.view.WindowManager;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.stocks.StockChangeRequestDB;
import com.google.android.gms.maps.model.LatLng;
import in.renroza.base.utils.DrawerItem;
import android.os.AsyncTask;

/**
 * Fragment that shows van-sale figures through many views and totals. The methods below build
 * printable item text, fill the van asset card and collect stock quantities to return to the DC.
 */
/**
 * Fragment that inflates van_sale_eod, binds its views, sets fonts and feature-driven visibility,
 * loads data, and wires the share, EOD and return-stock actions along with its own back handling.
 */
/*
 * Handles end-of-day closing of a van sale: stock transfer, completing the sale,
 * attendance and expense updates, and building order summaries.
 */
/**
 * Fragment state used to turn an XML layout of end-of-day sections into plain text. Each field
 * below is only read by the section tag that prints it.
 */
/**
 * Fragment for the end-of-day view of the van sale identified by vansale_id. It approves the EOD
 * and shares its summaries as text, an image, a load-in print or a custom template.
 */
/**
 * Fragment for the van sale end of day. It can share the day's orders per distributor, format
 * activity rows as shareable text, and return the remaining van stock as a delivered primary
 * order.
 */
/**
 * Fragment that builds the end-of-day van sale summary for one user and one schedule date.
 */
/**
 * End-of-day screen for one van sale. It shows worked time, monthly performance, collections by
 * payment type, expenses and per-product stock totals.
 */
/**
 * End-of-day screen for a van sale session. It raises stock disputes, picks a beat for allowances,
 * records expenses and checks whether EOD may be marked.
 */
public class VanSaleEOD extends BaseFragment {

    String eodType, eodRemarks, eodReason;
    public JSONArray stock_json;
    LinearLayout schedule_lyt, distanceSuggestionLyt, van_asset_detail_card, deviation_heading_lyt;
    private LinearLayout approved_lyt, productDetailCard;
    RelativeLayout eodShare;
    View mView;
    Context context;
    ImageView eodIcon;
    private ImageView syncIndicator;
    TextView eodTitle, indicator, tvSalesman, tvSample, tvTotalDeviation, tvDate, tvDay, tvTotal, tvPending, tvUserCmt, tvApproverCmt, tvBalanceAmount, tvApprovedBy, tvApprovedDate,
            tvProductName, tvAssetTotalClosing, tvTotalAssetOpening, tvSecondaySalesTarget, tvSecondaySalesPerformance, tvMonthPerf, tvTotalAmount, tvCashAmount, tvChequeAmount, tvDebitCardAmount,
            tvCreditCardAmount, tvNetBankingAmount, tvUpiAmt, tvReturn, tvReusable, tvGrandTotal,
            tvTotalOutstandingAmount, tvTotalOpening, tvTotalLoadIn, tvTotalClosing, tvTotalDamage, tvAttendance, tvStartTime, tvPayableAmt, tvReturnAmt, unscheduledOrderText, unscheduledCount;
    TextView tvBalance, tvCash, tvCheque, tvDebitCard, tvCreditCard, tvNetBanking, txvUpiAmt, tvTotalOutstanding, txvSecondaySalesPerformance, txvtravelDistance, txvtravelTime,
            tvOutstanding, tvWorkedHours, txvWorkedHours, tvtravelDistance, tvtravelTime, tvEndTime, tvCollection, tvOrdered, txvApprovedDate, txvApprovedBy, txvStartTime, txvEndTime,
            tvExpences, tvReconcileAmt, tvTotalReconcileAmt, txvUserCmt, txvApproverCmt, txvSecondaySalesTarget,
            tvOldPaymentAmt, tvoldDebitCard, tvoldCreditCard, tvoldNetBanking, tvOldPaymentUpiAmt, tvOldPaymentChequeAmt,
            tvoldDebitCardAmount, tvoldCreditCardAmount, tvoldNetBankingAmount, txvOldPaymentAmtCash, txvMonthPerformance, txvmonthTarget,
            txvOldPaymentUpiAmt, txvOldPaymentChequeAmt, tvTotalPayableAmt, tvTotalReturnAmt, tvTotalSample, tvTotalReturn, tvTotalOrdered, tvTotalReusable, tvTotalPromo, tvApproval;
    ListView beatplan_list;
    RecyclerView expenseList, rvProductList, rvVanAssetList;
    LinearLayout promo_lyt, oldCollectionCreditCardLayout, oldCollectionDebitCardLayout, oldCollectionNetBankingLayout, old_payment_upi_lyt, old_payment_cheque_lyt, total_deviation_lyt;
    LinearLayout return_heading_lyt, sample_heading_lyt, layoutTotal, paymentLyt, collectionCreditCardLayout, collectionDebitCardLayout, collectionNetBankingLayout, expenseLyt, old_payment_lyt;
    LinearLayout collectionChequeLayout, reconcile_amount_lyt, upi_lyt, return_amount_lyt, partialPrimaryOrderProdList;
    LinearLayout outstandingLyt, monthPerformanceLtyt, reusable_heading_lyt, total_return_lyt, total_sample_lyt, total_promo_lyt, total_reusable_lyt;
    private LinearLayout unscheduledLyt;
    LinearLayout travelledDistanceLyt;
    RoundCornerProgressBar progressSecondaySales;
    LinearLayoutManager mProductsLinearLayoutManager;
    RelativeLayout layoutEOD;
    LinearLayout layoutLoader;
    /**
     * Written by the work callable in closingVansale and read by its completion callable to choose
     * between loading data and showing the failure dialog.
     */
    /**
     * Success flag shared between the background step and its completion callback.
     */
    boolean feature_eod_type, feature_return_stock_to_dc, downloadDataBeforeEod;
    private boolean supplierTerritorySyncCalled;
    /**
     * The secondary target and progress strings are appended as-is by the sec_sales section. No
     * formatting is applied here.
     */
    String startTime, endTime, workedTime, serverStartTime, serverEndTime, customSecondaryMonthlyTarget,
            customSecondaryMonthlyAchieved, customSecondaryMonthlyProgress, customSecondaryPlannedTarget;
    /**
     * Restricts the sec_categ_list queries to orders of this van sale, together with the current
     * user.
     */
    int vansale_id, totalExpense;
    private int userid;
    Button returnStock, returnStockToDC;
    /**
	 * Filled by selectPrimaryProductInSequence and sent as-is by the stock-wise share. It must be
	 * non-null before that method runs.
	 */
    // summary of all data selected
    StringBuilder productData, monthData;
    private StringBuilder beatPlanIds, beatNames;
    /**
     * The route_list section prints one block per row. It must be assigned before that tag is
     * rendered.
     */
    List<OEDataRow> products_list, scheduleList;
    OEDataRow vansaleRow;
    String time, productListIds;
    ComboCartObject cartobj;
    String cash = "0.00";
    String payment_date = "";
    /**
     * The payment strings are appended verbatim by their payment_* tags. A null field prints as
     * the text "null".
     */
    private String oldPayment, paymentBalance, paymentCheque, paymentCash, paymentTotal;
    /**
     * Must be in the day format that strftime('%Y-%m-%d') produces, such as 2024-03-05. The order
     * and activity filters compare it as a string, and the date section parses it with
     * OEDate.androidDayFormat.
     */
    /**
     * Compared as text with strftime('%Y-%m-%d', ...), so it must be in yyyy-MM-dd form to match
     * any rows.
     */
    private String selectedProductName, shareData, vansaleScheduleDate;
    private int selectedProductID, selectedReasonID;
    private String selectedReasonName;
    private OEDataRow selectedProductRowDispute;
    private Object selectedDistId;
    private String territory_ids;
    private Integer supplier_territory_id;
    /**
     * Only the "status" section reads this. It must be true for "Completed" to be printed.
     */
    boolean checkVansale, eodMarked;
    int supplier_id;
    HashMap<Integer, Integer> partialStock;
    VanSaleProductAdapter vanSaleProductAdapter;
    Integer totalLoadIn, totalOpening, totalClosing, totalOrdered, totalDamaged, totalReturn, totalReusable, totalSample, totalPromo, totalDeviation, totalComputedClosing, totalComputedDeviation;
    double cash_amount, cash_tcs_from_orders, totalCredit;
    double cash_amount_from_orders, credit_amount_from_payments;
    /**
     * When true, EoD first returns the leftover van stock to the supplier as a delivered primary
     * order.
     */
    boolean returnPendingStock;
    List<OEDataRow> beatActivityType;
    List<OEDataRow> expenseMasterRows;
    long selectedMasterID;

    double daValue, taValue, saValue;
    String expPolicyID;

    CheckBox return_stock_to_dc, chk_update_stock;

    private int daExpID, stayExpID, taExpID;
    private String user1ID, user2ID;

    /**
     * Every Integer total starts at 0 and not null, so it can be unboxed in arithmetic without a
     * NullPointerException. The String targets start as "0" so they can be parsed or shown before
     * any data arrives.
     */
    public VanSaleEOD() {
        totalLoadIn = 0;
        totalOpening = 0;
        totalClosing = 0;
        totalOrdered = 0;
        totalDamaged = 0;
        totalReusable = 0;
        totalReturn = 0;
        totalSample = 0;
        totalPromo = 0;
        totalDeviation = 0;
        totalComputedClosing = 0;
        totalComputedDeviation = 0;
        eodMarked = false;
        territory_ids = "";
        checkVansale = true;
        supplier_id = 0;
        cash_amount = 0.0;
        cash_amount_from_orders = 0.0;
        cash_tcs_from_orders = 0.0;
        credit_amount_from_payments = 0.0;
        beatActivityType = new ArrayList<>();
        productListIds = "";
        partialStock = new HashMap<>();
        time = "N/A";
        returnPendingStock = false;
        expenseMasterRows = new ArrayList<>();
        selectedMasterID = 0L;
        daValue = 0.0;
        taValue = 0.0;
        saValue = 0.0;
        expPolicyID = "0";
        daExpID = 0;
        stayExpID = 0;
        taExpID = 0;
        user1ID = "0";
        user2ID = "0";
        customSecondaryMonthlyTarget = "0";
        customSecondaryMonthlyAchieved = "0";
        customSecondaryMonthlyProgress = "0";
        customSecondaryPlannedTarget = "0";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supplierTerritorySyncCalled = false;
        // Both feature flags are read once per creation; changing the module config needs the
        // fragment to be recreated to take effect.
        feature_return_stock_to_dc = ModulesConfig.IsInstalled("feature_return_stock_to_dc", mContext);
        feature_eod_type = ModulesConfig.IsInstalled("feature_eod_type", mContext);
    }


    /**
     * Builds the printable item block for one order, using only lines whose product_uom_qty is not
     * 0. It returns an empty string when no such line exists.
     */
    private static String ShowProducts(Context c, Integer order_id) throws Exception {
        String results = "";
        List<OEDataRow> rows = new OrderItemDB(c).select("order_id = ?  and product_uom_qty != 0 ", new String[]{"" + order_id});
        if (rows.size() > 0) {
            for (OEDataRow row : rows) {
                String productName = "";

                //--------------- Free product handling for Print start -------------------------
                String focProduct = "";
                // A free line takes its suffix from the order line whose product_id matches its
                // foc_product_id. If any lookup throws, the suffix becomes "ERR" and the search
                // stops.
                if (row.getBoolean("foc")) {
                    for (OEDataRow orderItemDataRow : rows) {
                        try {
                            if (row.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(orderItemDataRow.getM2ORecord("product_id").getValue())) {
                                focProduct = OEM2ORecord.CheckMany2OneFieldData(orderItemDataRow, "product_id", "default_code");
                                break;
                            } else {
                                focProduct = "";
                            }
                        } catch (Exception e) {
                            focProduct = "ERR";
                            break;
                        }
                    }
                } else if (row.hasField("type") && row.getString("type").equalsIgnoreCase("damaged") && row.hasField("foc_product_id") && row.getM2ORecord("foc_product_id").getValue() != null) {
                    focProduct = OEM2ORecord.CheckMany2OneFieldData(row, "foc_product_id", "default_code");
                }
                //--------------- Free product handling for Print end -------------------------

                //------ product name start
                if (focProduct.equalsIgnoreCase("")) { // no free product
                    productName = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "default_code");
                } else {
                    productName = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "default_code") + " (" + focProduct + ")";
                }
                // With both print flags, the code is kept and the name is appended after it. With
                // only the name flag, the name replaces the code but the free suffix is kept.
                if (ModulesConfig.IsInstalled("feature_print_product_name", c)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", c)) {
                        productName += " " + OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name");
                    } else if (focProduct.equalsIgnoreCase("")) { // no free product
                        productName = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name");
                    } else {
                        productName = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name") + " (" + focProduct + ")";
                    }
                }
                //------ product name end

                // product discount and taxes start
                String productDisc = "";
                // The product of price and percent is rounded before it is divided by 100. For
                // example, price_unit 50 and discount 10 give "Disc : 5.0 (10.0%)".
                if (row.hasField("discount") && row.getFloat("discount") > 0) {
                    productDisc = "\nDisc : " + MathHelper.roundFloat(row.getFloat("price_unit") * row.getFloat("discount")) / 100 + " (" + MathHelper.roundFloat(row.getFloat("discount")) + "%)";
                }
                String tax = "", print_result;
                float totalTax = row.getFloat("price_tax");
                if (totalTax > 0) {
                    tax = "\n" +
                            "Tax : " + MathHelper.roundFloat(row.getFloat("price_tax"));
                }
                // product discount and taxes end

                // product line item start
                if (totalTax > 0) {
                    print_result = "\n[" + productName + "]\n" +
                        row.getInt("product_uom_qty") +
                            " " +
                            OEM2ORecord.CheckMany2OneFieldData(row, "product_uom") +
                            "@" +
                            (MathHelper.round(row.getDouble("price_unit") -
                                    ((row.getDouble("price_unit") * row.getDouble("discount")) / 100), 2) + row.getDouble("fixed_cost")) +
                        tax + productDisc + "\n" +
                            "Value : " +
                        MathHelper.roundFloat(row.getFloat("price_total")) +
                            "\n";
                } else {
                    print_result = "\n[" + productName + "]\n" +
                            row.getInt("product_uom_qty") +
                            " " +
                            OEM2ORecord.CheckMany2OneFieldData(row, "product_uom") +
                            "@" +
                            MathHelper.roundFloat(row.getFloat("price_unit") + row.getFloat("fixed_cost")) +
                            productDisc + "\n" +
                            "Value : " +
                            MathHelper.roundFloat(row.getFloat("price_total")) +
                            "\n";
                }
                // product line item end

                // product hsn to print start
                String hsn = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "hsn");
                // The HSN line is left out when the value is null, empty or the literal text
                // "null".
                if (hsn != null && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                    try {
                        print_result = print_result.concat(
                                "HSN : " + hsn + "\n"
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // product hsn to print end

                results = results.concat(print_result);
            }
        } else {
            TextView items = new TextView(c);
            items.setText("NO ITEMS");
            items.setTextSize(16);
            items.setPadding(5, 5, 5, 5);
            items.setTypeface(null, Typeface.BOLD);
        }

        return results;
    }

    /**
     * Fills the asset card from config_json.assets only when feature_van_asset is installed. The
     * card is still shown when config_json or assets is absent, leaving the total texts as they
     * were.
     */
    private void displayVanAsset() {
        if (ModulesConfig.IsInstalled("feature_van_asset", context)) {
            if (vansaleRow.hasField("config_json")) {
                if (vansaleRow.getJSON("config_json").has("assets")) {
                    try {
                        JSONArray assetDetailsArray = vansaleRow.getJSON("config_json").getJSONArray("assets");
                        List<OEDataRow> rows = new ArrayList<>();
                        // These local totals shadow the Integer fields of the same name, so the
                        // stock totals are not changed here.
                        int totalOpening = 0, totalClosing = 0;
                        for (int j = 0; j < assetDetailsArray.length(); j++) {
                            OEDataRow row = new OEDataRow();
                            row.put("id", (assetDetailsArray.getJSONObject(j)).getInt("id"));
                            row.put("name", (assetDetailsArray.getJSONObject(j)).getString("name"));
                            row.put("opening", (assetDetailsArray.getJSONObject(j)).getInt("opening"));
                            totalOpening += row.getInt("opening");
                            // An asset with no closing entry counts as 0 closing, so its full
                            // opening shows as a gap.
                            if ((assetDetailsArray.getJSONObject(j)).has("closing")) {
                                row.put("closing", (assetDetailsArray.getJSONObject(j)).getInt("closing"));
                            } else {
                                row.put("closing", 0);
                            }
                            totalClosing += row.getInt("closing");
                            rows.add(row);
                        }
                        // The adapter and layout manager are set only when at least one asset
                        // exists; an empty array leaves any earlier list in place but still writes
                        // 0 totals.
                        if (rows.size() > 0) {
                            VanSaleEODAssetAdapter assetAdapter = new VanSaleEODAssetAdapter(context, rows);
                            rvVanAssetList.setAdapter(assetAdapter);
                            rvVanAssetList.setNestedScrollingEnabled(false);
                            assetAdapter.notifyDataSetChanged();
                            LinearLayoutManager assetLayoutManager = new LinearLayoutManager(mContext);
                            rvVanAssetList.setLayoutManager(assetLayoutManager);
                        }
                        tvTotalAssetOpening.setText(String.valueOf(totalOpening));
                        tvAssetTotalClosing.setText(String.valueOf(totalClosing));
                    } catch (JSONException e) {
                        // Malformed asset JSON is rethrown unchecked rather than leaving the card
                        // half filled.
                        throw new RuntimeException(e);
                    }
                }
            }
            van_asset_detail_card.setVisibility(View.VISIBLE);
        } else {
            van_asset_detail_card.setVisibility(View.GONE);
        }
    }

    //Return Stock
    private void showReturnStockToDCPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.stock_return_popup, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        ImageView closePopup = (ImageView) popupView.findViewById(R.id.closePopUp);
        RecyclerView productRecyclerView = (RecyclerView) popupView.findViewById(R.id.productsList);
        Button submitStockDispute = (Button) popupView.findViewById(R.id.submitStockDispute);


        // Clearing the dim here is repeated by the dismiss listener; both leave the alpha at 0.
        closePopup.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                final AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        try {
            int qty = 0;
            for (OEDataRow row : products_list) {
                // Each product's new_stock is seeded from stock_json: the last matching entry with
                // a positive qty wins, otherwise 0. When stock_json is null or empty, every
                // product gets 0.
                if (stock_json != null && stock_json.length() > 0) {
                    qty = 0;
                    for (int i = 0; i < stock_json.length(); i++) {
                        if (row.getInt("product_id") == stock_json.getJSONObject(i).getInt("product_id")) {
                            if (stock_json.getJSONObject(i).getInt("qty") > 0) {
                                qty = stock_json.getJSONObject(i).getInt("qty");
                            }
                        }
                    }
                }
                row.put("new_stock", qty);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        VansaleReturnStockAdapter returnStockAdapter = new VansaleReturnStockAdapter(mContext, products_list, true);
        productRecyclerView.setAdapter(returnStockAdapter);
        productRecyclerView.setNestedScrollingEnabled(false);
        returnStockAdapter.notifyDataSetChanged();
        productRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));


        submitStockDispute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // stock_json is rebuilt from scratch, so a product set back to 0 is dropped
                    // rather than kept at its old quantity.
                    stock_json = new JSONArray();
                    for (OEDataRow stockRow : products_list) {
                        if (stockRow.hasField("new_stock")) {
                            // Only positive quantities are stored; rows without new_stock are
                            // skipped.
                            if (stockRow.getInt("new_stock") > 0) {
                                //Add child data into list
                                JSONObject row = new JSONObject();
                                row.put("product_id", stockRow.getInt("product_id"));
                                row.put("qty", stockRow.getInt("new_stock"));
                                stock_json.put(row);

                            }
                        }
                    }


                    // Dismissing runs the dismiss listener, which removes the dim.
                    popupWindow.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Set before showing, since PopupWindow applies focusability only when it is shown; focus
        // lets views inside the popup take input and the back key.
        popupWindow.setFocusable(true);
        // The dim is applied to the main frame's foreground and must be reset to 0 whenever the
        // popup closes.
        scope.main().mainframe.getForeground().setAlpha(220); // dim

        // Showing is posted to the drawer layout so it runs after the layout is attached and has a
        // window token.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        // The dim is restored on every dismissal path: close icon, submit, back key or outside
        // touch.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                final AppScope scope = new AppScope(getActivity());
                scope.main().mainframe.getForeground().setAlpha(0); // restore
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Turns on and builds the drawing cache for the whole inflated hierarchy, so a bitmap of
        // it can be read back from mView.
        mView = inflater.inflate(R.layout.van_sale_eod, container, false);
        mView.setDrawingCacheEnabled(true);
        mView.buildDrawingCache(true);

        // context is the host activity. The cheque row check below uses it, while the other
        // feature checks here use mContext.
        context = getActivity();
        tvSalesman = (TextView) mView.findViewById(R.id.tvSalesman);
        tvDate = (TextView) mView.findViewById(R.id.tvDate);
        tvDay = (TextView) mView.findViewById(R.id.tvDay);
        tvCollection = (TextView) mView.findViewById(R.id.tvCollection);
        tvBalance = (TextView) mView.findViewById(R.id.tvBalance);
        tvBalanceAmount = (TextView) mView.findViewById(R.id.tvBalanceAmount);
        tvCheque = (TextView) mView.findViewById(R.id.tvCheque);
        tvChequeAmount = (TextView) mView.findViewById(R.id.tvChequeAmount);
        tvTotal = (TextView) mView.findViewById(R.id.tvTotal);
        tvTotalAmount = (TextView) mView.findViewById(R.id.tvTotalAmount);
        tvOutstanding = (TextView) mView.findViewById(R.id.tvOutstanding);
        tvTotalOutstanding = (TextView) mView.findViewById(R.id.tvTotalOutstanding);
        tvTotalOutstandingAmount = (TextView) mView.findViewById(R.id.tvTotalOutstandingAmount);
        tvExpences = (TextView) mView.findViewById(R.id.tvExpences);
        eodShare = mView.findViewById(R.id.eodShare);


        tvProductName = (TextView) mView.findViewById(R.id.tvProductName);
        tvOrdered = (TextView) mView.findViewById(R.id.tvOrdered);
        tvReturn = (TextView) mView.findViewById(R.id.tvReturn);
        tvPending = (TextView) mView.findViewById(R.id.tvPending);
        tvGrandTotal = (TextView) mView.findViewById(R.id.tvGrandTotal);
        tvTotalOrdered = (TextView) mView.findViewById(R.id.tvTotalOrdered);
        tvTotalLoadIn = (TextView) mView.findViewById(R.id.tvTotalLoadIn);
        tvTotalClosing = (TextView) mView.findViewById(R.id.tvTotalClosing);
        tvTotalReusable = (TextView) mView.findViewById(R.id.tvTotalReusable);
        tvTotalSample = (TextView) mView.findViewById(R.id.tvTotalSample);
        tvTotalDeviation = (TextView) mView.findViewById(R.id.tvTotalDeviation);
        tvTotalPromo = (TextView) mView.findViewById(R.id.tvTotalPromo);
        total_reusable_lyt = (LinearLayout) mView.findViewById(R.id.total_reusable_lyt);
        total_promo_lyt = (LinearLayout) mView.findViewById(R.id.total_promo_lyt);
        total_sample_lyt = (LinearLayout) mView.findViewById(R.id.total_sample_lyt);
        total_deviation_lyt = (LinearLayout) mView.findViewById(R.id.total_deviation_lyt);
        tvReusable = (TextView) mView.findViewById(R.id.tvReusable);
        tvSample = (TextView) mView.findViewById(R.id.tvSample);
        reusable_heading_lyt = (LinearLayout) mView.findViewById(R.id.reusable_heading_lyt);
        sample_heading_lyt = (LinearLayout) mView.findViewById(R.id.sample_heading_lyt);
        deviation_heading_lyt = (LinearLayout) mView.findViewById(R.id.deviation_heading_lyt);
        tvTotalReturn = (TextView) mView.findViewById(R.id.tvTotalReturn);
        total_return_lyt = (LinearLayout) mView.findViewById(R.id.total_return_lyt);
        tvReturn = (TextView) mView.findViewById(R.id.tvReturn);
        return_heading_lyt = (LinearLayout) mView.findViewById(R.id.return_heading_lyt);
        layoutEOD = (RelativeLayout) mView.findViewById(R.id.layoutEOD);
        rvProductList = (RecyclerView) mView.findViewById(R.id.rvProductList);
        layoutLoader = (LinearLayout) mView.findViewById(R.id.layoutLoader);
        layoutTotal = (LinearLayout) mView.findViewById(R.id.layoutTotal);
        tvTotalDamage = (TextView) mView.findViewById(R.id.tvTotalDamaged);

        tvTotalOpening = (TextView) mView.findViewById(R.id.tvTotalOpening);


        expenseList = (RecyclerView) mView.findViewById(R.id.expense_list);
        expenseLyt = (LinearLayout) mView.findViewById(R.id.expense_lyt);
        tvCash = (TextView) mView.findViewById(R.id.tvCash);
        tvCashAmount = (TextView) mView.findViewById(R.id.tvCashAmount);
        paymentLyt = (LinearLayout) mView.findViewById(R.id.payment_lyt);
        reconcile_amount_lyt = (LinearLayout) mView.findViewById(R.id.reconcile_amount_lyt);
        outstandingLyt = (LinearLayout) mView.findViewById(R.id.outstanding_lyt);
        productDetailCard = (LinearLayout) mView.findViewById(R.id.product_detail_card);
        eodIcon = (ImageView) mView.findViewById(R.id.eod_icon);
        eodTitle = (TextView) mView.findViewById(R.id.eod_title);
        indicator = (TextView) mView.findViewById(R.id.indicator);
        unscheduledLyt = (LinearLayout) mView.findViewById(R.id.unscheduled_lyt);
        unscheduledCount = (TextView) mView.findViewById(R.id.unscheduled_count);
        unscheduledOrderText = (TextView) mView.findViewById(R.id.unscheduledOrderText);
        // The configured label gets " :" appended so it reads as a caption in front of
        // unscheduled_count.
        unscheduledOrderText.setText(LabelConfigModel.SecondaryUnscheduledOrder + " :");


        tvTotalPayableAmt = (TextView) mView.findViewById(R.id.tvTotalPayableAmt);
        tvPayableAmt = (TextView) mView.findViewById(R.id.tvPayableAmt);

        tvApproval = (TextView) mView.findViewById(R.id.tvApproval);
        txvApprovedBy = (TextView) mView.findViewById(R.id.txvApprovedBy);
        tvApprovedBy = (TextView) mView.findViewById(R.id.tvApprovedBy);
        txvApprovedDate = (TextView) mView.findViewById(R.id.txvApprovedDate);
        tvApprovedDate = (TextView) mView.findViewById(R.id.tvApprovedDate);
        txvApproverCmt = (TextView) mView.findViewById(R.id.txvApproverCmt);
        tvApproverCmt = (TextView) mView.findViewById(R.id.tvApproverCmt);
        txvUserCmt = (TextView) mView.findViewById(R.id.txvUserCmt);
        tvUserCmt = (TextView) mView.findViewById(R.id.tvUserCmt);
        approved_lyt = (LinearLayout) mView.findViewById(R.id.approved_lyt);
        chk_update_stock = (CheckBox) mView.findViewById(R.id.chk_update_stock);
        returnStock = mView.findViewById(R.id.returnStock);
        schedule_lyt = (LinearLayout) mView.findViewById(R.id.schedule_lyt);
        monthPerformanceLtyt = (LinearLayout) mView.findViewById(R.id.month_performance_lyt);
        tvSecondaySalesPerformance = (TextView) mView.findViewById(R.id.tvSecondaySalesPerformance);
        tvSecondaySalesTarget = (TextView) mView.findViewById(R.id.tvSecondaySalesTarget);
        tvMonthPerf = (TextView) mView.findViewById(R.id.tvMonthPerf);
        progressSecondaySales = (RoundCornerProgressBar) mView.findViewById(R.id.progressSecondaySales);
        txvSecondaySalesTarget = (TextView) mView.findViewById(R.id.txvSecondaySalesTarget);
        txvSecondaySalesPerformance = (TextView) mView.findViewById(R.id.txvSecondaySalesPerformance);
        txvmonthTarget = (TextView) mView.findViewById(R.id.txvmonthTarget);
        txvMonthPerformance = (TextView) mView.findViewById(R.id.txvMonthPerformance);
        tvOldPaymentAmt = (TextView) mView.findViewById(R.id.tvOldPaymentAmt);
        tvOldPaymentUpiAmt = (TextView) mView.findViewById(R.id.tvOldPaymentUpiAmt);
        tvOldPaymentChequeAmt = (TextView) mView.findViewById(R.id.tvOldPaymentChequeAmt);
        txvOldPaymentAmtCash = (TextView) mView.findViewById(R.id.txvOldPaymentAmtCash);
        txvOldPaymentUpiAmt = (TextView) mView.findViewById(R.id.txvOldPaymentUpiAmt);
        txvOldPaymentChequeAmt = (TextView) mView.findViewById(R.id.txvOldPaymentChequeAmt);
        old_payment_lyt = (LinearLayout) mView.findViewById(R.id.old_payment_lyt);
        old_payment_cheque_lyt = (LinearLayout) mView.findViewById(R.id.old_payment_cheque_lyt);
        old_payment_upi_lyt = (LinearLayout) mView.findViewById(R.id.old_payment_upi_lyt);
        syncIndicator = (ImageView) mView.findViewById(R.id.syncIndicator);
        collectionChequeLayout = (LinearLayout) mView.findViewById(R.id.collectionChequeLayout);
        tvAttendance = (TextView) mView.findViewById(R.id.tvAttendance);
        tvWorkedHours = (TextView) mView.findViewById(R.id.tvWorkedHours);
        tvEndTime = (TextView) mView.findViewById(R.id.tvEndTime);
        tvStartTime = (TextView) mView.findViewById(R.id.tvStartTime);
        txvWorkedHours = (TextView) mView.findViewById(R.id.txvWorkedHours);
        txvEndTime = (TextView) mView.findViewById(R.id.txvEndTime);
        txvStartTime = (TextView) mView.findViewById(R.id.txvStartTime);

        return_amount_lyt = (LinearLayout) mView.findViewById(R.id.return_amount_lyt);
        tvReturnAmt = (TextView) mView.findViewById(R.id.tvReturnAmt);
        tvTotalReturnAmt = (TextView) mView.findViewById(R.id.tvTotalReturnAmt);
        tvReconcileAmt = (TextView) mView.findViewById(R.id.tvReconcileAmt);
        tvTotalReconcileAmt = (TextView) mView.findViewById(R.id.tvTotalReconcileAmt);
        beatplan_list = (ListView) mView.findViewById(R.id.beatplan_list);
        van_asset_detail_card = (LinearLayout) mView.findViewById(R.id.van_asset_detail_card);
        rvVanAssetList = (RecyclerView) mView.findViewById(R.id.rvVanAssetList);
        tvTotalAssetOpening = (TextView) mView.findViewById(R.id.tvTotalAssetOpening);
        tvAssetTotalClosing = (TextView) mView.findViewById(R.id.tvAssetTotalClosing);
        collectionNetBankingLayout = (LinearLayout) mView.findViewById(R.id.collectionNetBankingLayout);
        tvNetBanking = (TextView) mView.findViewById(R.id.tvNetBanking);
        tvNetBankingAmount = (TextView) mView.findViewById(R.id.tvNetBankingAmount);

        upi_lyt = (LinearLayout) mView.findViewById(R.id.upi_lyt);
        tvUpiAmt = (TextView) mView.findViewById(R.id.tvUpiAmt);
        txvUpiAmt = (TextView) mView.findViewById(R.id.txvUpiAmt);

        collectionDebitCardLayout = (LinearLayout) mView.findViewById(R.id.collectionDebitCardLayout);
        tvDebitCard = (TextView) mView.findViewById(R.id.tvDebitCard);
        tvDebitCardAmount = (TextView) mView.findViewById(R.id.tvDebitCardAmount);

        collectionCreditCardLayout = (LinearLayout) mView.findViewById(R.id.collectionCreditCardLayout);
        tvCreditCard = (TextView) mView.findViewById(R.id.tvCreditCard);
        tvCreditCardAmount = (TextView) mView.findViewById(R.id.tvCreditCardAmount);

        oldCollectionNetBankingLayout = (LinearLayout) mView.findViewById(R.id.oldCollectionNetBankingLayout);
        tvoldNetBanking = (TextView) mView.findViewById(R.id.tvoldNetBanking);
        tvoldNetBankingAmount = (TextView) mView.findViewById(R.id.tvoldNetBankingAmount);

        oldCollectionDebitCardLayout = (LinearLayout) mView.findViewById(R.id.oldCollectionDebitCardLayout);
        tvoldDebitCard = (TextView) mView.findViewById(R.id.tvoldDebitCard);
        tvoldDebitCardAmount = (TextView) mView.findViewById(R.id.tvoldDebitCardAmount);

        oldCollectionCreditCardLayout = (LinearLayout) mView.findViewById(R.id.oldCollectionCreditCardLayout);
        tvoldCreditCard = (TextView) mView.findViewById(R.id.tvoldCreditCard);
        tvoldCreditCardAmount = (TextView) mView.findViewById(R.id.tvoldCreditCardAmount);

        travelledDistanceLyt = (LinearLayout) mView.findViewById(R.id.travelledDistanceLyt);
        distanceSuggestionLyt = (LinearLayout) mView.findViewById(R.id.distanceSuggestionLyt);

        tvtravelDistance = (TextView) mView.findViewById(R.id.tvtravelDistance);
        txvtravelDistance = (TextView) mView.findViewById(R.id.txvtravelDistance);

        tvtravelTime = (TextView) mView.findViewById(R.id.tvtravelTime);
        txvtravelTime = (TextView) mView.findViewById(R.id.txvtravelTime);

        return_stock_to_dc = (CheckBox) mView.findViewById(R.id.return_stock_to_dc);
        returnStockToDC = mView.findViewById(R.id.returnStockToDC);

        // Sets the starting state: loader shown, product list and totals hidden, reconcile and
        // return amount rows hidden. These lines run before LoadData(), so any visibility set
        // during loading takes precedence.
        reconcile_amount_lyt.setVisibility(View.GONE);
        return_amount_lyt.setVisibility(View.GONE);
        layoutLoader.setVisibility(View.VISIBLE);
        rvProductList.setVisibility(View.GONE);
        layoutTotal.setVisibility(View.GONE);

        // createFromAsset throws a RuntimeException when the file is not among the app assets, so
        // these paths must match fonts shipped under assets/fonts.
        Typeface semiboldCondensed = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface boldCondensed = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

        // The heading text comes from LabelConfigModel rather than a fixed string, so it follows
        // the configured label.
        tvOrdered.setText(LabelConfigModel.VansaleCarryOver);

        // The simple retailer UI drops this heading and its load-in total.
        if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext)) {

            tvOrdered.setVisibility(View.GONE);
            tvTotalLoadIn.setVisibility(View.GONE);
        }
        tvSalesman.
                setTypeface(semiboldCondensed);
        tvDate.setTypeface(semiboldCondensed);
        tvDay.setTypeface(semiboldCondensed);
        tvCollection.setTypeface(boldCondensed);
        tvAttendance.setTypeface(boldCondensed);
        tvWorkedHours.setTypeface(semiboldCondensed);
        tvEndTime.setTypeface(semiboldCondensed);
        tvStartTime.setTypeface(semiboldCondensed);
        txvEndTime.setTypeface(semiboldCondensed);
        txvStartTime.setTypeface(semiboldCondensed);
        tvBalance.setTypeface(semiboldCondensed);
        tvBalanceAmount.setTypeface(semiboldCondensed);
        tvCheque.setTypeface(semiboldCondensed);
        tvChequeAmount.setTypeface(semiboldCondensed);
        tvTotal.setTypeface(semiboldCondensed);
        tvTotalAmount.setTypeface(semiboldCondensed);
        tvOutstanding.setTypeface(boldCondensed);
        tvTotalOutstanding.setTypeface(semiboldCondensed);
        tvTotalOutstandingAmount.setTypeface(semiboldCondensed);
        tvExpences.setTypeface(boldCondensed);
        tvPayableAmt.setTypeface(semiboldCondensed);
        tvReturnAmt.setTypeface(semiboldCondensed);
        tvOldPaymentAmt.setTypeface(semiboldCondensed);
        tvOldPaymentUpiAmt.setTypeface(semiboldCondensed);
        tvOldPaymentChequeAmt.setTypeface(semiboldCondensed);
        tvReconcileAmt.setTypeface(semiboldCondensed);
        tvProductName.setTypeface(boldCondensed);
        tvOrdered.setTypeface(boldCondensed);
        tvReturn.setTypeface(boldCondensed);
        tvPending.setTypeface(boldCondensed);
        tvGrandTotal.setTypeface(boldCondensed);
        tvTotalOrdered.setTypeface(boldCondensed);
        tvTotalOpening.setTypeface(boldCondensed);
        tvTotalClosing.setTypeface(boldCondensed);
        tvTotalPayableAmt.setTypeface(semiboldCondensed);
        tvTotalReturnAmt.setTypeface(semiboldCondensed);
        txvOldPaymentAmtCash.setTypeface(semiboldCondensed);
        txvOldPaymentUpiAmt.setTypeface(semiboldCondensed);
        txvOldPaymentChequeAmt.setTypeface(semiboldCondensed);
        tvTotalDamage.setTypeface(boldCondensed);
        tvCash.setTypeface(semiboldCondensed);
        tvCashAmount.setTypeface(semiboldCondensed);

        tvTotalLoadIn.setTypeface(boldCondensed);
        tvTotalReusable.setTypeface(boldCondensed);
        tvTotalSample.setTypeface(boldCondensed);
        tvTotalDeviation.setTypeface(boldCondensed);
        tvReusable.setTypeface(boldCondensed);
        tvSample.setTypeface(boldCondensed);

        tvTotalReturn.setTypeface(boldCondensed);
        tvReturn.setTypeface(boldCondensed);
        tvApproval.setTypeface(semiboldCondensed);
        txvApprovedBy.setTypeface(semiboldCondensed);
        tvApprovedBy.setTypeface(semiboldCondensed);
        txvApprovedDate.setTypeface(semiboldCondensed);
        tvApprovedDate.setTypeface(semiboldCondensed);
        txvApproverCmt.setTypeface(semiboldCondensed);
        tvApproverCmt.setTypeface(semiboldCondensed);
        txvUserCmt.setTypeface(semiboldCondensed);
        tvUserCmt.setTypeface(semiboldCondensed);

        tvSecondaySalesPerformance.setTypeface(boldCondensed);
        tvSecondaySalesTarget.setTypeface(boldCondensed);
        txvSecondaySalesTarget.setTypeface(semiboldCondensed);
        tvMonthPerf.setTypeface(boldCondensed);
        txvSecondaySalesPerformance.setTypeface(semiboldCondensed);
        txvmonthTarget.setTypeface(semiboldCondensed);
        txvMonthPerformance.setTypeface(boldCondensed);

        tvNetBanking.setTypeface(semiboldCondensed);
        tvNetBankingAmount.setTypeface(semiboldCondensed);

        tvUpiAmt.setTypeface(semiboldCondensed);
        txvUpiAmt.setTypeface(semiboldCondensed);


        tvDebitCard.setTypeface(semiboldCondensed);
        tvDebitCardAmount.setTypeface(semiboldCondensed);

        tvCreditCard.setTypeface(semiboldCondensed);
        tvCreditCardAmount.setTypeface(semiboldCondensed);

        // The reusable heading and total show when either reuse feature is installed. Both
        // features must be absent for them to be hidden.
        if (ModulesConfig.IsInstalled("feature_return_reuse", mContext) || ModulesConfig.IsInstalled("feature_replace_reuse", mContext)) {
            reusable_heading_lyt.setVisibility(View.VISIBLE);
            total_reusable_lyt.setVisibility(View.VISIBLE);
        } else {
            reusable_heading_lyt.setVisibility(View.GONE);
            total_reusable_lyt.setVisibility(View.GONE);
        }
        // The return heading and its total are shown or hidden together, so the column and its
        // total always match.
        if (ModulesConfig.IsInstalled("feature_productreturn", mContext)) {
            return_heading_lyt.setVisibility(View.VISIBLE);
            total_return_lyt.setVisibility(View.VISIBLE);
        } else {
            return_heading_lyt.setVisibility(View.GONE);
            total_return_lyt.setVisibility(View.GONE);
        }

        // Shown unconditionally, unlike the optional sections toggled above.
        unscheduledLyt.setVisibility(View.VISIBLE);
        // This runs before the return stock checks below, which read eodMarked and vansaleRow.
        // Moving it after them would make those checks see whatever the fields held before
        // loading.
        LoadData();
        eodShare.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                showDetailsPopup(getActivity());
            }
        });


        // The cheque collection row is hidden for the simple retailer UI. Nothing here makes it
        // visible again.
        if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
            collectionChequeLayout.setVisibility(View.GONE);

        }


        // The return stock button is offered only when feature_partial_return_stock is installed
        // and eodMarked is false. Otherwise it is hidden.
        if (ModulesConfig.IsInstalled("feature_partial_return_stock", mContext) && eodMarked == false) {
            returnStock.setVisibility(View.VISIBLE);
            returnStock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showReturnStockPopup();
                }
            });
        } else {
            returnStock.setVisibility(View.GONE);
        }

        // This runs after the feature check, so a completed row hides the button even when the
        // check above showed it. The match ignores case, so "Complete" also hides it. vansaleRow
        // must be non-null here.
        if (vansaleRow.hasField("state") && vansaleRow.getString("state").equalsIgnoreCase("complete")) {
            returnStock.setVisibility(View.GONE);
        }

        // With feature_auto_generate_expense installed, a tap branches on the number of schedule
        // rows. Exactly one row copies its ta, da and sa into the fields before eodClick(). More
        // than one row asks the user to pick through showBeatPickerPopup. Zero rows go straight to
        // eodClick(). scheduleList must be non-null by the time of the tap, because size() is
        // called on it without a guard.
        layoutEOD.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                if (ModulesConfig.IsInstalled("feature_auto_generate_expense", mContext)) {
                    if (scheduleList.size() == 1) {

                        OEDataRow row = scheduleList.get(0);
                        // Each value is copied only when the row has that field. A missing field
                        // leaves the earlier taValue, daValue or saValue in place rather than
                        // resetting it to zero.
                        if (row.hasField("ta"))
                            taValue = row.getDouble("ta");
                        if (row.hasField("da"))
                            daValue = row.getDouble("da");
                        if (row.hasField("sa"))
                            saValue = row.getDouble("sa");
                        eodClick();
                    } else if (scheduleList.size() > 1) {
                        showBeatPickerPopup(scheduleList);
                    } else {
                        eodClick();
                    }
                } else {
                    eodClick();
                }
            }
        });
        // Opts this fragment into options menu callbacks from the host activity.
        setHasOptionsMenu(true);

        SetAdditionalMenuButton();
        // The callback is enabled from the start. On back it first clears itself with
        // setOnBackPressed(null, null) and only then pops the back stack, so the handler does not
        // stay registered after this fragment leaves.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                scope.main().setOnBackPressed(null, null);
                scope.main().getSupportFragmentManager().popBackStack();
                return;

            }
        }, requireActivity());

        return mView;
    }

    /**
     * Runs the end-of-day sync for the van sale. The steps run in a fixed order (tracks,
     * attendance, beat orders, van sale, beat schedule), and the first failing step ends the run
     * with downloadDataBeforeEod left false.
     */
    private void closingVansale(){


        // Reset so that a Resync starts from false and cannot reuse a success left over from an
        // earlier run.
        downloadDataBeforeEod = false;

        FirebasePerformance perf = FirebasePerformance.getInstance();
        // Each call, including every Resync, starts a new trace. The "downloadsuccess" attribute
        // starts as "false" and is overwritten with the real outcome when the run completes.
        final Trace myTrace = perf.newTrace("ClosingVansale");
        myTrace.putAttribute("ckey", OEUser.current(context).getCompanyKey());
        myTrace.putAttribute("downloadsuccess", "false");

        myTrace.start();

        PerformAsyncTask(context, "Closing Vansale",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        boolean sotrackuploadsuccess;
                        try {
                            sotrackuploadsuccess = SalesOfficerTrackService.uploadTracks(new SalesOfficerTrackDB(
                                    context), context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            downloadDataBeforeEod = false;
                            return null;
                        }

                        try {
                            HrAttendanceService
                                    .UploadAttendance(context);
                        } catch (Exception e) {
                            downloadDataBeforeEod = false;
                            return null;
                        }

                        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(
                                context);
                        // Rows with id < 0 trigger an upload. The check is repeated afterwards,
                        // and if any such row is still left, the close is aborted.
                        if (beatOrdersDB.selectRaw("id < 0 ")
                                .size() > 0) {

                            BeatOrdersService.PerformUpload(context);
                            if (new BeatOrdersDB(
                                    context)
                                    .selectRaw(
                                            "id < 0 ")
                                    .size() > 0) {

                                downloadDataBeforeEod = false;
                                return null;
                            }
                        }


// Upload van sale
                        ArrayList<Integer> vsi = new ArrayList<Integer>();
                        vsi.add(vansale_id);
                        try {
                            VanSaleDB.performUpload(context);

                        } catch (Exception e) {
                            e.printStackTrace();
                            downloadDataBeforeEod = false;
                            return null;
                        }



                        /*syncing data of beat schedule*/
                        String beatScheduleSync = BeatScheduleService.performSync(context, vansaleScheduleDate);
                        // Only this exact message counts as a failure. Any other returned text
                        // lets the close continue.
                        if(beatScheduleSync.equalsIgnoreCase("Error syncing beat Schedule data with server!")){
                            downloadDataBeforeEod = false;
                            return null;
                        }

                        // Only the track upload result decides success here. The other steps can
                        // only abort the run, through an exception, leftover rows or the error
                        // message.
                        downloadDataBeforeEod = (sotrackuploadsuccess ? true : false);

                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {


                        myTrace.putAttribute("downloadsuccess", String.valueOf(downloadDataBeforeEod));
                        myTrace.putAttribute("unsynceddata", String.valueOf(true));
                        Log.d("sync before eod compl",Calendar.getInstance().getTime().toString());
                        // A successful upload is not enough on its own. If VanSaleDB still reports
                        // unsynced data, the failure dialog is shown instead of loading data.
                        if (downloadDataBeforeEod == true) {
                            if (!VanSaleDB.unsynceddata(context)) {

                                LoadData();

                            } else {
                                ShowCustomAlertDialog(
                                        mContext,
                                        "EoD Sync Failed",
                                        "Try again with better Internet Connectivity",
                                        "Resync",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {

                                                try {

                                                    // Resync runs the whole sequence again from the
                                                    // start.
                                                    closingVansale();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }, "Close",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Close loads the data even though the sync did not
                                                // complete.
                                                LoadData();
                                            }
                                        });
                            }

                        } else {

                            ShowCustomAlertDialog(
                                    mContext,
                                    "EoD Sync Failed",
                                    "Try again with better Internet Connectivity",
                                    "Resync",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                            try {

                                                closingVansale();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }


                                    }, "Close",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LoadData();
                                        }
                                    });
                        }
                        // Stopped in every branch. The dialogs do not wait for a button press, so
                        // the trace ends before the user chooses.
                        myTrace.stop();
                        return null;
                    }
                });
    }

    /**
     * Runs the pre-EoD sync in the background, then checks mandatory fields and finishes the van
     * sale on the UI callback. With markEod false it only syncs and reloads. Every failed step
     * clears downloadDataBeforeEod and returns early. The callback reads that flag to choose
     * between finishing and offering a resync.
     */
    private void syncBeforeEod(final boolean markEod, final String comment, final JSONObject asset_config_json) {

        // Cleared before the background task starts, so a retry never reuses a success from an
        // earlier run.
        downloadDataBeforeEod = false;

        try {
            LocationTracker.getInstance().CheckLocationUpdateStatus();
        } catch (Exception e) {e.printStackTrace();}

        if (markEod) {
            // Outlets are checked out before syncing, so those checkouts are part of what gets
            // uploaded.
            new AppScope(context).main().checkoutAllOutlets("Check out on EOD Marking");
        }

        // One trace per attempt. It is stopped at the end of the completion callback on both the
        // success and failure paths.
        final Trace myTrace = FirebasePerformance.getInstance().newTrace("VansaleEoDSync");
        myTrace.putAttribute("ckey", OEUser.current(context).getCompanyKey());
        myTrace.start();

        PerformAsyncTask(context, "Syncing updates", new Callable<String>() {
            @Override
            public String call() throws Exception {

                // Set true only once the background step starts. Any early return below sets it
                // back to false, so the callback sees true only when every required step got
                // through.
                downloadDataBeforeEod = true;
                // Orders with activity_id < 0 are re-queried after the upload. Any that remain
                // count as a failed upload and stop the sync.
                List<OEDataRow> ordel_list = new OrdersDB(context).selectRaw("activity_id < 0 ");
                List<OEDataRow> primaryorder_list = new PrimaryOrdersDB(context).selectRaw("activity_id < 0 ");

                if(ordel_list.size() > 0 || primaryorder_list.size() > 0){
                    BeatOrdersService.PerformUpload(context);
                    ordel_list = new OrdersDB(context).selectRaw("activity_id < 0 ");
                    primaryorder_list = new PrimaryOrdersDB(context).selectRaw("activity_id < 0 ");
                    if(ordel_list.size() > 0 || primaryorder_list.size() > 0){
                        downloadDataBeforeEod = false;
                        return null;
                    }
                }

                boolean updateSalesTargetstatus = true;
                if (ModulesConfig.IsInstalled("feature_update_achievements_before_eod", context)) {

                    BeatScheduleDB scheduleDB = new BeatScheduleDB(context);

                    // schedule_date is compared as a 'YYYY-MM-DD' string, so vansaleScheduleDate
                    // must be in that form.
                    List<OEDataRow> schedule_list = new BeatScheduleDB(context).select
                            (" salesman_id = ? and schedule_active = 'true'  and  strftime('%Y-%m-%d',schedule_date) = ? ",
                                    new String[]{OEUser.current(context).getUserId() + "", vansaleScheduleDate});

                    List<Integer> vlist = new ArrayList<>();

                    // With no active schedule for the day, neither server call is made and
                    // updateSalesTargetstatus stays true.
                    if (schedule_list.size() > 0) {

                        for (OEDataRow row : schedule_list) {
                            vlist.add(row.getInt("id"));

                            OdooSyncResponse response = new OdooSyncResponse();
                            JSONObject kwargs = new JSONObject();
                            kwargs.put("beat_plan_id", row.getM2ORecord("beat_plan_id").getID());

                            // The result of this per-plan call does not affect
                            // updateSalesTargetstatus. Only updateDailyGoal below decides it.
                            response = scheduleDB.callMethod("updateScheduleDependencies", kwargs, response);
                            if (response.get().error != null) {

                            } else {
                                if (response.get().result.has("success")) {

                                }
                            }
                        }

                        OdooSyncResponse response = new OdooSyncResponse();
                        JSONObject kwargs = new JSONObject();
                        kwargs.put("schedule_ids", vlist);

                        // Counts as failed on a server error or a result without "success".
                        response = scheduleDB.callMethod("updateDailyGoal", kwargs, response);
                        if (response.get().error != null) {
                            updateSalesTargetstatus = false;
                        } else {
                            if (response.get().result.has("success")) {
                            } else updateSalesTargetstatus = false;
                        }
                        // Retailer upload runs only when schedules were found.
                        RetailerService.PerformUpload(context);
                    }
                }

                // Starts false, so the strict distance check below fails every sync unless
                // feature_fetch_distance_travelled is also installed.
                boolean fetchDistancestatus = false;
                if (ModulesConfig.IsInstalled("feature_fetch_distance_travelled", context)) {

                    try{
                        // The same config_json is written to every schedule in scheduleList and
                        // every track row in the window. Rows are marked UN_SYNCED so they go up
                        // in a later upload.
                        JSONObject config_json = EODSummary.getDistanceWithWayPoints(context, userid,serverStartTime,serverEndTime);
                        OEValues values = new OEValues();
                        values.put("config_json", config_json);

                        if (scheduleList.size() > 0){
                            for (OEDataRow row : scheduleList){
                                new BeatScheduleDB(getActivity()).update(values, row.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                            }
                        }

                        SalesOfficerTrackDB salesOfficerTrackDB = new SalesOfficerTrackDB(context);
                        // Bounds are inclusive and compared as 'YYYY-MM-DD HH:MM:SS' strings.
                        // serverStartTime and serverEndTime must use that exact format for the
                        // comparison to order correctly.
                        List<OEDataRow> trackData = new SalesOfficerTrackDB(mContext).select(" salesofficer_id = ?" +
                                " and strftime('%Y-%m-%d %H:%M:%S',start_date)  >= ?" +
                                " and strftime('%Y-%m-%d %H:%M:%S',start_date)  <= ?",
                                new String[]{userid + "", serverStartTime, serverEndTime});

                        for (OEDataRow trackObj : trackData){
                            salesOfficerTrackDB.update(values,trackObj.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                        }
                        fetchDistancestatus = true;
                    }catch (Exception e){
                        e.printStackTrace();
                        fetchDistancestatus = false;
                    }
                }

                // The strict flags turn the two soft steps above into hard failures. They are
                // checked only after both steps have run, so distance data is already written even
                // when the goal update failed.
                if (ModulesConfig.IsInstalled("feature_strict_update_achievements_before_eod", context)) {
                    if (!updateSalesTargetstatus) {
                        downloadDataBeforeEod = false;
                        return null;
                    }
                }

                if (ModulesConfig.IsInstalled("feature_strict_fetch_distance_travelled", context)) {
                    if (!fetchDistancestatus) {
                        downloadDataBeforeEod = false;
                        return null;
                    }
                }

                boolean download_old_payment = true;

                if (ModulesConfig.IsInstalled("feature_download_old_payment", context)) {
                    // Old payments are fetched from serverStartTime onward. A failed download
                    // aborts the sync.
                    download_old_payment = SaleOrderPaymentDB.downloadOldPayments(context,serverStartTime);
                    if (!download_old_payment){
                        downloadDataBeforeEod = false;
                        return null;
                    }
                }

                List<Object> vansale_ids = new ArrayList<>();
                vansale_ids.add(vansale_id);
                // Failure here always aborts, whichever features are installed.
                boolean VansaleSyncStatus = VanSaleDB.performVansalesSync(context, vansale_ids);

                if (!VansaleSyncStatus) {
                    downloadDataBeforeEod = false;
                    return null;
                }

                // Outstanding balances are refreshed for the retailers of each schedule's beat
                // plan. Schedules without a beat plan are skipped, and the result does not affect
                // the flag.
                for (OEDataRow row : scheduleList) {
                    if (row.getM2ORecord("beat_plan_id").getValue() != null) {
                        List<OEDataRow> beatplanretailerlist = new BeatPlanRetailerDB(context).select("beat_plan_id = ?", new String[]{row.getM2ORecord("beat_plan_id").getID() + ""});
                        List<Object> beatPlanRetailer_ids = new ArrayList<>();
                        for (OEDataRow row1 : beatplanretailerlist)
                            beatPlanRetailer_ids.add(row1.getM2ORecord("retailer_id").getID());
                        CustomerSupplierBalanceDB.GetOutstandingBalance(context, beatPlanRetailer_ids);
                    }
                }

                // Expense sync result is ignored.
                SaleExpenseService.performSyncData(context, false);

                try {
                    // Team leads and companies with feature_too_many_products skip the territory
                    // product download. An exception here fails the whole sync.
                    if (new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                    } else if (!ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                        TerritoryProductDB.DownloadTerritoryProducts(context, new ResTerritoryDB(context).getMyTerritoryIDs());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadDataBeforeEod = false;
                    return null;
                }

                // EoD-only work needs every earlier step to have passed, no unsynced van sale data
                // left, and an actual EoD request.
                if (downloadDataBeforeEod && !VanSaleDB.unsynceddata(context) && markEod) {

                    if (returnPendingStock){

                        try {

                            // Return the remaining van stock to the supplier as a delivered primary order
                            DistributorDB supplierDB = new DistributorDB(context);
                            // The supplier is the distributor row whose id equals the partner of
                            // the van sale's user.
                            int supplierPartnerId = vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID();
                            OEDataRow supplier = supplierDB.select(supplierPartnerId);

                            List<Integer> territory_ids = EODSummary.getSupplierTerritory(context, supplier.getInt("id"));
                            int dummy_retailer_id = 0;

                            // With no supplier territory the return order cannot be placed, so the
                            // sync fails.
                            if (territory_ids.size() <= 0){
                                downloadDataBeforeEod = false;
                                return null;
                            }
                            // Only the first supplier territory is used.
                            int territoryId = territory_ids.get(0);

                            int scheduleID = 0;
                            // Schedule and retailer ids are 0 and the type is "P". The cart is
                            // confirmed as a delivered primary order dated with the van sale's
                            // schedule_date.
                            cartobj = ComboCartObject.Initialize(getActivity(), supplier, scheduleID, dummy_retailer_id, vansaleRow.getString("mid"), territoryId, supplier_id, 0, null, false, "P");
                            cartobj.supplier_territory_id = supplier_territory_id;
                            cartobj.comments = "delivery";
                            cartobj.MarkDelivered = true;
                            cartobj.bundle = new Bundle();
                            cartobj.type = "P";
                            cartobj.bundle.putString("primarysale_date", vansaleRow.getString("schedule_date"));

                            // Must run before ConfirmOrder so the cart is built for this supplier
                            // and territory.
                            ConstructTerritoryProducts(supplier, territoryId,false);

                            cartobj.ConfirmOrder();

                        // Checked by id < 0, unlike the activity_id check on orders at the start.
                        // This includes the primary order just confirmed for the returned stock.
                        if (ModulesConfig.IsInstalled("feature_eod_return", mContext)) {

                        primaryorder_list = new PrimaryOrdersDB(context).selectRaw("id < 0 ");
                        if (primaryorder_list.size() > 0) {
                            PrimaryOrdersService.UploadOrders(context);
                            primaryorder_list = new PrimaryOrdersDB(context).selectRaw("id < 0 ");
                            if (primaryorder_list.size() > 0) {
                                downloadDataBeforeEod = false;
                                return null;
                            }
                        }

                        try {
                            // Pending local stock rows (id < 0) trigger a fresh territory product
                            // download. The same team lead and too-many-products exclusions apply
                            // as above.
                            List<OEDataRow> pendingProductStockList = new TerritoryProductStockDB(context).selectRaw("id < 0 ");

                            if (pendingProductStockList.size() > 0) {
                                if (new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId())) {
                                } else if (!ModulesConfig.IsInstalled("feature_too_many_products", context)) {
                                    TerritoryProductDB.DownloadTerritoryProducts(context, new ResTerritoryDB(context).getMyTerritoryIDs());
                                }
                            }
                        } catch (Exception e) {
                            downloadDataBeforeEod = false;
                            e.printStackTrace();
                            return null;
                        }
                    }

                        } catch (Exception e) {
                            e.printStackTrace();
                            aLog.error(e);
                            downloadDataBeforeEod = false;
                        }
                    }
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {


                Log.d("sync before eod compl", Calendar.getInstance().getTime().toString());
                myTrace.putAttribute("download", String.valueOf(downloadDataBeforeEod));
                myTrace.putAttribute("hasMarkEoD", String.valueOf(markEod));

                // Reloaded on every outcome, so the screen reflects whatever the sync managed to
                // fetch.
                LoadData();
                // Re-checked after LoadData, so data that became unsynced in the meantime still
                // blocks marking EoD.
                if (downloadDataBeforeEod && !VanSaleDB.unsynceddata(context)) {
                    if (markEod) {

                        // Refreshed before checkMandatories so the checks see the products just
                        // downloaded.
                        products_list = selectTerritoryProductInSequence(true);

                        String eodAlertMsg = checkMandatories();

                        // An empty message means every mandatory check passed.
                        if (eodAlertMsg.equalsIgnoreCase("")) {

                            // When asset_config_json is given, that same object receives the
                            // payment keys below. A Resync passes it back with those keys already
                            // set.
                            JSONObject config_json = asset_config_json;

                            if (asset_config_json == null){
                                config_json = new JSONObject();
                            }

                            // Each amount is added only when its text is non-empty, not "0" and
                            // parses above zero. For example, "0.00" passes the text checks but
                            // parses to 0.0 and is skipped, while "150.50" is stored as the string
                            // "150.50". Text that is not a plain number makes Double.parseDouble
                            // throw.
                            if(!txvOldPaymentAmtCash.getText().toString().equalsIgnoreCase("")&&
                                    !txvOldPaymentAmtCash.getText().toString().equalsIgnoreCase("0") && 
                                    Double.parseDouble(txvOldPaymentAmtCash.getText().toString())>0.0) {
                                config_json.put("old_payment_cash", txvOldPaymentAmtCash.getText().toString());
                            }

                            if(!txvOldPaymentUpiAmt.getText().toString().equalsIgnoreCase("")&&
                                    !txvOldPaymentUpiAmt.getText().toString().equalsIgnoreCase("0") &&
                                    Double.parseDouble(txvOldPaymentUpiAmt.getText().toString())>0.0){
                                config_json.put("old_payment_upi", txvOldPaymentUpiAmt.getText().toString());
                            }

                            if(!txvOldPaymentChequeAmt.getText().toString().equalsIgnoreCase("") &&
                                    !txvOldPaymentChequeAmt.getText().toString().equalsIgnoreCase("0") &&
                                    Double.parseDouble(txvOldPaymentChequeAmt.getText().toString())>0.0){
                                config_json.put("old_payment_cheque", txvOldPaymentChequeAmt.getText().toString());
                            }

                            if(!tvoldNetBankingAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvoldNetBankingAmount.getText().toString().equalsIgnoreCase("0") &&
                                    Double.parseDouble(tvoldNetBankingAmount.getText().toString())>0.0){
                                config_json.put("old_payment_net_banking", tvoldNetBankingAmount.getText().toString());
                            }

                            if(!tvoldDebitCardAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvoldDebitCardAmount.getText().toString().equalsIgnoreCase("0") &&
                                    Double.parseDouble(tvoldDebitCardAmount.getText().toString())>0.0){
                                config_json.put("old_payment_debit_card", tvoldDebitCardAmount.getText().toString());
                            }

                            if(!tvoldCreditCardAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvoldCreditCardAmount.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvoldCreditCardAmount.getText().toString())>0.0){
                                config_json.put("old_payment_credit_card", tvoldCreditCardAmount.getText().toString());
                            }

                            if(!txvUpiAmt.getText().toString().equalsIgnoreCase("")&&
                                    !txvUpiAmt.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(txvUpiAmt.getText().toString())>0.0){
                                config_json.put("upi", txvUpiAmt.getText().toString());
                            }

                            if(!tvNetBankingAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvNetBankingAmount.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvNetBankingAmount.getText().toString())>0.0){
                                config_json.put("net_banking", tvNetBankingAmount.getText().toString());
                            }

                            if(!tvDebitCardAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvDebitCardAmount.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvDebitCardAmount.getText().toString())>0.0){
                                config_json.put("debit_card", tvDebitCardAmount.getText().toString());
                            }

                            if(!tvCreditCardAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvCreditCardAmount.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvCreditCardAmount.getText().toString())>0.0){
                                config_json.put("credit_card", tvCreditCardAmount.getText().toString());
                            }

                            if(!tvTotalOutstandingAmount.getText().toString().equalsIgnoreCase("")&&
                                    !tvTotalOutstandingAmount.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvTotalOutstandingAmount.getText().toString())>0.0){
                                config_json.put("outstanding", tvTotalOutstandingAmount.getText().toString());
                            }

                            if(!tvTotalReconcileAmt.getText().toString().equalsIgnoreCase("")&&
                                    !tvTotalReconcileAmt.getText().toString().equalsIgnoreCase("0")&&
                                    Double.parseDouble(tvTotalReconcileAmt.getText().toString())>0.0){
                                config_json.put("amt_reconciled", tvTotalReconcileAmt.getText().toString());
                            }

                            // A stock transfer is created only when the feature is on, the box is
                            // ticked and stock_json has entries. Otherwise the van sale is
                            // completed directly.
                            if (feature_return_stock_to_dc && return_stock_to_dc.isChecked() && stock_json != null && stock_json.length() > 0) {
                                createStockTransfer(myTrace, config_json,comment);
                            } else {
                                completeVansale(myTrace, config_json, comment);
                            }

                        } else {
                            ShowCustomAlertDialog(mContext,
                                    "Mark EoD Failed",
                                    eodAlertMsg,
                                    "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }, "Close", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                        }
                        Log.d("vansale eod End", Calendar.getInstance().getTime().toString());

                    } else {
                        Log.d("vansale sync End", Calendar.getInstance().getTime().toString());
                    }

                } else {
                    // Resync repeats the whole sync with the same arguments, including the
                    // already-filled asset_config_json.
                    ShowCustomAlertDialog(mContext, "Sync Before EoD Failed",
                            "Check your Internet Connectivity and try Again", "Resync", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Calling syncBeforeEod again resets the flag and starts a
                                        // new trace.
                                        syncBeforeEod(markEod, comment, asset_config_json);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, "Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }

                myTrace.stop();
                return null;
            }
        });

    }

	/**
	 * Requests a "Van To DC" transfer of stock_json from the current partner to the supplier. The
	 * van sale is completed only after the server accepts it. "Resync" repeats the whole request,
	 * and "Close" leaves the van sale open.
	 */
	private void createStockTransfer(final Trace myTrace, final JSONObject config_json, final String comment) {
		// The background callable writes any error into this one-element holder so the UI callable
		// can read it. An empty string means the server accepted the transfer.
		final String error[] = {""};
		PerformAsyncTask(context, "Requesting Stock Transfer", new Callable<String>() {
			@Override
			public String call() throws Exception {

				JSONObject update = new JSONObject();
				update.put("from_id", OEUser.current(context).getPartnerId());
				update.put("to_id", supplier_id);
				update.put("from_territory_id", territory_ids);
				update.put("to_territory_id", supplier_territory_id);
				update.put("type","Van To DC");
				JSONObject con_json = new JSONObject();
				con_json.put("products",stock_json);
				update.put("config_json", con_json);

				OdooSyncResponse response = new OdooSyncResponse();
				JSONObject createObject = new JSONObject();
				createObject.put("data", update);
				response = new StockTransferDB(context).callMethod("create_stock_transfer", createObject, response);

				if(response != null && response.get() != null && response.get().result != null){
					// A results status of 203 is treated as a rejection, and its errmsg is shown
					// to the user. If there is a results object without a status key, error[0]
					// stays empty and the flow continues as a success.
					if(response.get().result.getJSONObject("results").has("status") && response.get().result.getJSONObject("results").getInt("status") == 203){
						error[0] = response.get().result.getJSONObject("results").getString("errmsg");
					}
				}else if(response == null || response.get() == null || response.get().result == null){
					error[0] = "No Response from server";
				}

				return null;
			}
		}, new Callable<String>() {
			@Override
			public String call() throws Exception {
				// The van sale is completed only when no error was recorded.
				if(error[0].equalsIgnoreCase("")){
					completeVansale(myTrace, config_json, comment);
				}else {
					ShowCustomAlertDialog(context, "Requesting Stock Transfer Error", error[0], "Resync", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								createStockTransfer(myTrace, config_json, comment);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, "Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
				}
				return null;
			}
		});
	}

	/**
	 * With the online feature installed, the server completes the van sale and PostVansaleComplete
	 * runs from its callback. Otherwise van stock rows and the van sale row are written locally
	 * and marked UN_SYNCED.
	 */
	private void completeVansale(Trace myTrace, JSONObject config_json, String comment) throws Exception{
		if(ModulesConfig.IsInstalled("feature_complete_vansale_online", context)){
			//------------Vansale Complete Online--------------
			VanSaleDB.completeVansaleOnline(mContext, territory_ids, vansale_id, tvTotalPayableAmt.getText().toString(), tvChequeAmount.getText().toString(), tvBalanceAmount.getText().toString(), Double.toString(cash_amount), comment,
					config_json, new Callable() {
						@Override
						public Object call() throws Exception {
							// This must be set before PostVansaleComplete, which does nothing
							// while eodMarked is false.
							eodMarked =true;
							PostVansaleComplete();
							myTrace.putAttribute("OnlineEoD", String.valueOf(eodMarked));
							return null;
						}
					});
		}else{
			myTrace.putAttribute("EoD", String.valueOf(false));
			VanStockDB vsdb = new VanStockDB(getActivity());

			for(OEDataRow product : products_list)
			{
				// Only the first matching row is used. If one exists it is updated, otherwise a
				// new row is created.
				List<OEDataRow> vansaleProducts = vsdb.selectRaw("vansale_id = " + vansale_id + " AND product_id = " + product.getInt("product_id"));

				OEValues values = new OEValues();
				// Any quantity field missing from the product is stored as 0.
				if(product.hasField("opening")) {
					values.put("opening", product.getString("opening"));
				}else{
					values.put("opening", 0);
				}

				if(product.hasField("ordered_qty")) {
					values.put("sales", product.getString("ordered_qty"));
				}else{
					values.put("sales", 0);
				}
				if(product.hasField("damage_qty")) {
					values.put("damage", product.getString("damage_qty"));
				}else{
					values.put("damage", 0);
				}

				if(product.hasField("return_qty")) {
					values.put("returns", product.getString("return_qty"));
				}else{
					values.put("returns", 0);
				}

				if(product.hasField("sales_cancel_qty")) {
					values.put("sales_cancel", product.getString("sales_cancel_qty"));
				}else{
					values.put("sales_cancel", 0);
				}

				if(product.hasField("closing")) {
					// When the stock-update box is ticked, closing is written as 0 instead of the
					// product's closing value.
					if(chk_update_stock.isChecked()){
						values.put("closing", 0);
					}else {
						values.put("closing", product.getString("closing"));
					}
				}else{
					values.put("closing", 0);
				}

				if(product.hasField("reusable_qty")) {
					values.put("reused", product.getString("reusable_qty"));
				}else{
					values.put("reused", 0);
				}
				if(product.hasField("sample_qty")) {
					values.put("sample", product.getString("sample_qty"));
				}else{
					values.put("sample", 0);
				}
				if(product.hasField("promo_qty")) {
					values.put("promo", product.getString("promo_qty"));
				}else{
					values.put("promo", 0);
				}

				if(vansaleProducts.size()>0) {
					vsdb.update(values,vansaleProducts.get(0).getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
				} else {
					// A new row needs a product_id. Without one, no row is created for that
					// product. loadin is only set when a row is created and is left unchanged on
					// update.
					if(product.hasField("product_id")) {

						values.put("product_id", product.getString("product_id"));
						values.put("vansale_id", vansale_id);

						if(product.hasField("loadin")) {
							values.put("loadin", product.getString("loadin"));
						}else{
							values.put("loadin", 0);
						}

						vsdb.create(values);
					}
				}
			}

			OEValues values = new OEValues();
			values.put("state","complete");
			values.put("amt_payable",tvTotalPayableAmt.getText().toString());
			values.put("amt_direct",tvChequeAmount.getText().toString());
			values.put("credit",tvBalanceAmount.getText().toString());
			values.put("cash",Double.toString(cash_amount));
			values.put("config_json",config_json);
			values.put("comments",comment);
			// An existing non-empty start_date is kept. It is set to today only when it is absent
			// or empty.
			if(!vansaleRow.hasField("start_date") ||
					(vansaleRow.hasField("start_date") && vansaleRow.getString("start_date").equalsIgnoreCase(""))) {
				values.put("start_date", OEDate.getDate());
			}
			VanSaleDB vdb = new VanSaleDB(getActivity());
			vdb.update(values, vansaleRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
			eodMarked	=true;
			PostVansaleComplete();

			myTrace.putAttribute("EoD", String.valueOf(eodMarked));
		}
	}

	/**
	 * Runs the steps after EOD in this order: attendance check-out, flagging the beat schedules,
	 * expense entries, the location check, and closingVansale. It does nothing unless eodMarked is
	 * true.
	 */
	public void PostVansaleComplete() throws Exception {
		if(eodMarked) {
			// Check-out today's attendance record of the employee
			List<OEDataRow> employees = new HrEmployeeDB(getActivity()).select("user_id = ?", new String[]{"" + userid});
			if(employees.size() > 0) {
				int employee_id = employees.get(0).getInt("id");
				// The check_in window runs from the server start to the server end of
				// vansaleScheduleDate. Only the first attendance found is checked out, and the
				// step is skipped if the user has no employee row.
				List<OEDataRow> attendances = new HrAttendanceDB(getActivity()).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '" + OEDate.getTodayServerStartDate(vansaleScheduleDate) + "' and strftime('%Y-%m-%d %H:%M:%S',check_in)  <= '" + OEDate.getTodayServerEndDate(vansaleScheduleDate) + "'  ", new String[]{"" + employee_id});
				if(attendances.size() > 0) {
					OEValues values = new OEValues();
					values.put("check_out", OEDate.getUTCDate());
					JSONObject json;
					// Existing config_json keys are kept. The EOD keys are added to them or
					// overwrite them.
					if(attendances.get(0).hasField("config_json") && attendances.get(0).getJSON("config_json").length() > 0) {
						json = attendances.get(0).getJSON("config_json");
					} else {
						json = new JSONObject();
					}
					// The fat and lat keys are written only when startTime differs from the row's
					// schedule_date.
					if(!startTime.equalsIgnoreCase(vansaleRow.getString("schedule_date"))) {
						json.put("fat", startTime);
						json.put("lat", endTime);
					}
					json.put("wot", workedTime);
					json.put("eod_type", eodType);
					json.put("eod_remarks", eodRemarks);
					json.put("eod_reason", eodReason);
					values.put("config_json", json);
					new HrAttendanceDB(context).update(values, attendances.get(0).getInt("id"));
				}
			}

			for(OEDataRow schedule : scheduleList) {
				OEValues values = new OEValues();
				values.put("eod", true);
				new BeatScheduleDB(getActivity()).update(values, schedule.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
				// The schedule is flagged eod even when the "Mark EOD" activity type is missing.
				// In that case only the beat activity is skipped and a toast is shown.
				if(new BeatActivityTypeDB(getActivity()).selectRaw("action_type ='Mark EOD'").size() > 0) {
					new BeatOrdersDB(context).CreateBeatActivity("Mark EOD", 0, schedule.getM2ORecord("beat_plan_id").getID(), schedule.getInt("id"), "Mark EOD", 0, null, null, time, false, 0);
				} else {
					Toast.makeText(context, "Mark EOD not Found Contact Administrator", Toast.LENGTH_SHORT).show();
				}
			}

			try {
				chk_update_stock.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// beatPlanIds is used as the IN list of ids. If no schedule matches,
				// schedule_id is 0.
				List<OEDataRow> schedules = new BeatScheduleDB(mContext).selectRaw("beat_plan_id in (" + beatPlanIds + ") and strftime('%Y-%m-%d',schedule_date) ='" + vansaleScheduleDate + "'");
				int schedule_id = schedules.size() > 0 ? schedules.get(0).getInt("id") : 0;
				// An existing expense master row takes priority over any earlier selectedMasterID.
				if(expenseMasterRows.size() > 0) {
					selectedMasterID = expenseMasterRows.get(0).getInt("id");
				}
				if(ModulesConfig.IsInstalled("feature_auto_generate_expense", mContext)) {
					// A new master is created only when no id is known. It starts with zero totals
					// and uses the first id in the comma-separated beatPlanIds.
					if(selectedMasterID == 0L) {
						OEValues master = new OEValues();
						master.put("name", OEUser.current(mContext).getName() + "'s Expense Obj for " + vansaleScheduleDate);
						master.put("user_id", OEUser.current(mContext).getUserId());
						master.put("schedule_id", schedule_id);
						master.put("beat_id", beatPlanIds.toString().split(",")[0]);
						master.put("travel_type_id", 0);
						master.put("class_type", 0);
						master.put("total_claim", 0);
						master.put("total_approved", 0);
						master.put("expense_date", vansaleScheduleDate);
						master.put("state", "new");
						master.put("code", "code");
						selectedMasterID = new ExpenseMasterDB(mContext).create(master);
					}

					// Each positive allowance adds an entry and then re-reads the master before
					// adding its amount. The totals therefore accumulate: TA 100 and DA 50 on a
					// claim of 0 give 150. A failure in one allowance is logged, and the others
					// still run.
					if(taValue > 0.0) {
						try {
							makeTravelExpenseEntry();
							OEValues values = new OEValues();
							try {
								OEDataRow master = new ExpenseMasterDB(mContext).select(Integer.parseInt("" + selectedMasterID));
								if(master.hasField("total_claim")) {
									values.put("total_claim", master.getDouble("total_claim") + taValue);
								} else {
									values.put("total_claim", taValue);
								}
								new ExpenseMasterDB(mContext).update(values, selectedMasterID);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if(daValue > 0.0) {
						try {
							makeDAExpenseEntry();
							OEValues values = new OEValues();
							try {
								OEDataRow master = new ExpenseMasterDB(mContext).select(Integer.parseInt("" + selectedMasterID));
								if(master.hasField("total_claim")) {
									values.put("total_claim", master.getDouble("total_claim") + daValue);
								} else {
									values.put("total_claim", daValue);
								}
								new ExpenseMasterDB(mContext).update(values, selectedMasterID);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if(saValue > 0.0) {
						try {
							makeStayExpenseEntry();
							OEValues values = new OEValues();
							try {
								OEDataRow master = new ExpenseMasterDB(mContext).select(Integer.parseInt("" + selectedMasterID));
								if(master.hasField("total_claim")) {
									values.put("total_claim", master.getDouble("total_claim") + saValue);
								} else {
									values.put("total_claim", saValue);
								}
								new ExpenseMasterDB(mContext).update(values, selectedMasterID);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			LocationTracker.getInstance().CheckLocationUpdateStatus();
			returnStock.setVisibility(View.GONE);
			closingVansale();
		}
	}

	/**
	 * Returns an empty string when EOD may be marked. When both mismatches apply, the cash message
	 * replaces the stock message.
	 */
	private String checkMandatories() {
		String message = ModulesConfig.IsInstalled("feature_restrict_mismatch_stock", getActivity()) && totalComputedDeviation.intValue() != 0 ? "Cannot Mark EOD due to Stock Mismatch" : "";
		// A cash difference of more than 2 against the orders blocks EOD
		return ModulesConfig.IsInstalled("feature_restrict_mismatch_payment", getActivity())
				&& Math.abs(MathHelper.roundConfig(cash).doubleValue() - MathHelper.roundConfig("" + (cash_amount_from_orders + cash_tcs_from_orders)).doubleValue()) > 2.0
				? "Cannot Mark EOD due to Cash Mismatch" : message;
	}

	/**
	 * Adds each territory product that has a positive total_quantity to the cart as a "return"
	 * line. With isResidualQty, a product found in partialStock is added with that quantity
	 * instead. Any error is logged, and the products added up to that point stay in the cart.
	 */
	private void ConstructTerritoryProducts(OEDataRow distributor, int vs, boolean isResidualQty){
		String extraCondition = "";
		try {
			// productListIds is expected to end with a comma, which substring drops: "3,7,"
			// becomes "3,7".
			if (!this.productListIds.equalsIgnoreCase("")) {
				String productListIds = this.productListIds;
				extraCondition = " and p.id in (" + productListIds.substring(0, productListIds.length() - 1) + ")";
			}

			String query = "select p.id, p.name, p.default_code, p.ptd, p.uom_id, coalesce(tp.total_quantity,0) as total_quantity, p.taxmaster_id " +
					"from product_product as p inner join territory_product as tp on p.id = tp.product_id  where tp.distributor_id = " +
					distributor.getInt("id") + " and tp.territory_id = " + vs + " and coalesce(tp.total_quantity,0) > 0 and tp.total_quantity != 'null' " + extraCondition;

			DistributorDB db = new DistributorDB(getActivity());
			Cursor cursor = db.RawQuery(query);

			if(cursor.moveToFirst()) {
				do{
					OEDataRow product = new ProductsDB(getActivity()).select(cursor.getInt(0));

					//UoM
					OEDataRow product_uom = new ProductUomDB(context).select(product.getM2ORecord("uom_id").getID());
					List<OEDataRow> ref_uom = new ProductUomDB(context).selectRaw("category_id = "+product_uom.getM2ORecord("category_id").getID()+" and uom_type = 'reference'");

					int productQty =cursor.getInt(5);
					if (isResidualQty && partialStock.containsKey(cursor.getInt(0)))
						productQty = partialStock.get(cursor.getInt(0));

					// The unit price is ptd divided by the UoM factor_inv, so ptd 120 with
					// factor_inv 12 gives 10. The first reference UoM of the product's category is
					// used.
					cartobj.AddProduct(product, Float.valueOf(product.getFloat("ptd")/product_uom.getFloat("factor_inv")), ref_uom.get(0).getInt("id"), productQty, false, 0, supplier_id, "return", 0.0f, 0, 0, ref_uom.get(0).getString("name"), 0.0f);

				}while(cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a plain-text summary of each order. If an exception occurs, the remaining orders are
	 * left out and the text built so far is returned.
	 */
	private static StringBuilder getOrderData(Context context, List<OEDataRow> orders_list) {
		StringBuilder data = new StringBuilder();

		try {
			for (OEDataRow order : orders_list) {
				// The retailer block is added only when partner_id has a non-empty value, an id
				// above 0 and a name.
				if(order.getM2ORecord("partner_id").getValue() != null && !(order.getM2ORecord("partner_id").getValue().equals("")) && order.getM2ORecord("partner_id").getID()>0 && order.getM2ORecord("partner_id").browse().hasField("name")){
					OEDataRow retailer = new RetailerDB(context).select(order.getM2ORecord("partner_id").getID());
					data.append("Retailer : " + retailer.getString("name"));
					if (ModulesConfig.IsInstalled("feature_share_retailer_address", context)) {
						data.append(("\n" + retailer.getString("street") + retailer.getString("street2") + retailer.getString("city") + "-" + retailer.getString("pin") + "\n"));
						// phone is preferred over mobile, and either one is printed under the
						// "Mobile" label.
						if(retailer.hasField("phone")) {
							data.append("Mobile : " + retailer.getString("phone") + "\n");
						}else if(retailer.hasField("mobile")){
							data.append("Mobile : " + retailer.getString("mobile") + "\n");
						}
						if(retailer.hasField("email")) {
							data.append("Email : " + retailer.getString("email") + "\n");
						}
						if(retailer.hasField("gstn")) {
							data.append(LabelConfigModel.TaxLabel+" : " + retailer.getString("gstn") + "\n");
						}
					}
				}
				data.append("\nDate     : " + order.getLocalDateTime("date_order") + "\n");
				data.append(LabelConfigModel.SecondaryNewOrder+" No : " + order.getString("name") + "\n");
				data.append("Invoice No : "+order.getString("invoice_no") + "\n");

				// When the distributor has no usable record, "--" is printed.
				if(order.getM2ORecord("distributor_id").getValue() != null && !(order.getM2ORecord("distributor_id").getValue().equals("")) && order.getM2ORecord("distributor_id").getID()>0 && order.getM2ORecord("distributor_id").browse().hasField("name")){
					data.append("Distributor name : " + order.getM2ORecord("distributor_id").browse().getString("name") + "\n");
				} else {
					data.append("Distributor name : --  \n");
				}

				data.append("------------------------------------------");

				data.append(ShowProducts(context, order.getInt("id")));

				String subTotal = order.getString("amount_untaxed");
				data.append("------------------------------------------\n");
				data.append("SubTotal                       :" + PrintPreview.paddingString(subTotal, 13, ' ', true) + "\n");

				// The discount line appears only when the discount is above 0.
				if(order.hasField("discount") && order.getDouble("discount") > 0) {
					String discount = order.getString("discount");
					data.append("Discount                       :" + PrintPreview.paddingString(discount, 13, ' ', true) + "\n");
				}
				String taxes = order.getString("amount_tax");
				data.append("------------------------------------------\n");
				data.append("Taxes                       " + PrintPreview.paddingString(taxes, 13, ' ', true) + "\n");
				String total = order.getString("amount_total");
				data.append("\nTotal                       " + PrintPreview.paddingString("" + MathHelper.roundConfig(total), 13, ' ', true));
				double tcs = order.getDouble("tax_source");
				// The TCS lines appear only when tax_source is non-zero. Total payable is
				// amount_total plus TCS, so 1000 plus 1.5 gives 1001.5 before rounding.
				if(tcs != 0) {
					data.append("\nTCS                         :" + PrintPreview.paddingString("" + MathHelper.roundConfig("" + tcs), 13, ' ', true));

					data.append("\nTotal Payable               :" + PrintPreview.paddingString("" + MathHelper.roundConfig("" + (order.getDouble("amount_total") + tcs)), 13, ' ', true));
				}
				data.append("\n" +
						"-------------------------------------------------------------" +
						"\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

    /**
     * Renders a single XML node into text, chosen by the node's tag name. Sections that read child
     * flags only print a field when that child's text is "true", compared case-insensitively. The
     * same rule applies to the single-valued tags, which test the node's whole text content.
     */
    private StringBuilder getXMLSharedata(Context context, Node root) throws Exception {
        StringBuilder sb = new StringBuilder();


        // Tag names are matched case-sensitively here, while child flag names below use
        // equalsIgnoreCase.
        switch (root.getNodeName()) {
            //H1
            case "h1":
                // h1 is framed by a dashed rule above and below, h2 only below, and h3 gets no
                // rule.
                sb.append("\n");
                sb.append("----------------------------------------------------------------------");
                sb.append("\n");
                sb.append(root.getTextContent());
                sb.append("\n");
                sb.append("----------------------------------------------------------------------");
                sb.append("\n");
                break;
            //H2
            case "h2":
                sb.append(root.getTextContent());
                sb.append("\n");
                sb.append("----------------------------------------------------------------------");
                sb.append("\n");
                break;
            //H3
            case "h3":
                sb.append(root.getTextContent() + "\n");
                break;
            // Date Scroll
            case "date":
                // Prints nothing unless the node text is "true". The schedule date is converted
                // from the stored day format to the display format.
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Date : ");
                    sb.append(OEDate.convertToDisplayDate(vansaleScheduleDate, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                }
                break;
            //Stock Scroll
            case "stock_prod_list": {
                // Each flag starts at 0 and becomes 1 if its child element says "true". A flag
                // that is absent or has any other value leaves that field out.
                int name = 0, code = 0, saleQty = 0, damageQty = 0, reuseQty = 0, returnQty = 0, SampleQty = 0, deviationQty = 0, closingQty = 0, loadinQty = 0, openingQty = 0;


                // The order of the children in the XML does not matter here. The output order is
                // fixed by the code below.
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {

                    // The name test runs first and && short-circuits, so whitespace text nodes
                    // (named "#text") are skipped before item(0) is read. A matching element must
                    // have a text child, because item(0) is otherwise null and getNodeValue
                    // throws. The getLength() > 0 test is always true inside this loop.
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("name") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        name = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("code") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        code = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("loadin") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        loadinQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("opening") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        openingQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("sale") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        saleQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("damage") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        damageQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("closing") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        closingQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("reuse") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        reuseQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("return") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        returnQty = 1;
                    }

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("sample") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        SampleQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("deviation") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        deviationQty = 1;
                    }


                }
                // Products come in the order returned by selectTerritoryProductInSequence(false).
                // Each product adds a name line followed by its quantity lines.
                StringBuilder product = new StringBuilder();
                for (OEDataRow row : selectTerritoryProductInSequence(false)) {
                    if (row.hasField("product_name")) {
                        String product_code = row.getString("default_code");
                        String name_code = "";
                        // The code can only appear next to the name. With the name flag off,
                        // nothing identifies the product even if the code flag is on.
                        if (name == 0) {
                            product_code = "";
                        }
                        if (name != 0) {
                            if (code != 0)
                                name_code = product_code + " " + row.getString("product_name");
                            else
                                name_code = row.getString("product_name");
                        }

                        // With the name flag off, no name line is written, so the quantity lines
                        // follow the previous product directly.
                        if (!name_code.equalsIgnoreCase(""))
                            product.append("\n" + name_code);
                    } else {
                        product.append("Product : ----");
                    }

                    // Every quantity line needs three things: its flag on, the field present on
                    // the row, and a value above zero. Zero or negative quantities are never
                    // printed.
                    if (loadinQty != 0) {
                        if (row.hasField("loadin")) {
                            if (row.getInt("loadin") > 0) {
                                product.append("\n" + LabelConfigModel.VansaleCarryOver + " : " + row.getString("loadin"));
                            }
                        }
                    }
                    if (openingQty != 0) {
                        if (row.hasField("opening")) {
                            if (row.getInt("opening") > 0) {
                                product.append("\nOpening : " + row.getString("opening"));
                            }
                        }
                    }

                    // The stock "sale" flag prints the row's ordered_qty.
                    if (saleQty != 0) {
                        if (row.hasField("ordered_qty")) {
                            if (row.getInt("ordered_qty") > 0) {
                                product.append("\nSale : " + row.getString("ordered_qty"));
                            }
                        }
                    }


                    // The stock "damage" flag is printed with the label "Replace".
                    if (damageQty != 0) {
                        if (row.hasField("damage_qty")) {
                            if (row.getInt("damage_qty") > 0) {
                                product.append("\nReplace : " + row.getString("damage_qty"));
                            }
                        }
                    }

                    if (returnQty != 0) {
                        if (row.hasField("return_qty")) {
                            if (row.getInt("return_qty") > 0) {
                                product.append("\nReturn : " + row.getString("return_qty"));
                            }
                        }
                    }

                    if (reuseQty != 0) {
                        if (row.hasField("reusable_qty")) {
                            if (row.getInt("reusable_qty") > 0) {
                                product.append("\nReuse : " + row.getString("reusable_qty"));
                            }
                        }
                    }

                    if (SampleQty != 0) {
                        if (row.hasField("sample_qty")) {
                            if (row.getInt("sample_qty") > 0) {
                                product.append("\nSample : " + row.getString("sample_qty"));
                            }
                        }
                    }

                    if (deviationQty != 0) {
                        if (row.hasField("deviation_qty")) {
                            if (row.getInt("deviation_qty") > 0) {
                                product.append("\nDeviation : " + row.getString("deviation_qty"));
                            }
                        }

                    }
                    if (closingQty != 0) {
                        if (row.hasField("closing")) {
                            if (row.getInt("closing") > 0) {
                                product.append("\nClosing : " + row.getString("closing"));
                            }
                        }
                    }


                }

                // The whole product block is appended once, after a newline and a space.
                sb.append("\n " + product);

                break;
            }

            case "pri_prod_list": {
                // Flag names here are the row field names (damage_qty, ordered_qty, …), not the
                // short names used by stock_prod_list.
                int code = 0, damage = 0, ordered = 0, name = 0, returnQty = 0, sample = 0;
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("name") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        name = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("code") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        code = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("damage_qty") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        damage = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("ordered_qty") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        ordered = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("sample_qty") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        sample = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("return_qty") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        returnQty = 1;
                    }
                }
                StringBuilder product = new StringBuilder();
                // Rows come from selectPrimaryProductInSequence in its order. As in the stock
                // list, the code only shows when the name flag is also on.
                for (OEDataRow sale : selectPrimaryProductInSequence()) {
                    if (sale.hasField("product_name")) {

                        String product_code = sale.getString("default_code");
                        String name_code = "";
                        if (name == 0) {
                            product_code = "";
                        }
                        if (name != 0) {
                            if (code != 0)
                                name_code = product_code + " " + sale.getString("product_name");
                            else
                                name_code = sale.getString("product_name");
                        }

                        if (!name_code.equalsIgnoreCase(""))
                            product.append("Product : " + name_code);
                    } else {
                        product.append("Product : ----");
                    }

                    // Like the stock list, each line needs its flag, the field, and a value above
                    // zero.
                    if (damage != 0) {
                        if (sale.hasField("damage_qty")) {
                            if (sale.getInt("damage_qty") > 0) {

                                product.append("\nReplaced Qty : " + sale.getString("damage_qty"));
                            }
                        }
                    }

                    if (ordered != 0) {
                        if (sale.hasField("ordered_qty")) {
                            if (sale.getInt("ordered_qty") > 0) {
                                // The label for this line comes from
                                // LabelConfigModel.SecondaryNewOrder in upper case, not from a
                                // fixed string.
                                product.append("\n" + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " Qty : " + sale.getString("ordered_qty"));
                            }
                        }
                    }

                    if (sample != 0) {
                        if (sale.hasField("sample_qty")) {
                            if (sale.getInt("sample_qty") > 0) {

                                product.append("\nSample Qty : " + sale.getString("sample_qty"));
                            }
                        }
                    }

                    if (returnQty != 0) {
                        if (sale.hasField("return_qty")) {
                            if (sale.getInt("return_qty") > 0) {

                                product.append("\nReturn Qty : " + sale.getString("return_qty"));
                            }
                        }
                    }


                }
                sb.append("\n " + product);

                break;
            }
            //Secondary Product Scroll
            case "sec_prod_table": {
                // Only name, code, tax and discount are configurable. Quantity, unit price, unit
                // and total are always printed.
                int code = 0, name = 0, tax = 0, discount = 0;

                for (int i = 0; i < root.getChildNodes().getLength(); i++) {

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("name") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        name = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("code") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        code = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("tax") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        tax = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("discount") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        discount = 1;
                    }
                }


                // The header spacing is fixed. Columns are separated by runs of spaces and are not
                // padded to a width.
                StringBuilder productList = new StringBuilder("  Name            Qty            Price\n");
                for (OEDataRow order : selectSecondaryOrderedProduct()) {
                    String product = "";
                    if (order.hasField("product_name")) {
                        String product_code = order.getString("default_code");
                        if (name == 0) {
                            product_code = "";
                        }
                        if (name != 0) {
                            if (code != 0) {
                                product = product_code + " " + order.getString("product_name");
                            } else {
                                product = order.getString("product_name");
                            }
                        }
                    }
                    // One row per ordered product, shaped as "<product>        10@<unit price>
                    // <uom>        <total>". The product part is empty when the name flag is off,
                    // but the row is still written. Unlike the lists above, fields are read
                    // without a hasField check.
                    productList.append("\n" + product + "        " + order.getString("ordered_qty")
                            + "@" + MathHelper.roundFloat(order.getFloat("price_unit")) + " "
                            + order.getString("uom_name") + "        " + MathHelper.roundFloat(order.getFloat("price_total")));
                    // When both tax and discount are on, they share one line joined by " | ".
                    // Otherwise each gets its own line.
                    if (tax != 0) {
                        productList.append("\nTax : " + MathHelper.roundFloat(order.getFloat("price_tax")));
                        if (discount != 0) {
                            productList.append(" | Discount : " + MathHelper.roundFloat(order.getFloat("discount")));

                        }
                    } else if (discount != 0) {
                        productList.append("\nDiscount : " + MathHelper.roundFloat(order.getFloat("discount")));

                    }
                }
                sb.append("\n " + productList);
                break;
            }

            //Route Plan Scroll
            case "route_list": {
                // "target" turns on the Target line (PS) and "achieved" turns on Achievement
                // (beatSchedule). The other flags follow their upper-case names.
                int beatName = 0, beatSchedule = 0, TS = 0, PS = 0, VC = 0, CC = 0, NV = 0, NR = 0, GC = 0, TLS = 0, ALS = 0, ABV = 0;


                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("route_name") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        beatName = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("target") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        PS = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("achieved") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        beatSchedule = 1;
                    }

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("tc") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        TS = 1;
                    }

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("vc") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        VC = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("pc") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        CC = 1;
                    }

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("nv") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        NV = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("nr") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        NR = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("gc") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        GC = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("tls") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        TLS = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("als") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        ALS = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("abv") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        ABV = 1;
                    }

                }
                // Route blocks follow each other with no separator. Only the first line of a block
                // has no leading newline.
                for (OEDataRow schedule : scheduleList) {
                    if (beatName != 0) {
                        sb.append("Route Name : ");
                        sb.append(schedule.getString("beat_name"));
                    }
                    if (PS != 0) {
                        sb.append("\nTarget : ");
                        sb.append(schedule.getString("schedule_target"));
                    }

                    if (beatSchedule != 0 ) {
                        sb.append("\nAchievement : ");
                        sb.append(schedule.getString("achieved"));
                    }

                    if (TS != 0 ) {
                        sb.append("\nTC : ");
                        sb.append(schedule.getString("retailer_count"));
                    }
                    if (VC != 0 ) {
                        sb.append("\nVC : ");
                        sb.append(schedule.getString("visited_count"));
                    }
                    if (CC != 0 ) {
                        sb.append("\nPC : ");
                        sb.append(schedule.getString("productive_calls"));
                    }
                    if (NV != 0 ) {
                        // NV is the schedule's retailer_count minus visited_count, floored at 0.
                        // For example, 20 and 14 give 6, while 20 and 23 give 0. The line is
                        // omitted if either field is missing.
                        if (schedule.hasField("retailer_count") && schedule.hasField("visited_count")) {
                            int nv = schedule.getInt("retailer_count") - schedule.getInt("visited_count");
                            if (nv > 0) {
                                sb.append("\nNV : ");
                                sb.append(nv);
                            } else {
                                sb.append("\nNV : 0");
                            }
                        }
                    }
                    if (NR != 0) {
                        // NR is the beat plan's retailer_count minus the schedule's
                        // retailer_count, with no floor. For example, 30 and 25 give 5, while 25
                        // and 30 give -5. The beat record is loaded for every schedule while the
                        // flag is on.
                        OEDataRow beat = schedule.getM2ORecord("beat_plan_id").browse();
                        int beatCount = beat.getInt("retailer_count");
                        if (schedule.hasField("retailer_count") && beatCount > 0) {
                            int nr = beatCount - schedule.getInt("retailer_count");
                            sb.append("\nNR : ");
                            sb.append(nr);
                        } else {
                            sb.append("\nNR : 0");
                        }

                    }

                    int green_call = 0;
                    // GC is printed only if the flag is on and the green-call module is installed.
                    // It counts non-cancelled orders of this schedule whose green_call is 'true'.
                    if (GC != 0 && ModulesConfig.IsInstalled("feature_greencall", mContext)) {
                        String green_qry = "select count(id) as green_call from sale_order where state != 'cancel' and green_call = 'true' and schedule_id = " + schedule.getInt("id");
                        BeatScheduleDB beatschedule = new BeatScheduleDB(getActivity());
                        Cursor gc = beatschedule.RawQuery(green_qry);
                        if (gc.moveToFirst()) {
                            green_call = gc.getInt(gc.getColumnIndex("green_call"));

                        }
                        gc.close();
                        sb.append("\nGC : ");
                        sb.append(green_call);

                    }

                    int tls = 0;
                    int als = 0;
                    BigDecimal abv = null;
                    // This query runs for every schedule even when TLS, ALS and ABV are all off.
                    // The columns are read by position: 0 is the line count, 1 is lines per
                    // distinct order, and 2 is untaxed value per distinct order. Lines per order
                    // uses SQLite integer division, so 7 lines over 3 orders gives 2.
                    String order_qry = "select sum(n), sum(n) / count(*), cast(sum(amount_untaxed) / count(*) as int) from (select so.id, so.amount_untaxed as amount_untaxed, count(sol.id) as n from sale_order so " +
                            " left join sale_order_line sol ON sol.order_id = so.id " +
                            " where so.state != 'cancel' and so.schedule_id = " + schedule.getInt("id");
                    // The type filter sits in WHERE, so orders without a 'normal' line drop out of
                    // every count, as they would with an inner join.
                    if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                        order_qry += " and sol.type = 'normal'";
                    }
                    order_qry += " group by so.id)";
                    SaleOrderPaymentDB saleOrderPaymentDB = new SaleOrderPaymentDB(context);
                    Cursor cursor = saleOrderPaymentDB.RawQuery(order_qry);
                    // An aggregate query with no GROUP BY always returns exactly one row. With no
                    // matching orders, the divisions by the order count divide by zero,
                    // which SQLite returns as NULL.
                    if (cursor.moveToFirst()) {
                        tls = cursor.getInt(0);
                        als = cursor.getInt(1);
                        // The SQL already casts the average to an integer. Rounding to 2 places
                        // therefore only changes the scale of the BigDecimal.
                        abv = BigDecimal.valueOf(MathHelper.round(cursor.getDouble(2), 2)).setScale(2, BigDecimal.ROUND_HALF_UP);

                    }
                    cursor.close();
                    if (TLS != 0) {
                        sb.append("\nTLS : ");
                        sb.append(tls);
                    }
                    if (ALS != 0) {
                        sb.append("\nALS : ");
                        sb.append(als);
                    }
                    if (ABV != 0) {
                        sb.append("\nABV : ");
                        sb.append(abv);
                    }


                }

                break;
            }


            //Secondary Top Scroll
            case "sec_sales": {

                // Unlike the other sections, lines are written in the order the children appear in
                // the XML. Each line except "monthly_sec_target" starts with a newline.
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("monthly_sec_target") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        sb.append("Secondary Monthly Target : ");
                        sb.append(customSecondaryMonthlyTarget);
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("planned_sec_target") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        sb.append("\nSecondary Monthly Planned Target : ");
                        sb.append(customSecondaryPlannedTarget);
                    }

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("sec_achievement") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        sb.append("\nSecondary Monthly Achieved : ");
                        sb.append(customSecondaryMonthlyAchieved);
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("sec_progress") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        sb.append("\nSecondary Monthly Progress : ");
                        sb.append(customSecondaryMonthlyProgress);
                    }
                }
                break;
            }
            //Secondary Top Scroll
            case "sec_outlet_sales": {

                OrdersDB orderdb = new OrdersDB(context);
                // Selects this user's orders whose date_order falls on the schedule day. The
                // string comparison relies on vansaleScheduleDate being yyyy-MM-dd.
                String SO = "strftime('%Y-%m-%d',date_order) = '" + vansaleScheduleDate + "' and user_id = " + OEUser.current(context).getUserId();
                List<OEDataRow> salesOrders = orderdb.selectRaw(SO);
                sb.append(EODSummary.getShareXMLSecondaryOrderData(context, salesOrders, root));
                break;
            }
            //Primary Top Scroll
            case "pri_distributor_sales": {

                PrimaryOrdersDB orderdb = new PrimaryOrdersDB(context);
                // Same day-and-user filter as the secondary orders, applied to primary orders.
                String PO = "strftime('%Y-%m-%d',date_order) = '" + vansaleScheduleDate + "'and user_id = " + OEUser.current(context).getUserId();
                List<OEDataRow> primaryOrders = orderdb.selectRaw(PO);
                sb.append(EODSummary.getCustomPrimaryOrderData(context, primaryOrders, root));
                break;
            }

            // Payment Top Scroll
            case "salesman_name":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Salesman : ");
                    sb.append(OEUser.current(context).getName());
                }
                break;
            case "old_payment":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Old Payment : ");
                    sb.append(oldPayment);
                }
                break;
            case "payment_total":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Payment Total : ");
                    sb.append(paymentTotal);
                }
                break;
            case "payment_cash":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Payment Cash : ");
                    sb.append(paymentCash);
                }
                break;

            case "payment_cheque":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Payment Cheque : ");
                    sb.append(paymentCheque);
                }
                break;
            case "payment_balance":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Payment Balance : ");
                    sb.append(paymentBalance);
                }
                break;
            //status Top Scroll
            case "status": {
                // A status line is always written. It reads "Completed" only when the tag says
                // "true" and eodMarked is set; every other case prints "In Complete".
                if (root.getTextContent().equalsIgnoreCase("true") && eodMarked) {
                    sb.append("Status : Completed");
                } else {
                    sb.append("Status : In Complete");
                }
            }
            break;
            //Activity Top Scroll
            case "activities": {
                String activityname = "";
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    // If several exclude elements are present, the last one wins. Its text is
                    // pasted as-is into the SQL IN list, so it must already be a comma-separated
                    // list of quoted names.
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("exclude")) {
                        activityname = root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
                    }
                }
                BeatOrdersDB actdb = new BeatOrdersDB(context);
                // With no exclude element, the list is empty. SQLite accepts IN () as matching
                // nothing, so no activity type is excluded.
                String AC = "strftime('%Y-%m-%d',device_time) = '" + vansaleScheduleDate + "' and type_id not in (select id from beat_activity_type where name in(" + activityname + "))";
                List<OEDataRow> Activity = actdb.selectRaw(AC);
                sb.append(EODSummary.getShareActivityData(context, Activity, root));
                break;
            }
            //categories Top Scroll
            case "sec_categ_list": {
                // Value enables the sales line, qty the quantity line, and rates the
                // min/average/max rate line.
                int Rate_check = 0, QTY_check = 0, Value_check = 0;
                String string = "";

                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("value") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        Value_check = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("qty") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        QTY_check = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("rates") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        Rate_check = 1;
                    }
                }

                // Quantities and unit prices are converted from the line's unit into the product's
                // target unit (pu) as value * ou.factor_inv / pu.factor_inv. For example, 5 in a
                // unit with factor_inv 12, shown in a unit with factor_inv 1, becomes 60. The
                // output reads columns by position: 1 is the category name, 2 the quantity, 3 the
                // sum of price_total, 4/5/6 the min/max/avg rate, and 7 the sum of converted unit
                // prices.
                String salesSql = "select pp.categ_id, pc.name, " +
                        "sum((sol.product_uom_qty * ou.factor_inv)/ pu.factor_inv )," +
                        " sum(sol.price_total)," +
                        " min((sol.price_unit* ou.factor_inv)/ pu.factor_inv)," +
                        " max((sol.price_unit* ou.factor_inv)/ pu.factor_inv), " +
                        "avg((sol.price_unit* ou.factor_inv)/ pu.factor_inv)," +
                        " sum((sol.price_unit* ou.factor_inv)/ pu.factor_inv) from sale_order_line sol " +
                        " left join product_uom ou on sol.product_uom = ou.id " +
                        "left join sale_order so on sol.order_id = so.id " +
                        "left join product_product pp on pp.id = sol.product_id   ";

                String uomRaw;


                // The module decides the target unit: the product's report unit, or its default
                // unit otherwise. The label query follows the same choice.
                if (ModulesConfig.IsInstalled("feature_display_report_uom", mContext)) {
                    salesSql += " left join product_uom pu on pp.report_uom_id = pu.id ";
                    salesSql += "left join product_category pc on pc.id = pp.categ_id  where so.state != 'cancel' ";
                    uomRaw = "select distinct(pp.report_uom_id), pu.name  from sale_order_line sol  " +
                            "left join product_product pp on pp.id = sol.product_id  " +
                            "left join product_uom pu on pu.id = pp.report_uom_id  " +
                            "left join sale_order so on so.id = sol.order_id " +
                            "where so.state != 'cancel' ";
                } else {
                    salesSql += " left join product_uom pu on pp.uom_id = pu.id ";
                    salesSql += "left join product_category pc on pc.id = pp.categ_id  where so.state != 'cancel' ";
                    uomRaw = "select distinct(pp.uom_id), pu.name  from sale_order_line sol  " +
                            "left join product_product pp on pp.id = sol.product_id  " +
                            "left join product_uom pu on pu.id = pp.uom_id  " +
                            "left join sale_order so on so.id = sol.order_id " +
                            "where so.state != 'cancel' ";
                }
                // Both queries must carry the same user and van sale filters, so the unit label
                // matches the rows being summed.
                salesSql += " and so.user_id =" + OEUser.current(context).getUserId();
                uomRaw += " and so.user_id =" + OEUser.current(context).getUserId();

                salesSql += " and so.vansale_id = " + vansale_id + " ";
                uomRaw += " and so.vansale_id = " + vansale_id + " ";


                // GROUP BY has to be appended after every WHERE condition.
                salesSql += "  group by pp.categ_id";


                // The label query returns one row per distinct target unit among the matching
                // lines.
                Cursor c = db(getActivity()).RawQuery(uomRaw);

                // A single unit of measure is named; otherwise a generic label is used
                if (c.getCount() > 1 || c.getCount() == 0) {
                    if (ModulesConfig.IsInstalled("feature_display_report_uom", mContext))
                        string = "In Report Uom";
                    else
                        string = "In Default Uom";
                    c.close();
                } else {
                    // This branch is reached only with exactly one row, so the loop runs once and
                    // the label is that unit's name.
                    if (c.moveToFirst()) {
                        do {
                            string = c.getString(1);

                        } while (c.moveToNext());

                    }
                    c.close();


                }


                // Each category prints its name only on the sales line. With the value flag off,
                // the quantity and rate lines appear without a category heading.
                Cursor cursor = db(getActivity()).RawQuery(salesSql);
                if (cursor.moveToFirst()) {
                    do {
                        if (Value_check != 0) {
                            sb.append("\n" + cursor.getString(1) + "\n Sales (" + string + "): "
                                    + MathHelper.roundFloat(cursor.getFloat(3)));
                        }
                        if (QTY_check != 0) {
                            sb.append("\n Quantity (" + string + "): " + MathHelper.roundFloat(cursor.getFloat(2)));
                        }
                        if (Rate_check != 0) {
                            // The columns are read as 4, 6, 5 so the values print in the order
                            // min, average, max.
                            sb.append("\n Retail Rate " + cursor.getString(1) + " (Min, Average, Max)/" + string
                                    + ": (" + MathHelper.round(cursor.getString(4)) + ","
                                    + MathHelper.round(cursor.getString(6)) + ","
                                    + MathHelper.round(cursor.getString(5)) + ")");
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                break;
            }
            default:
                // Unrecognised tags add nothing, and the caller still gets an empty builder.
                sb.append("");
                break;

        }


        return sb;
    }

	private List<OEDataRow> selectPrimaryProductInSequence() {

		List<OEDataRow> product_list = new ArrayList<>();
		Cursor cursor = null;
		String query = "";
		List<OEColumn> columns=null;
		try {
			// Starts with " and " because it is appended after each subquery's existing where
			// clause. Every subquery uses it, so all six derived tables cover the same user and
			// van sale.
			String filter = " and so.user_id =" + OEUser.current(context).getUserId() + " and so.vansale_id = " + vansale_id ;
			// A lists each product on a non-cancelled primary order line once. B to F are
			// left-joined per-type sums, and coalesce turns a product with no lines of a type into
			// 0, not null. issued is delivered + damaged + returned, so 5 + 1 + 2 gives 8.
			// total_quantity is always 0 here.
			query = "select 0 as total_quantity, A.product_id as product_id, A.name as product_name, A.default_code as default_code, " +
					"coalesce(B.ordered_qty,0) as ordered_qty,   coalesce(C.damage_qty,0) as damage_qty, " +
					"coalesce(D.return_qty,0) as return_qty, coalesce(E.delivered_qty,0) as delivered_qty,  " +
					"coalesce(F.sample_qty,0) as sample_qty,  ( coalesce(E.delivered_qty,0) +  coalesce(C.damage_qty,0) + " +
					"coalesce(D.return_qty,0)) as issued " +
					"from                       ( select pp.name, pp.default_code, sol.product_id from primary_order_line sol " +
					"                     join primary_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
					"                      left join product_product pp ON pp.id = sol.product_id where so.state!= 'cancel' "+filter+" " +
					" group by sol.product_id) A                      left join                      " +
					"(select sol.product_id, coalesce(sum(sol.product_uom_qty *  pu.factor_inv), 0) as ordered_qty " +
					"from primary_order_line sol                      join primary_order so ON so.id = sol.order_id " +
					"join product_uom pu on pu.id = sol.product_uom  " +
					"where so.state!= 'cancel' and sol.type = 'normal' "+filter+" group by sol.product_id) B ON B.product_id = A.product_id " +
					"                     left join                       " +
					"(select sol.product_id, sum(sol.product_uom_qty *  pu.factor_inv) as damage_qty " +
					"from primary_order_line sol                      join primary_order so ON so.id = sol.order_id " +
					"join product_uom pu on pu.id = sol.product_uom  where so.state!= 'cancel' "+filter+" and  sol.type='damaged'  " +
					"group by sol.product_id) C ON C.product_id = A.product_id                      left join                      " +
					"(select sol.product_id,sum(coalesce(sol.product_uom_qty,0)) as return_qty " +
					"from primary_order_line sol                      join primary_order so ON so.id = sol.order_id  " +
					"where so.state!= 'cancel' "+filter+" and  sol.type='return' group by sol.product_id) D ON D.product_id = A.product_id   " +
					"                  left join                    " +
					"(select sol.product_id,coalesce(sum(sol.product_uom_qty),0) as delivered_qty " +
					"from primary_order_line sol                     join primary_order so ON so.id = sol.order_id  " +
					"where so.state!= 'cancel'"+filter+" and so.d_status='delivered' group by sol.product_id) E ON E.product_id = A.product_id " +
					"                  left join                      " +
					"(select sol.product_id, coalesce(sum(sol.product_uom_qty *  pu.factor_inv), 0) as sample_qty " +
					"from primary_order_line sol                      join primary_order so ON so.id = sol.order_id join product_uom pu on" +
					" pu.id = sol.product_uom  " +
					"where so.state!= 'cancel' and  " +
					"sol.type='sample' "+filter+" group by sol.product_id) F ON F.product_id = A.product_id ";

			cursor = db(getActivity()).RawQuery(query);
			columns = new ArrayList<>();
            // Each name is an alias selected by the query above, and every row is built from
            // exactly these columns.
            columns.add(new OEColumn("product_name", "product name", BaseFields.varchar(256)));
            columns.add(new OEColumn("default_code", "product Code", BaseFields.varchar(256)));
            columns.add(new OEColumn("product_id","product_id",BaseFields.integer()));
            columns.add(new OEColumn("total_quantity","total_quantity",BaseFields.integer()));
            columns.add(new OEColumn("ordered_qty","ordered_qty",BaseFields.integer()));
            columns.add(new OEColumn("damage_qty","damage_qty",BaseFields.integer()));
            columns.add(new OEColumn("return_qty","return_qty",BaseFields.integer()));
			columns.add(new OEColumn("delivered_qty", "delivered_qty",BaseFields.integer()));
			columns.add(new OEColumn("sample_qty", "sample_qty", BaseFields.integer()));
			columns.add(new OEColumn("issued", "issued",BaseFields.integer()));
			// The header line goes into shareData only when the query returns at least one row.
			if(cursor.moveToFirst()) {
                shareData = shareData + "  Name          Qty     UnitPrice    Price\n";
				do {
					OEDataRow row = new OEDataRow();
					for (OEColumn col : columns) {
						row.put(col.getName(), db(getActivity()).createRowData(col, cursor));
					}

					if(row.hasField("product_name")) {
						String pro_str = "";

						// Label rules: code only gives the code, name only gives the name, and
						// both give "code name".
						if(ModulesConfig.IsInstalled("feature_print_product_code", context )) {
							pro_str =row.getString("default_code");
						}

						if(ModulesConfig.IsInstalled("feature_print_product_name", context )){
							if(ModulesConfig.IsInstalled("feature_print_product_code", context )) {
								pro_str +=" "+ row.getString("product_name");
							}else {
								pro_str = row.getString("product_name");
							}
						}
						// Fall back to the product code when neither name nor code printing is enabled
						if(!ModulesConfig.IsInstalled("feature_print_product_name", context ) &&
								!ModulesConfig.IsInstalled("feature_print_product_code", context ))
						{
							pro_str =row.getString("default_code");
						}
						productData.append("\nProduct : "+pro_str);

					}else {
						productData.append("\nProduct : ----");
					}
					// Each quantity line is written only when its value is above zero, so a
					// product with none of them prints just its "Product :" line.
					if (row.hasField("damage_qty") && row.getInt("damage_qty")>0) {
						productData.append("\nReplaced Qty : "+row.getString("damage_qty"));
					}
					if (row.hasField("ordered_qty") && row.getInt("ordered_qty")>0) {
						productData.append("\n"+LabelConfigModel.SecondaryNewOrder.toUpperCase()+" Qty : "+row.getString("ordered_qty"));
					}
					if (row.hasField("sample_qty") && row.getInt("sample_qty")>0) {
						productData.append("\nSample Qty : "+row.getString("sample_qty"));
					}
					if (row.hasField("return_qty") && row.getInt("return_qty")>0) {
						productData.append("\nReturn Qty : "+row.getString("return_qty"));
					}

					product_list.add(row);
				} while (cursor.moveToNext());
			}
			cursor.close();
			cursor = null;
			// The try and catch both return product_list. After an exception it holds the rows
			// read before the failure, possibly none.
			return product_list;
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(getActivity(), "Failed to load products Data", Toast.LENGTH_SHORT).show();
		}
		return product_list;
	}

	private List<OEDataRow> selectSecondaryOrderedProduct() {
		List<OEDataRow> product_list = new ArrayList<>();
		Cursor cursor = null;
		String query = "";
		List<OEColumn> columns=null;
		try {
			// No leading " and " here because this filter directly follows "where".
			String filter = " so.user_id =" +
					OEUser.current(context).getUserId() + " and so.vansale_id = " + vansale_id;
			// Rows are grouped per product, so the discount, tax and total are sums over all of
			// that product's sale order lines in this van sale.
			query = "select distinct sol.product_id, pp.name as product_name, pp.default_code," +
					" sol.price_unit, sum(sol.product_uom_qty * pu.factor_inv / ppu.factor_inv) as ordered_qty, " +
					"ppu.name as uom_name, sum(sol.discount) as discount, sum(sol.price_tax) as price_tax, " +
					"sum(sol.price_total) as price_total from sale_order so  left join sale_order_line " +
					"sol on sol.order_id = so.id  left join product_product pp on pp.id = sol.product_id  " +
					"left join product_uom pu on pu.id = sol.product_uom  left join product_uom ppu " +
					"on ppu.id = pp.uom_id  where " + filter + " group by sol.product_id";

			cursor = db(getActivity()).RawQuery(query);
			columns = new ArrayList<>();
			columns.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
			columns.add(new OEColumn("product_name", "product name", BaseFields.varchar(256)));
			columns.add(new OEColumn("default_code", "product Code", BaseFields.varchar(256)));
			columns.add(new OEColumn("price_unit", "price_unit", BaseFields.numeric()));
			columns.add(new OEColumn("ordered_qty", "ordered_qty", BaseFields.integer()));
			columns.add(new OEColumn("uom_name", "uom_name", BaseFields.varchar(256)));
			columns.add(new OEColumn("discount", "discount", BaseFields.numeric()));
			columns.add(new OEColumn("price_tax", "price_tax", BaseFields.numeric()));
			columns.add(new OEColumn("price_total", "price_total", BaseFields.numeric()));
			if (cursor.moveToFirst()) {
				do {
					OEDataRow row = new OEDataRow();
					for (OEColumn col : columns) {
						row.put(col.getName(), db(getActivity()).createRowData(col, cursor));
					}
					product_list.add(row);
				} while (cursor.moveToNext());
			}
			cursor.close();
			cursor = null;
			return product_list;
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(getActivity(), "Failed to load products Data", Toast.LENGTH_SHORT).show();
		}
		return product_list;
	}

	/**
	 * Asks for approval comments and the settled amount, then marks the van sale settled.
	 */
	private void showApproveEodPopup(Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.van_comments_popup, null);
		EditText comment_txv = (EditText) layout.findViewById(R.id.comment_txv);
		EditText settled_txv = (EditText) layout.findViewById(R.id.setteled_txv);
		// The main frame foreground is dimmed to alpha 220 while a popup shows and reset to 0 when
		// it closes. Every close path clears it, including the dismiss listener for back presses
		// and outside touches.
		final PopupWindow popup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		Button remove_cancel = (Button) layout.findViewById(R.id.cancelNumButton);
		remove_cancel.setOnClickListener(new SingleClickListener() {

			@Override
			public void onClicked(View v) {
				new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
				popup.dismiss();
			}
		});
		Button ok = (Button) layout.findViewById(R.id.okNumButton);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
					popup.dismiss();
					// The first callable writes the settlement to the local row as UN_SYNCED, so
					// the next sync pushes it. The second then calls syncBeforeEod.
					BaseFragment.PerformAsyncTask(getActivity(), "Syncing EOD", new Callable<String>() {
						@Override
						public String call() throws Exception {
							OEValues values = new OEValues();
							values.put("state", "settled");
							// The field texts are read when the task runs, not when OK is tapped.
							// The popup is already dismissed by then.
							values.put("apr_comments",comment_txv.getText().toString());
							values.put("approver_id", OEUser.current(getActivity()).getUserId());
							values.put("approved_date", OEDate.getDate());
							// Stored as the raw text typed in, with no parsing, so an empty field
							// is stored as an empty string.
							values.put("amt_settled", settled_txv.getText().toString());
							new VanSaleDB(getActivity()).update(values, vansaleRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
							return null;
						}
					}, new Callable<String>() {
						@Override
						public String call() {
							syncBeforeEod(false, "", null);
							return null;
						}
					});

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		final PopupWindow finalPopup = popup;
		// Focusable so the two EditTexts can take keyboard input.
		popup.setFocusable(true);
		new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
			}
		});

		// Showing is posted to the drawer layout's queue, so showAtLocation runs in a later pass
		// rather than during the current call.
		new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {

					@Override
					public void run() {
						finalPopup.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
					}
				});
	}

	@Override
	public void raiseSyncFinish(Context context, Intent intent) {
		super.raiseSyncFinish(context, intent);
		// Reloads only for these three statuses. requireNonNull throws if the broadcast carries no
		// extras at all.
		if (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_cancelled")
				||
				Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_updated") ||
				Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("vansale_updated") ){
			LoadData();
		}

	}

	/*
		Share details pop-up
		Options :	retailer wise summary, stock wise summary, supplier wise summary,
					screenshot image, load-in print and custom share templates
	 */
	private void showDetailsPopup(Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.eod_share_popup, null);
		final PopupWindow popup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		Button retailer_wise = (Button) layout.findViewById(R.id.retailer_wise);
		Button stock_wise = (Button) layout.findViewById(R.id.stock_wise);
		Button supplier_wise = (Button) layout.findViewById(R.id.supplier_wise);
		Button loadinShare = (Button) layout.findViewById(R.id.loadin_share);
		Button quick_summary = (Button) layout.findViewById(R.id.quick_summary);
		Button image_summary = (Button) layout.findViewById(R.id.image_summary);
		LinearLayout custom_share_lyt = (LinearLayout) layout.findViewById(R.id.custom_share_lyt);
		ModifiedSearchableSpinner spn_custom_share = (ModifiedSearchableSpinner) layout.findViewById(R.id.spn_custom_share);
		Button custom_share = (Button) layout.findViewById(R.id.custom_share);

		// Quick summary is always hidden here and the image summary always offered.
		quick_summary.setVisibility(View.GONE);
		image_summary.setVisibility(View.VISIBLE);

		try {
			List template_list = new ShareTemplateDB(getActivity()).SelectSpinnerData("id", "name", null, null, null);
			spn_custom_share.setAdapter(new ArrayAdapter(getActivity(), R.layout.spinner_item_newui, template_list));
			// Selects the first template only. The loop body runs at most once and not at all on
			// an empty list.
			for(Object s: template_list){
				spn_custom_share.setSelection(template_list.indexOf((SpinnerObject) s));
				break;
			}
			// The custom-share row is shown only when at least one template exists.
			if(template_list.size()>0){
				custom_share_lyt.setVisibility(View.VISIBLE);
			}
			else{
				custom_share_lyt.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		image_summary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					try {
						NestedScrollView scrollView = (NestedScrollView) mView.findViewById(R.id.scrollView);
						// Uses the full height and width of the scroll view's first child, so the
						// bitmap covers the whole content and not just the visible part.
						Bitmap bitmap = ScreenshotHelper.getBitmapFromScrollView(scrollView, scrollView.getChildAt(0).getHeight(), scrollView.getChildAt(0).getWidth());
						Uri uri = FileHelper.getImageUri(context,bitmap);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/png");
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(Intent.createChooser(intent, "Share"));

						popup.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		});

		// The load-in print option is shown and wired only when this module is installed.
		if(ModulesConfig.IsInstalled("feature_share_loadin_print", mContext )){
			loadinShare.setVisibility(View.VISIBLE);

			loadinShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LoadInPrintWebView fragment = new LoadInPrintWebView(mContext,products_list,vansaleRow);
					new AppScope(mContext).main()
							.startChildFragment(fragment, null,
									true);

					popup.dismiss();
				}
			});

		}else{
			loadinShare.setVisibility(View.GONE);
		}

		custom_share.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				// Assumes the spinner holds SpinnerObject items, as set above, and narrows the id
				// to int for ShareTemplateDB.select.
				int sel_template = (int)((SpinnerObject)spn_custom_share.getSelectedItem()).getId();
				OEDataRow dataRow = new ShareTemplateDB(context).select(sel_template);
				// The selected template is expanded by parseXml, and the footer is added after it.
				StringBuilder share_req = parseXml(dataRow.getString("template"));
				share_req.append(
						"\n                     Powered by SalesDiary")
						.append("\n\n");
				Intent sendIntent= new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, share_req.toString());
				context.startActivity(Intent.createChooser(sendIntent, "Share using"));

				// The alpha reset is also done by the dismiss listener, so it runs twice.
				new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
				popup.dismiss();
			}
		});


		retailer_wise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Needs scheduleList and beatNames to be loaded already.
					sendRetailerSummary(getActivity(), scheduleList, true, "EOD SUMMARY", beatNames.toString());
					popup.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		stock_wise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// productData is appended to in place, so the footer becomes part of the
					// stored text.
					productData.append("\n                     Powered by SalesDiary");
					productData.append("\n\n");
					Intent sendIntent= new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, productData.toString());
					context.startActivity(Intent.createChooser(sendIntent, "Share using"));
					popup.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		supplier_wise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showDistributorList();
					popup.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		Button remove_cancel = (Button) layout.findViewById(R.id.cancelNumButton);
		remove_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No alpha reset here, because the dismiss listener does it.
				popup.dismiss();
			}
		});


		final PopupWindow finalPopup = popup;
		popup.setFocusable(true);
		new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
			}
		});

		new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
					@Override
					public void run() {
						finalPopup.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
					}
				});
	}

    /**
     * Groups the current user's orders in the server time window by distributor and lists them in
     * a full-screen popup. Submit opens the print view with the chosen distributor's orders.
     */
    private void showDistributorList() throws Exception {
        // Reset the selection; the same id marks the "no orders" placeholder entry
        Integer noDistId = (Integer) (selectedDistId = 0);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View distbrLayout = inflater.inflate(R.layout.share_distributor_popup, null);
        final PopupWindow popupWindow = new PopupWindow(distbrLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        final ModifiedSearchableSpinner distributorSP = distbrLayout.findViewById(R.id.supplierSpinner);

        Button submitBTN = distbrLayout.findViewById(R.id.btnSubmit);
        Button cancelBTN = distbrLayout.findViewById(R.id.btnCancel);
        cancelBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        OrdersDB odb = new OrdersDB(context);
        // Both bounds are inclusive and compared as text in 'YYYY-MM-DD HH:MM:SS' form.
        // serverStartTime and serverEndTime must use that exact format or the string comparison
        // orders them wrongly.
        List<OEDataRow> orders = odb.selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and strftime('%Y-%m-%d %H:%M:%S',date_order)  >= '"+ serverStartTime +"' and strftime('%Y-%m-%d %H:%M:%S',date_order)  <= '"+ serverEndTime +"'");
        final HashMap<Integer, List<OEDataRow>> ordersMap = new HashMap<>();
        final List<SpinnerObject> distObjs = new ArrayList<>();
        for(OEDataRow order : orders){
            int distId = 0;
            // Orders without a distributor_id field are left out of the map, so they never reach
            // the spinner or the print view.
            if(order.hasField("distributor_id")) {
                distId = order.getM2ORecord("distributor_id").getID();
                // Each distributor gets one list, which keeps the query's order of its orders.
                if(ordersMap.containsKey(distId))
                    ordersMap.get(distId).add(order);
                else {
                    List<OEDataRow> ordersList = new ArrayList<>();
                    ordersList.add(order);
                    ordersMap.put(distId, ordersList);
                }
            }
        }
        if(ordersMap.size()>0) {
            // HashMap iteration order is undefined, so the spinner is not sorted by name or id.
            for (Map.Entry<Integer, List<OEDataRow>> myMap : ordersMap.entrySet()) {
                DistributorDB distributorDB = new DistributorDB(mContext);
                OEDataRow distRow = distributorDB.select(myMap.getKey());
                distObjs.add(new SpinnerObject(myMap.getKey(), distRow.getString("name")));
            }
        }
        if(distObjs.size() > 0) {
            ArrayAdapter<SpinnerObject> distAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_newui, distObjs);
            distributorSP.setAdapter(distAdapter);
        }else{
            // With no orders, only the placeholder is listed and submit is hidden. The placeholder
            // id can never be passed to the print view.
            distObjs.add(new SpinnerObject(noDistId,"No Orders Available."));
            ArrayAdapter<SpinnerObject> distAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_newui, distObjs);
            distributorSP.setAdapter(distAdapter);
            submitBTN.setVisibility(View.GONE);
        }
        distributorSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDistId = distObjs.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        submitBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The popup closes and the dim is cleared before the child fragment is pushed
                    // over this screen.
                    popupWindow.dismiss();
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    OrdersPrintWebView orders_print = new OrdersPrintWebView(mContext, (Integer) selectedDistId,
                            ordersMap.get((Integer) selectedDistId));
                    AppScope appScope = new AppScope(mContext);
                    appScope.main().startChildFragment(orders_print,null,true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Focusable so the popup receives touches and the back key.
        popupWindow.setFocusable(true);
        // Covers every way the popup closes, including the back key, so the dim is always cleared.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the main frame (alpha 220 of 255) while the popup is open.
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown once the drawer layout has a window to attach to.
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Parses the XML and collects the text from each direct child of the first document node. Each
     * non-empty piece is prefixed by a newline. Any parse error is printed and the text collected
     * so far is returned, which is empty if parsing failed.
     */
    public StringBuilder parseXml(String xmlString){

        StringBuilder shareData = new StringBuilder();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            InputSource is = new InputSource( new StringReader( xmlString ) );
            Document doc = builder.parse( is );
            // Merges adjacent text nodes so each child is read as one node.
            doc.getDocumentElement().normalize();
            Node rootNode = doc.getChildNodes().item(0);
            NodeList list = rootNode.getChildNodes();
            for(int i=0;i<list.getLength();i++){
                Node node = list.item(i);

                    StringBuilder tempData = getXMLSharedata(context, node);
                    // Whitespace-only child nodes are visited too; empty results are dropped here.
                    if(!tempData.toString().equalsIgnoreCase("")){
                        shareData.append("\n" + tempData);
                    }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareData;
    }

    /**
     * Builds a plain-text report of activity rows: a header, then per row an optional retailer
     * block, the date, the activity name and type, and a separator. An exception stops the loop
     * and the partial text is returned.
     */
    public static StringBuilder getActivityData(Context context, List<OEDataRow> rows) {
        StringBuilder activityText = new StringBuilder();
        try {
            activityText.append("                        ACTIVITIES");
            activityText.append("\n-------------------------------------------------------------\n");

            for (OEDataRow row : rows) {
                // The retailer block needs a non-empty value, a positive id and a name on the
                // linked record.
                if (row.getM2ORecord("retailer_id").getValue() != null && !row.getM2ORecord("retailer_id").getValue().equals("")) {
                    if (row.getM2ORecord("retailer_id").getID() > 0) {
                        if (row.getM2ORecord("retailer_id").browse().hasField("name")) {
                            RetailerDB retailerDB = new RetailerDB(context);
                            OEDataRow retailer = retailerDB.select(row.getM2ORecord("retailer_id").getID());
                            activityText.append("Retailer : " + retailer.getString("name") + "\n");
                            // Address, phone, email and tax number are added only when the
                            // retailer address sharing module is installed. Each contact line also
                            // needs its field to exist.
                            if(ModulesConfig.IsInstalled("feature_share_retailer_address", context)) {
                                activityText.append(retailer.getString("street") + retailer.getString("street2") + "\n" + retailer.getString("city") + "-" + retailer.getString("pin") + "\n");
                                if (retailer.hasField("phone"))
                                    activityText.append("Mobile : " + retailer.getString("phone") + "\n");
                                if (retailer.hasField("email"))
                                    activityText.append("Email : " + retailer.getString("email") + "\n");
                                if (retailer.hasField("gstn"))
                                    activityText.append(LabelConfigModel.TaxLabel+" : " + retailer.getString("gstn") + "\n");
                            }
                        }
                    }
                }
                // The date line is written for every row, even one without a retailer or activity
                // type.
                activityText.append("\nDate     : " + row.getLocalDateTime("device_time") + "\n");
                // Activity name and type are printed only under the same non-empty, positive-id
                // and named-record checks as the retailer.
                if (row.getM2ORecord("type_id").getValue() != null && !row.getM2ORecord("type_id").getValue().equals("")) {
                    if (row.getM2ORecord("type_id").getID() > 0) {
                        if (row.getM2ORecord("type_id").browse().hasField("name")) {
                            activityText.append("\nActivity : " + row.getM2ORecord("type_id").browse().getString("name") + "\n");
                            activityText.append("\nActivity Type : " + row.getM2ORecord("type_id").browse().getString("action_type") + "\n");
                        }
                    }
                }

                activityText.append("\n-------------------------------------------------------------\n");

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return activityText;
    }

    /**
     * Lists the van's products so the returned quantities can be set. Submit books the positive
     * quantities as a delivered primary order and reports the outcome.
     */
    private void showReturnStockPopup() {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View openPopupActivity = inflater.inflate(R.layout.stock_return_popup, null);

        final PopupWindow popupWindow = new PopupWindow(openPopupActivity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView closePopUpBTN = openPopupActivity.findViewById(R.id.closePopUp);
        RecyclerView productsV = openPopupActivity.findViewById(R.id.productsList);
        Button submitStockDisBTN = openPopupActivity.findViewById(R.id.submitStockDispute);

        closePopUpBTN.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // By default each row returns its full closing stock.
        for(OEDataRow row:products_list){
            row.put("new_stock",row.getDouble("closing"));
        }

        VansaleReturnStockAdapter productsAdapter = new VansaleReturnStockAdapter(mContext,products_list,true);
        productsV.setAdapter(productsAdapter);
        productsV.setNestedScrollingEnabled(false);
        productsAdapter.notifyDataSetChanged();
        productsV.setLayoutManager(new LinearLayoutManager(mContext));

        submitStockDisBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The return order is addressed to the partner of the van sale's user.
                    OEDataRow distributor = new DistributorDB(context).select(vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID());
                    BeatPlanDB beat_plan_db = new BeatPlanDB(context);
                    // The destination territory comes from the beat plan of the first schedule.
                    // scheduleList must not be empty.
                    OEDataRow beat_plan = beat_plan_db.select(scheduleList.get(0).getM2ORecord("beat_plan_id").getID());
                    int territoryTo = beat_plan.getM2ORecord("territory_id").getID();
                    cartobj = ComboCartObject.Initialize(getActivity(), distributor, 0, 0,
                            vansaleRow.getString("mid"), territoryTo, supplier_id, 0, null, false, "P");
                    cartobj.supplier_territory_id = supplier_territory_id;
                    cartobj.comments = "delivery";
                    cartobj.MarkDelivered = true;
                    cartobj.type = "P";
                    cartobj.bundle = new Bundle();
                    cartobj.bundle.putString("type", "P");
                    cartobj.bundle.putString("primarysale_date", vansaleRow.getString("schedule_date"));
                     // Only rows with new_stock above zero are returned. For example, product 12
                     // with 3 and product 15 with 0 appends "12," and puts 12→3; product 15 is
                     // skipped.
                     for(OEDataRow data:products_list){
                        if(data.hasField("new_stock") && data.getDouble("new_stock") > 0){
                            productListIds = productListIds + data.getString("product_id")+",";
                            partialStock.put(data.getInt("product_id"),data.getInt("new_stock"));
                        }
                    }
                    ConstructTerritoryProducts(distributor, territoryTo, true);
                    productListIds = "";
                    partialStock.clear();
                    cartobj.ConfirmOrder();
                    // ConfirmOrder reports its outcome through cartobj.comments. The exact-match
                    // codes are tested first, then the substring checks in this order. A message
                    // containing both "tax" and "order_error" is shown as a tax error.
                    if (cartobj.comments.equalsIgnoreCase("failed")) {
                        // For these error codes, the popup closes and the screen goes back only
                        // after the user confirms the alert.
                        BaseFragment.ShowAlertDialog(mContext, "Config Error", "Kindly perform master sync and try again or Contact Admin/support team.",
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            MainActivity mainActivity = new AppScope(mContext).main();
                                            mainActivity.setOnBackPressed(null, null);
                                            mainActivity.onBackPressed();
                                            sDialog.dismissWithAnimation();
                                            popupWindow.dismiss();
                                    }
                                });
                    } else if (cartobj.comments.equalsIgnoreCase("einvoice_failed")) {
                        BaseFragment.ShowAlertDialog(mContext, "Einvoice Error", "Kindly check outlet details like GSTIN,Pincode,etc or Contact support team.",
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            MainActivity mainActivity = new AppScope(mContext).main();
                                            mainActivity.setOnBackPressed(null, null);
                                            mainActivity.onBackPressed();
                                            sDialog.dismissWithAnimation();
                                            popupWindow.dismiss();
                                    }
                                });
                    }  else if (cartobj.comments.equalsIgnoreCase("territoryID")) {
                        BaseFragment.ShowAlertDialog(mContext, "Territory Sync Error", "Kindly perform master sync and try again or Contact Admin/support team.",
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            MainActivity mainActivity = new AppScope(mContext).main();
                                            mainActivity.setOnBackPressed(null, null);
                                            mainActivity.onBackPressed();
                                            sDialog.dismissWithAnimation();
                                            popupWindow.dismiss();

                                    }
                                });
                    } else if (cartobj.comments.contains("tax")) {
                        // Expects a message of the form "<code>+<text>" and shows the part after
                        // the first '+'. For example, "tax+No tax on item" shows "No tax on item".
                        BaseFragment.ShowAlertDialog(mContext, "Tax Missing", cartobj.comments.split("\\+")[1] + "\nKindly Discard Order and try again, or contact Admin/support team."
                                , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            MainActivity mainActivity = new AppScope(mContext).main();
                                            mainActivity.setOnBackPressed(null, null);
                                            mainActivity.onBackPressed();
                                            sDialog.dismissWithAnimation();
                                            popupWindow.dismiss();

                                    }
                                });
                    } else if (cartobj.comments.contains("order_error")) {
                        // For these errors, the popup closes and the screen goes back at once; the
                        // alert only needs acknowledging.
                        popupWindow.dismiss();
                        MainActivity mainActivity = new AppScope(mContext).main();
                        mainActivity.setOnBackPressed(null, null);
                        mainActivity.onBackPressed();
                        BaseFragment.ShowAlertDialog(mContext, "Order Error", "Kindly Discard Order and try again, or contact Admin/support team."
                                , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                    }
                                });
                    } else if (cartobj.comments.contains("Order Edit")) {
                        popupWindow.dismiss();
                        MainActivity mainActivity = new AppScope(mContext).main();
                        mainActivity.setOnBackPressed(null, null);
                        mainActivity.onBackPressed();
                        BaseFragment.ShowAlertDialog(mContext, "Can not edit order.", "This order can not be modified, Kindly contact support team."
                                , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                    }
                                });
                    } else if (cartobj.comments.contains("Order type mismatch")) {
                        popupWindow.dismiss();
                        MainActivity mainActivity = new AppScope(mContext).main();
                        mainActivity.setOnBackPressed(null, null);
                        mainActivity.onBackPressed();
                        BaseFragment.ShowAlertDialog(mContext, "Can not edit " + LabelConfigModel.SecondaryNewOrder + ".", LabelConfigModel.SecondaryNewOrder + " type mismatch. Kindly remove the different type items or place a new " + LabelConfigModel.SecondaryNewOrder + "."
                                , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                    }
                                });
                    } else if (cartobj.comments.contains("Compute Price")) {
                        popupWindow.dismiss();
                        MainActivity mainActivity = new AppScope(mContext).main();
                        mainActivity.setOnBackPressed(null, null);
                        mainActivity.onBackPressed();
                        BaseFragment.ShowAlertDialog(mContext, "Something went wrong.", "Error during computing price. Kindly exit and place the " + LabelConfigModel.SecondaryPlaceOrder + " again."
                                , new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                    }
                                });
                    } else {
                        // On success only the popup closes; the screen stays.
                        Toast.makeText(mContext, "Stock Returned successfully.", Toast.LENGTH_SHORT).show();
                        popupWindow.dismiss();
                    }
                } catch (Exception e) {
                    // On an exception the popup stays open with the dim still on.
                    e.printStackTrace();
                }
            }
        });
        popupWindow.setFocusable(true);

        // The dim is set before the popup is posted, so it is visible as the popup appears.
        scope.main().mainframe.getForeground().setAlpha(220);

        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        // Clears the dim for every close path, including the back key and success.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

    }

    /**
     * Builds and shows the end-of-day popup. If any of showActivity, EodTime or bnrCheck is false,
     * a warning is shown and a reason must be picked. If EodType is true, a type must be picked
     * too. Any failure while building is rethrown, so the popup is never shown half-built.
     */
    private void showMarkEodPopup(Context context, boolean showActivity, boolean EodTime, boolean bnrCheck, boolean EodType) {
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            List<OEDataRow> applications = new ApplicationDB(this.context).select();
            String warning = "Warning ";
            if (!showActivity) {
                warning = "Warning \nMinimum One Activity";
            }
            if (!EodTime) {
                // Assumes at least one application row exists; an empty table throws here and ends
                // up in the RuntimeException below.
                warning = warning + "\nMinimum EOD Time " + applications.get(0).getString("min_eod_time");
            }
            if (!bnrCheck) {
                warning = warning + "\nMinimum Working Minutes " + applications.get(0).getString("minutes_before_eod");
            }
            LinearLayout linearLayout;
            TextView warningTxv, comment_txv;
            Spinner spn_reason, spn_eod_type;

            View popupView = layoutInflater.inflate(R.layout.mark_eod_popup, null);
            EditText comment_et = popupView.findViewById(R.id.comment_txv);

            // create the popup window
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;

            final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
            comment_txv = comment_et;
            RecyclerView assetrecyclerView = popupView.findViewById(R.id.asset_recyclerview);

            linearLayout = popupView.findViewById(R.id.vanAssetLyt);

            LinearLayout warningLyt = popupView.findViewById(R.id.warningLyt);
            LinearLayout eodTypeLyt = popupView.findViewById(R.id.eodTypeLyt);
            warningTxv = popupView.findViewById(R.id.warning);

            spn_eod_type = popupView.findViewById(R.id.spn_eod_type);
            List<SpinnerObject> eodTypeList = new ArrayList<SpinnerObject>();

            spn_reason = popupView.findViewById(R.id.spn_reason);
            List<SpinnerObject> eodReasonList = new ArrayList<SpinnerObject>();
            // True only when a warning is shown. The OK handler reads this to decide whether a
            // reason is required.
            boolean show_reason = false;

            if (showActivity && EodTime && bnrCheck)
                warningLyt.setVisibility(View.GONE);
            else {
                warningLyt.setVisibility(View.VISIBLE);
                warningTxv.setVisibility(View.VISIBLE);
                warningTxv.setText(warning);
                show_reason = true;
                List<OEDataRow> reasonList = new BeatActivityTypeDB(this.context).selectRaw("action_type = 'EOD Reason'");
                // The placeholder has id 0 at position 0. The OK handler treats id 0 as "nothing
                // chosen", so a real reason row with id 0 could never be accepted.
                eodReasonList.add(new SpinnerObject(0, "Select Reason"));
                for (OEDataRow reason : reasonList) {
                    eodReasonList.add(new SpinnerObject(reason.getInt("id"), reason.getString("name")));
                }
                spn_reason.setAdapter(new ArrayAdapter(this.context,
                        R.layout.spinner_item_newui, eodReasonList));
            }
            if (EodType) {
                eodTypeLyt.setVisibility(View.VISIBLE);
                List<OEDataRow> eodTypeListRow = new BeatActivityTypeDB(this.context).selectRaw("action_type = 'EOD Type'");
                // Same id-0 placeholder rule as the reason spinner; an id of 0 blocks completion.
                eodTypeList.add(new SpinnerObject(0, "Select Type"));
                for (OEDataRow eodType : eodTypeListRow) {
                    eodTypeList.add(new SpinnerObject(eodType.getInt("id"), eodType.getString("name")));
                }
                spn_eod_type.setAdapter(new ArrayAdapter(this.context,
                        R.layout.spinner_item_newui, eodTypeList));
            } else {
                eodTypeLyt.setVisibility(View.GONE);
            }

            VanAssetOpeiningListAdapter vanAssetOpeiningListAdapter = null;
            if (ModulesConfig.IsInstalled("feature_van_asset", this.context)) {
                // The asset section is shown only when the van asset module is installed and the
                // van sale config carries an "assets" array.
                if (vansaleRow.hasField("config_json") && vansaleRow.getJSON("config_json").has("assets")) {
                    //Get Van Sale Android Assets
                    try {
                        JSONArray assets_array = vansaleRow.getJSON("config_json").getJSONArray("assets");
                        List<OEDataRow> assets = new ArrayList<OEDataRow>();
                        for (int i = 0;
                             i < assets_array.length(); i++) {
                            OEDataRow oeDataRow = new OEDataRow();
                            oeDataRow.put("id",
                                    assets_array.getJSONObject(i).getInt("id"));

                            OEDataRow assetmaster = new SalesmanAssetMasterDB(this.context).select(assets_array.getJSONObject(i).getInt("id"));

                            oeDataRow.put("name",
                                    assets_array.getJSONObject(i).getString("name"));
                            oeDataRow.put("code",
                                    assetmaster.getString("code"));


                            // new_stock starts equal to opening. The OK handler writes new_stock
                            // back as "closing", so a row left unchanged closes at its opening
                            // count.
                            oeDataRow.put("new_stock",
                                    assets_array.getJSONObject(i).getInt("opening"));
                            oeDataRow.put("opening",
                                    assets_array.getJSONObject(i).getInt("opening"));
                            assets.add(oeDataRow);
                        }

                        // The adapter is attached only for a non-empty list, but the asset layout
                        // below is still made visible when the array is empty.
                        if (assets.size() > 0) {
                            vanAssetOpeiningListAdapter = new VanAssetOpeiningListAdapter(this.context, assets);
                            assetrecyclerView.setAdapter(vanAssetOpeiningListAdapter);
                            assetrecyclerView.setNestedScrollingEnabled(false);
                            vanAssetOpeiningListAdapter.notifyDataSetChanged();
                            assetrecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                        }
                        linearLayout.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        // Bad JSON or a failed asset lookup is rethrown. The outer catch rethrows
                        // it again, so the popup does not open.
                        throw new RuntimeException(ex);
                    }
                } else {
                    linearLayout.setVisibility(View.GONE);
                }
            } else {
                linearLayout.setVisibility(View.GONE);
            }


            Button cancel_btn = popupView.findViewById(R.id.cancelNumButton);
            cancel_btn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            // Effectively final copies so the anonymous OK listener can read them.
            boolean finalShow_reason = show_reason;
            VanAssetOpeiningListAdapter finalVanAssetOpeiningListAdapter = vanAssetOpeiningListAdapter;
            Button ok_btn = popupView.findViewById(R.id.okNumButton);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int eod_type = 0;
                        int eod_reason = 0;
                        // Spinners are read only when their section was filled. A spinner without
                        // an adapter has no selected item to cast.
                        if (EodType)
                            eod_type = (int) ((SpinnerObject) spn_eod_type.getSelectedItem()).getId();
                        if (finalShow_reason)
                            eod_reason = (int) ((SpinnerObject) spn_reason.getSelectedItem()).getId();
                        // Type is checked before reason, so only one toast shows at a time and the
                        // popup stays open until both are picked.
                        if (EodType && eod_type == 0) {
                            Toast.makeText(VanSaleEOD.this.context, "Select Type to Complete Marking EOD", Toast.LENGTH_SHORT).show();
                        } else if (finalShow_reason && eod_reason == 0) {
                            Toast.makeText(VanSaleEOD.this.context, "Select Reason to Complete Marking EOD", Toast.LENGTH_SHORT).show();
                        } else {
                            if (EodType)
                                eodType = ((SpinnerObject) spn_eod_type.getSelectedItem()).getValue();

                            if (finalShow_reason)
                                eodReason = ((SpinnerObject) spn_reason.getSelectedItem()).getValue();

                            eodRemarks = comment_txv.getText().toString();


                            // Stays an empty object when the van sale has no config_json; that
                            // empty object is what goes to syncBeforeEod.
                            JSONObject jsonObject = new JSONObject();
                            if (vansaleRow.hasField("config_json")) {
                                jsonObject = vansaleRow.getJSON("config_json");
                                if (ModulesConfig.IsInstalled("feature_van_asset", VanSaleEOD.this.context)) {
                                    if (finalVanAssetOpeiningListAdapter != null && finalVanAssetOpeiningListAdapter.assetList.size() > 0) {
                                        List<OEDataRow> assetlist = finalVanAssetOpeiningListAdapter.assetList;

                                        if (vansaleRow.hasField("config_json") && jsonObject.has("assets")) {
                                            // store the closing stock of each asset in the van sale config
                                            JSONArray assets_array = jsonObject.getJSONArray("assets");
                                            // Matches config assets to adapter rows by id. A
                                            // config entry with no matching row gets no "closing"
                                            // key, and duplicate ids each receive the value.
                                            for (int i = 0; i < assets_array.length(); i++) {
                                                for (OEDataRow assets : assetlist) {
                                                    if (assets_array.getJSONObject(i).getInt("id") == assets.getInt("id")) {
                                                        assets_array.getJSONObject(i).put("closing", assets.getInt("new_stock"));
                                                    }
                                                }
                                            }
                                            jsonObject.put("assets", assets_array);
                                        }
                                    }
                                }
                            }

                            Log.d("vansale eod start", Calendar.getInstance().getTime().toString());
                            // Clears the dim before dismissing; the dismiss listener clears it
                            // again, which is harmless.
                            new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                            syncBeforeEod(true, comment_txv.getText().toString(), jsonObject);
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // Focusable so the comment field can take keyboard input.
            popupWindow.setFocusable(true);
            // Alpha 220 out of 255 darkens the main frame behind the popup until it is dismissed.
            new AppScope(context).main().mainframe.getForeground().setAlpha(220); // dim

            // Covers dismissals that bypass the two buttons, so the dim is always removed.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });

            // Posted to the drawer layout's queue so the popup is shown only once that view can
            // host a window, not during the current call.
            new AppScope(context).main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        } catch (
                Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds a plain-text summary of each beat schedule and opens the system share chooser with
     * it. A draft van sale yields only the "Not Started" line. Any failure is printed, and nothing
     * is shared.
     */
    public void sendRetailerSummary(Context context, List<OEDataRow> beatplanlist, boolean showOrder, String strModule, String cashCollection) {
        try {
            int notvisitcount = 0;
            StringBuilder message = new StringBuilder();
            message.append("\n-----------------------------------------------------------\n");
            message.append("                    " + strModule);
            message.append("\n-----------------------------------------------------------");
            if (vansaleRow.hasField("state") && vansaleRow.getString("state").equalsIgnoreCase("draft")) {
                message.append("\n Van Sale Not Started");
                message.append("\n-----------------------------------------------------------");
            } else {
                for (OEDataRow beatplan : beatplanlist) {
                    if (beatplan.getM2ORecord("salesman_id").getValue() == null || beatplan.getM2ORecord("salesman_id").getValue().equals("") || beatplan.getM2ORecord("salesman_id").getID() <= 0 || !beatplan.getM2ORecord("salesman_id").browse().hasField("user_name"))
                        message.append("\nSalesman : - - -");
                    else
                        message.append("\nSalesman : " + beatplan.getM2ORecord("salesman_id").browse().getString("user_name") + "\n");

                    // Both "complete" and "settled" count as Completed; every other state,
                    // including a missing one, reads In Complete.
                    if (vansaleRow.hasField("state") && (vansaleRow.getString("state").equalsIgnoreCase("complete") || vansaleRow.getString("state").equalsIgnoreCase("settled")))
                        message.append("Status : Completed");
                    else
                        message.append("Status : In Complete");

                    String date = beatplan.getString("schedule_date");
                    // Keeps the first ten characters, the yyyy-MM-dd part. A shorter or null value
                    // throws and cancels the whole share.
                    message.append("\nDate : " + date.substring(0, 10));
                    message.append("\nRoute : " + beatplan.getM2ORecord("beat_plan_id").browse().getString("name"));
                    if (beatplan.hasField("retailer_count"))
                        message.append("\nTotal Count : " + beatplan.getString("retailer_count"));
                    else
                        message.append("\nTotal Count :  0");
                    if (beatplan.hasField("visited_count"))
                        message.append("\nVisited Count : " + beatplan.getString("visited_count"));
                    else
                        message.append("\nVisited Count :  0");
                    if (beatplan.hasField("productive_calls"))
                        message.append("\nProductive Calls : " + beatplan.getString("productive_calls"));
                    else
                        message.append("\nProductive Calls :  0");
                    // Only a positive "nv" is copied. The caller's row also gets "nr" written, as
                    // nv or 0.
                    if (beatplan.hasField("nv") && beatplan.getInt("nv") > 0) {
                        notvisitcount = beatplan.getInt("nv");
                        beatplan.put("nr", notvisitcount);
                    } else {
                        notvisitcount = 0;
                        beatplan.put("nr", 0);
                    }
                    int visited = 0;
                    if (beatplan.hasField("visited_count")) {
                        visited = beatplan.getInt("visited_count");
                    }
                    // Not visited is total outlets plus new retailers minus visited; for example,
                    // 20 + 3 - 15 = 8.
                    message.append("\n" + LabelConfigModel.SecondaryNotVisited + " : " + ((beatplan.getInt("total_outlets") + notvisitcount) - visited));
                    if (beatplan.hasField("nv"))
                        message.append("\nNew Retailer Count : " + notvisitcount);
                    else
                        message.append("\nNew Retailer Count :  0");

                    if (beatplan.hasField("schedule_target"))
                        message.append("\nTarget : " + beatplan.getString("schedule_target"));
                    else
                        message.append("\nTarget :  0");

                    if (beatplan.hasField("achieved"))
                        message.append("\nAchieved : " + beatplan.getString("beat_revenue"));
                    else
                        message.append("\nAchieved :  0");
                    message.append(monthData);
                    message.append("\n-----------------------------------------------------------\n");
                    // Orders are tied to the schedule by its id.
                    List<OEDataRow> orderList = new OrdersDB(context).selectRaw("schedule_id = " + beatplan.getInt("id"));
                    if (orderList.size() > 0) {
                        message.append("                   " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " DETAILS");
                        message.append("\n-------------------------------------------------------------\n");
                        message.append(getOrderData(context, orderList));
                    } else {
                        message.append("     NO " + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " FOR SCHEDULE");
                    }

                    // Only activities whose type is one of the no-order types are listed.
                    List<OEDataRow> activityList = new BeatOrdersDB(context).selectRaw("beat_schedule_id = " + beatplan.getInt("id") + " AND salesman_id = "
                            + beatplan.getM2ORecord("salesman_id").getID() + " and type_id in ( " + BeatOrdersDB.getNoOrderIds(context) + " )");
                    if (activityList.size() > 0) {
                        message.append(getActivityData(context, activityList));
                    }
                }

                // Unscheduled orders belong to the van sale user and fall between serverStartTime
                // and serverEndTime, both ends included. The comparison is on text, so both bounds
                // must use the same "%Y-%m-%d %H:%M:%S" layout for text order to match time order.
                if (showOrder) {
                    List<OEDataRow> orderList = new OrdersDB(context).selectRaw("schedule_id is null and user_id = "
                            + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',date_order)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',date_order)  <= '" + serverEndTime + "'");
                    if (orderList.size() > 0) {
                        message.append("         " + LabelConfigModel.SecondaryUnscheduledOrder.toUpperCase());
                        message.append("\n-----------------------------------------------------------\n");
                        message.append(getOrderData(context, orderList));
                    }
                }
            }
            message.append("\n                     Powered by SalesDiary" + "\n\n");

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message.toString());

            context.startActivity(Intent.createChooser(shareIntent, "Share using"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a Sync menu entry. It calls syncBeforeEod with false, no remarks and no config, unlike
     * the popup's OK button, which passes true with the remarks and the updated config.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                closeMenuFragment();
                syncBeforeEod(false, "", null);
            }
        });
    }

    /**
     * Builds the per-date end-of-day data: gathers meets, goals, visits,
     * schedules and leave records for the selected user and date, and
     * summarises the schedule counts and beat details into the product data text.
     */
    private LinkedHashMap<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> generateDaysData() {

        List beatRoutesDays = new ArrayList<>();
        // Read once up front. It decides whether leave records are added after the schedules are
        // processed.
        boolean feature_leave_quota = ModulesConfig.IsInstalled(
                "feature_leave_quota", mContext);

        LinkedHashMap<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> multiDaysData = new LinkedHashMap<>();
        try {
            LinkedHashMap<Integer, HashMap<String, Integer>> attendanceCounts = new LinkedHashMap<>();
            HashMap<Integer, HashMap<String, List<OEDataRow>>> oneDayData = new HashMap<>();
            List<OEDataRow> beatSchedule = new ArrayList<>();
            List<OEDataRow> visits = new ArrayList<>();
            List<OEDataRow> goals = new ArrayList<>();
            List<OEDataRow> meets = new ArrayList<>();

            // Every per-user query runs only for a non-zero userid. With userid 0, meets,
            // schedules, visits and goals stay empty lists.
            if (userid != 0) {
                meets = new MeetsDB(mContext)
                        .selectRaw("strftime('%Y-%m-%d',planned_date) = '"
                                + vansaleScheduleDate + "' and user_id="
                                + userid);
            }
            if (userid != 0) {
                beatSchedule = new BeatScheduleDB(context)
                        .selectRaw("strftime('%Y-%m-%d',schedule_date) = '"
                                + vansaleScheduleDate
                                + "' and salesman_id=" + userid);
            }
            if (userid != 0) {
                visits = new VisitsDB(mContext)
                        .selectRaw("strftime('%Y-%m-%d',planned_time) = '"
                                + vansaleScheduleDate + "' and user_id="
                                + userid);
            }
            if (userid != 0) {
                goals = new DailyGoalDB(mContext)
                        .selectRaw("strftime('%Y-%m-%d',date) = '"
                                + vansaleScheduleDate + "' and user_id="
                                + userid);
            }

            // Rows are grouped first by user id, then by category key ("meets", "goals", "visits",
            // "schedule", "weeklyoff"). A user's inner map is created on their first row of any
            // category and shared by all later categories. Each category list is created on its
            // first row.
            if (meets.size() > 0) {
                for (OEDataRow meet : meets) {
                    HashMap<String, List<OEDataRow>> eachMeets = oneDayData.get(meet
                            .getM2ORecord("user_id").getID());
                    if (eachMeets != null && eachMeets.get("meets") != null) {
                        oneDayData.get(meet.getM2ORecord("user_id").getID())
                                .get("meets").add(meet);
                    } else {
                        if (eachMeets == null) {
                            eachMeets = new HashMap<String, List<OEDataRow>>();
                        }
                        List<OEDataRow> meetRows = new ArrayList<OEDataRow>();
                        meetRows.add(meet);
                        eachMeets.put("meets", meetRows);
                        oneDayData.put(meet.getM2ORecord("user_id").getID(),
                                eachMeets);
                    }
                }
            }
            if (goals.size() > 0) {
                for (OEDataRow goal : goals) {
                    HashMap<String, List<OEDataRow>> eachGoals = oneDayData.get(goal
                            .getM2ORecord("user_id").getID());
                    if (eachGoals != null && eachGoals.get("goals") != null) {
                        oneDayData.get(goal.getM2ORecord("user_id").getID())
                                .get("goals").add(goal);
                    } else {
                        if (eachGoals == null) {
                            eachGoals = new HashMap<String, List<OEDataRow>>();
                        }
                        List<OEDataRow> goalRows = new ArrayList<OEDataRow>();
                        goalRows.add(goal);
                        eachGoals.put("goals", goalRows);
                        oneDayData.put(goal.getM2ORecord("user_id").getID(),
                                eachGoals);
                    }
                }
            }
            if (visits.size() > 0) {
                for (OEDataRow visit : visits) {
                    HashMap<String, List<OEDataRow>> eachVisits = oneDayData.get(visit
                            .getM2ORecord("user_id").getID());
                    if (eachVisits != null && eachVisits.get("visits") != null) {
                        oneDayData.get(visit.getM2ORecord("user_id").getID())
                                .get("visits").add(visit);
                    } else {
                        if (eachVisits == null) {
                            eachVisits = new HashMap<String, List<OEDataRow>>();
                        }
                        List<OEDataRow> visitRows = new ArrayList<OEDataRow>();
                        visitRows.add(visit);
                        eachVisits.put("visits", visitRows);
                        oneDayData.put(visit.getM2ORecord("user_id").getID(),
                                eachVisits);
                    }
                }
            }

            // Reset on every call so the beat names and ids reflect only the current date's
            // schedules.
            beatNames = new StringBuilder();
            beatPlanIds = new StringBuilder();
            if (beatSchedule.size() > 0) {
                int active = 0;
                int greencall = 0;
                int notVisitedCount = 0;
                int secondarySales = 0;
                int nvCount = 0;
                int retailerCount = 0;
                int visitedCount = 0;
                int productiveCalls = 0;
                int totalTarget = 0;
                int achieved = 0;
                for (OEDataRow schedule : beatSchedule) {
                    if (schedule.hasField("retailer_count"))
                        retailerCount += schedule.getInt("retailer_count");
                    if (schedule.hasField("visited_count"))
                        visitedCount += schedule.getInt("visited_count");
                    if (schedule.hasField("productive_calls"))
                        productiveCalls += schedule.getInt("productive_calls");
                    if (schedule.hasField("schedule_target"))
                        totalTarget += schedule.getInt("schedule_target");
                    if (schedule.hasField("achieved"))
                        achieved += schedule.getInt("achieved");
                    // nvCount is reset for each schedule so one schedule's nv value never carries
                    // into the next. Only a positive nv is counted.
                    nvCount = 0;
                    if (schedule.hasField("nv")) {
                        if (schedule.getInt("nv") > 0)
                            nvCount = schedule.getInt("nv");
                    }

                    // Adds this schedule's not-visited figure and clamps the running total at
                    // zero. For one schedule with retailer_count 10, visited_count 6 and nv 2, the
                    // total becomes 10 - 6 + 2 = 6. The result feeds secondarySales below.
                    notVisitedCount += (schedule.hasField("retailer_count") ? schedule.getInt("retailer_count") : 0) - (schedule.hasField("visited_count") ? schedule.getInt("visited_count") : 0) + nvCount;
                    if (notVisitedCount < 0) {
                        notVisitedCount = 0;
                    }

                    secondarySales = notVisitedCount;
                    double avgSKU = 0, avgBV = 0;
                    int totalSKU = 0;
                    // avg_sku is order lines per distinct order, so 12 lines over 3 orders gives
                    // 4. avg_bill_value is the summed price_total per distinct order, so 900 over
                    // 3 orders gives 300. The CASE branches return 0 when there are no orders
                    // instead of dividing by zero. Cancelled orders are excluded.
                    String productDataQuery = "select count(sol.product_id) as total_lines," +
                            "  count(distinct sol.product_id) as unique_lines," +
                            "  case when count(distinct sol.order_id) > 0 then coalesce((count(sol.product_id) * 1.0)/count(distinct sol.order_id), 0) else 0 end avg_sku," +
                            "  case when count(so.id) > 0 then coalesce((sum(sol.price_total) * 1.0) / count(distinct so.id), 0) else 0 end avg_bill_value " +
                            " from sale_order_line as sol " +
                            " inner join sale_order as so on sol.order_id = so.id" +
                            " where so.state != 'cancel' and so.schedule_id = ?";

                    // With the simple retailer UI installed, only lines of type 'normal' count
                    // towards the SKU and bill value figures.
                    if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context))
                        productDataQuery = productDataQuery + " and sol.type = 'normal'";
                    try {
                        // The schedule id is bound as a parameter. Columns are read by index: 0 is
                        // total_lines, 2 is avg_sku and 3 is avg_bill_value. A failed query is
                        // only logged, and the three values stay 0.
                        Cursor c = db(getActivity()).RawQuery(productDataQuery,
                                new String[]{schedule.getInt("id") + ""});
                        if (c.moveToFirst()) {
                            totalSKU = c.getInt(0);
                            avgSKU = c.getInt(2);
                            avgBV = c.getInt(3);
                        }
                        c.close();
                    } catch (Exception e) {
                        aLog.error(e);
                    }

                    // green_call is compared with the text 'true'. The count of non-cancelled
                    // orders flagged this way is summed across all schedules.
                    if (ModulesConfig.IsInstalled("feature_greencall", mContext)) {
                        String greencallQuery = "select count(id) as green_call from sale_order " +
                                "where state != 'cancel' and green_call = 'true' and schedule_id = " + schedule.getInt("id");
                        Cursor cursor = new BeatScheduleDB(getActivity()).RawQuery(greencallQuery);
                        if (cursor.moveToFirst()) {
                            greencall += cursor.getInt(cursor.getColumnIndex("green_call"));
                        }
                        cursor.close();
                    }

                    // The first beat name and id are appended without a separator and later ones
                    // after ", ". If the beat plan record cannot be browsed, fixed placeholder
                    // values are stored so the display fields are never missing.
                    if (schedule.hasField("beat_plan_id")) {
                        OEDataRow beatplan = schedule.getM2ORecord("beat_plan_id").browse();
                        if (beatplan != null) {
                            schedule.put("beat_name", beatplan.getString("name"));
                            if (beatNames.toString().equalsIgnoreCase("")) {
                                beatNames.append(beatplan.getString("name"));
                            } else {
                                beatNames.append(", ").append(beatplan.getString("name"));
                            }
                            if (beatPlanIds.toString().equalsIgnoreCase("")) {
                                beatPlanIds.append(beatplan.getInt("id"));
                            } else {
                                beatPlanIds.append(", ").append(beatplan.getInt("id"));
                            }
                            if (beatplan.hasField("travel_time"))
                                schedule.put("travel_time", beatplan.getInt("travel_time"));

                            if (beatplan.hasField("distance"))
                                schedule.put("distance", beatplan.getInt("distance"));

                        } else {
                            schedule.put("beat_name", "Beat unavaialble");
                            schedule.put("travel_time", 0);
                            schedule.put("distance", 0);
                        }
                    }
                    // The salesman's user_name is copied onto the schedule row for display.
                    schedule.put(
                            "salesman_name",
                            schedule.getM2ORecord("salesman_id").browse()
                                    .getString("user_name"));

                    // Only active schedules record their beat plan id and set the active flag. An
                    // active schedule without a first_activity_time is marked as skipped.
                    if (schedule.getBoolean("schedule_active")) {
                        if (attendanceCounts.size() > 0) {
                            try {
                                HashMap<String, Integer> eachdayCount =
                                        attendanceCounts.get(schedule.getM2ORecord("salesman_id").getID());
                                if (eachdayCount.get(vansaleScheduleDate) == null)
                                    eachdayCount.put(vansaleScheduleDate, 1);
                                else
                                    eachdayCount.put(vansaleScheduleDate, eachdayCount
                                            .get(vansaleScheduleDate) + 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Each beat plan id is recorded once, however many active schedules share
                        // it.
                        if (!beatRoutesDays.contains(schedule
                                .getM2ORecord("beat_plan_id").getID())) {
                            beatRoutesDays.add(schedule.getM2ORecord(
                                    "beat_plan_id").getID());
                        }
                        if (active == 0)
                            active = 1;

                        if (!schedule.hasField("first_activity_time"))
                            schedule.put("skipped", true);

                    }

                    // Schedules are grouped by salesman_id. Other categories use user_id, and both
                    // ids land in the same per-user map.
                    HashMap<String, List<OEDataRow>> eachBeatPlan = oneDayData
                            .get(schedule.getM2ORecord("salesman_id").getID());
                    if (eachBeatPlan != null && eachBeatPlan.get("schedule") != null) {
                        oneDayData
                                .get(schedule.getM2ORecord("salesman_id").getID())
                                .get("schedule").add(schedule);
                    } else {
                        if (eachBeatPlan == null) {
                            eachBeatPlan = new HashMap<String, List<OEDataRow>>();
                        }
                        List<OEDataRow> beatPlanRows = new ArrayList<OEDataRow>();
                        beatPlanRows.add(schedule);
                        eachBeatPlan.put("schedule", beatPlanRows);
                        oneDayData.put(schedule.getM2ORecord("salesman_id").getID(),
                                eachBeatPlan);
                    }

                    // The summary block is appended once per schedule inside the loop. Each block
                    // shows the running totals and the beat names gathered so far.
                    productData.append("Route : " + beatNames);
                    productData.append("\nTotal Count : " + retailerCount);
                    productData.append("\nVisited Count : " + visitedCount);
                    productData.append("\nProductive Calls : " + productiveCalls);
                    productData.append("\n" + LabelConfigModel.SecondaryNotVisited + ": " + secondarySales);
                    productData.append("\nTarget : " + totalTarget);
                    productData.append("\nAchieved : " + achieved);
                    if (ModulesConfig.IsInstalled("feature_greencall", mContext))
                        productData.append("\nGreen Call : " + greencall);
                }
            }

            // Leave rows of any type are filed under the "weeklyoff" key of the same per-user map,
            // next to meets, goals, visits and schedules.
            if (feature_leave_quota) {
                String whereClause = "";
                // Unlike the queries above, userid 0 drops the user filter here, so every user's
                // leave for the date is returned.
                if (userid != 0) {
                    whereClause = " and ru.user_id = " + userid;
                }

                String sql = "  select hh.name as reason "
                        + ",hs.name as type, ru.user_id  from hr_leave hh "
                        + " left join hr_holidays_state hs on hs.id = hh.holiday_status_id "
                        + " left join hr_employee ru on ru.id=hh.employee_id  where "
                        + "strftime('%Y-%m-%d',hh.date_from) = '"
                        + vansaleScheduleDate + "'  " + whereClause + " ";
                Cursor leaves = new HrLeaveDB(mContext).RawQuery(sql);

                // These columns decide which cursor values are copied into each leave row and
                // under which names.
                List<OEColumn> columns = new ArrayList<>();
                columns.add(new OEColumn("user_id", "user_id", BaseFields.integer()));
                columns.add(new OEColumn("type", "type", BaseFields.varchar(50)));
                columns.add(new OEColumn("reason", "reason", BaseFields.varchar(50)));

                if (leaves.moveToFirst()) {
                    do {
                        OEDataRow data = new OEDataRow();
                        for (OEColumn col : columns) {
                            data.put(col.getName(),
                                    db(getActivity()).createRowData(col, leaves));
                        }

                        HashMap<String, List<OEDataRow>> eachleaves = oneDayData.get(data.getInt("user_id"));
                        if (eachleaves != null && eachleaves.get("weeklyoff") != null) {
                            oneDayData.get(data.getInt("user_id")).get("weeklyoff").add(data);
                        } else {
                            if (eachleaves == null) {
                                eachleaves = new HashMap<>();
                            }
                            List<OEDataRow> eachleaveRows = new ArrayList<>();
                            eachleaveRows.add(data);
                            eachleaves.put("weeklyoff", eachleaveRows);
                            oneDayData.put(data.getInt("user_id"), eachleaves);
                        }

                    } while (leaves.moveToNext());
                }
                leaves.close();
            }
            // The result holds a single entry keyed by the selected date. Any exception is logged,
            // not thrown. If the failure happens before this put, the caller gets an empty map.
            multiDaysData.put(vansaleScheduleDate, oneDayData);
        } catch (Exception e) {
            aLog.error(e);
            e.printStackTrace();
        }
        return multiDaysData;
    }

    /**
     * Fills the EOD screen for the van sale passed as "vansale_mid". It builds productData, the
     * shareable summary text, and monthData, the monthly text, along the way. It may call itself
     * once more after supplier territory products are downloaded.
     */
    private void LoadData() {
        try {
            monthData = new StringBuilder();
            tvMonthPerf.setText(OEDate.getDisplayDay(OEDate.getDate()).substring(3));

            returnStockToDC.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    showReturnStockToDCPopup();
                }
            });


            chk_update_stock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checkbox state is kept in returnPendingStock.
                    returnPendingStock = isChecked;
                }
            });


            Bundle data = getArguments();
            // Without a van sale mid the screen cannot load. Both dialog buttons go back and
            // dismiss.
            if (data == null || !data.containsKey("vansale_mid")) {
                BaseFragment.ShowCustomAlertDialog(mContext,
                        "Error Occurred",
                        "Unable to get Van Sale Record",
                        "Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                scope.main().onBackPressed();
                                dialog.dismiss();
                            }
                        }, "Report", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                scope.main().onBackPressed();
                                dialog.dismiss();
                            }
                        });
                return;
            }


            // Only the first row matching the mid is used. No match shows a toast and stops
            // loading.
            List<OEDataRow> vanSales = new VanSaleDB(getActivity()).selectRaw("mid = '" + data.getString("vansale_mid") + "'");
            if (vanSales.size() > 0) {
                vansale_id = vanSales.get(0).getInt("id");
            } else {
                Toast.makeText(context, "Error, Please Contact Administrator", Toast.LENGTH_SHORT).show();
                return;
            }
            vansaleRow = vanSales.get(0);

            userid = vansaleRow.getM2ORecord("user_id").getID();
            vansaleScheduleDate =vansaleRow.getString("schedule_date");


            List<OEDataRow> orderinfo = new VanStockDB(getActivity()).selectRaw("vansale_id = " + vansale_id + " and sync_status = " + OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal());
            // The sync indicator is hidden only when the van sale row is not unsynced and none of
            // its van stock rows are unsynced.
            if (vansaleRow.getInt("sync_status") != OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal() && orderinfo.size() <= 0) {
                syncIndicator.setVisibility(View.GONE);
            } else {
                syncIndicator.setVisibility(View.VISIBLE);
            }

            // Get Server Start Time
            if (vansaleRow.hasField("start_date")) {
                // The period starts at the van sale's own start_date when it is present. Otherwise
                // it starts from the value OEDate.getTodayServerStartDate derives from the
                // schedule date.
                serverStartTime = vansaleRow.getString("start_date");
            } else {
                serverStartTime = OEDate.getTodayServerStartDate(vansaleRow.getString("schedule_date"));
            }


            // Get Server End Time
            List<OEDataRow> nextDayVansale = new VanSaleDB(context).selectRaw("user_id =" + vansaleRow.getM2ORecord("user_id").getID() + " and active='true' and strftime('%Y-%m-%d',schedule_date) >= '" + OEDate.getDayAfterFromDate(vansaleScheduleDate, 2) + "' ", " Order by schedule_date asc ", 1);
            // The working period ends at the start_date of this user's earliest active van sale
            // scheduled on or after OEDate.getDayAfterFromDate(schedule date, 2). If there is no
            // such van sale, or it has no start_date, the end is OEDate.getDate(). Every period
            // query below uses serverStartTime and serverEndTime as inclusive bounds.
            if (nextDayVansale.size() > 0 && nextDayVansale.get(0).hasField("start_date")) {
                serverEndTime = nextDayVansale.get(0).getString("start_date");
            } else {
                serverEndTime = OEDate.getDate();
            }


            // Return-to-DC controls appear only while the van sale is "started" and the feature is
            // on. The checkbox shows or hides the button.
            if (vansaleRow.hasField("state") && vansaleRow.getString("state").equalsIgnoreCase("started")) {
                if (feature_return_stock_to_dc) {
                    return_stock_to_dc.setVisibility(View.VISIBLE);
                    return_stock_to_dc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                returnStockToDC.setVisibility(View.VISIBLE);
                            } else {
                                returnStockToDC.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    return_stock_to_dc.setVisibility(View.GONE);
                    returnStockToDC.setVisibility(View.GONE);
                }
            } else {
                return_stock_to_dc.setVisibility(View.GONE);
                returnStockToDC.setVisibility(View.GONE);
            }

            if (vansaleRow.hasField("state") && vansaleRow.getString("state").equalsIgnoreCase("complete")) {
                returnStock.setVisibility(View.GONE);
            }


            // CheckVansaleSync resets checkVansale, so the sync check runs once per request rather
            // than on each reload.
            if (checkVansale) {
                CheckVansaleSync();
            }

            displayVanAsset();


            if (ModulesConfig.IsInstalled("feature_fetch_distance_travelled", context)) {
                // eodMarked is only assigned further down in this method. Here it still holds the
                // previous call's value, which is false on the first load, so the suggestion
                // layout can show once before the state is read.
                if (!eodMarked) {
                    distanceSuggestionLyt.setVisibility(View.VISIBLE);
                } else {
                    List<OEDataRow> svRows = new SalesOfficerTrackDB(context).selectRaw(" salesofficer_id = " + userid + " and strftime('%Y-%m-%d %H:%M:%S',start_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',start_date)  <= '" + serverEndTime + "' and config_json is not null");

                    if (svRows.size() > 0 && svRows.get(0).hasField("config_json") && svRows.get(0).getJSON("config_json").has("distance_travelled")) {
                        // The stored distance is divided by 1000 and shown in KM to two places.
                        // For example, 12345 shows 12.35KM. Only the first tracking row in the
                        // period is used.
                        txvtravelDistance.setText(MathHelper.round((svRows.get(0).getJSON("config_json").getDouble("distance_travelled") / 1000), 2) + "KM");
                    }

                    if (svRows.size() > 0 && svRows.get(0).hasField("config_json") && svRows.get(0).getJSON("config_json").has("time_travelled")) {
                        txvtravelTime.setText(OEDate.convertSecsToDisplayTime(svRows.get(0).getJSON("config_json").getInt("time_travelled")));
                    }
                    distanceSuggestionLyt.setVisibility(View.GONE);
                }
                travelledDistanceLyt.setVisibility(View.VISIBLE);
            } else {
                travelledDistanceLyt.setVisibility(View.GONE);
            }

            scheduleList = new BeatScheduleDB(getActivity()).selectRaw("vansale_id = " + vansale_id + " and schedule_active = 'true'");
            totalClosing = 0;
            totalDamaged = 0;
            totalOrdered = 0;
            totalOpening = 0;
            totalLoadIn = 0;
            totalExpense=0;

            //Generate Day Status
            try {
                productData = new StringBuilder();

                productData.append("\n-----------------------------------------------------------\n");
                productData.append("                    EOD SUMMARY");
                productData.append("\n-------------------------------------------------------------");
                // Both "complete" and "settled" count as EOD marked. Either state hides the return
                // stock button.
                if (vansaleRow.hasField("state") && (vansaleRow.getString("state").equalsIgnoreCase("complete") || vansaleRow.getString("state").equalsIgnoreCase("settled"))) {
                    productData.append("\nStatus : Completed");
                    eodMarked = true;
                    returnStock.setVisibility(View.GONE);
                } else {
                    eodMarked = false;
                    productData.append("\nStatus : In Complete");
                }
                productData.append("\nDate : " + vansaleScheduleDate);
                productData.append("\nSalesman : " + OEUser.current(context).getName());

                // Administrative activity types are excluded, so only working visits set the start
                // and end times. Ascending device_time makes the first row the start and the last
                // row the end.
                List<OEDataRow> orderRows = new BeatOrdersDB(context).selectRaw("salesman_id = " + userid + " and  strftime('%Y-%m-%d %H:%M:%S',device_time)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= '" + serverEndTime + "' and type_id not in ( select id from beat_activity_type where action_type in ('Share','CRUD','Attendance','Manager Attendance','Mark EOD','Retailer Suspend') )", " ORDER BY device_time asc");
                if (orderRows.size() > 0) {
                    startTime = orderRows.get(0).getLocalDateTime("device_time");
                    endTime = orderRows.get(orderRows.size() - 1).getLocalDateTime("device_time");

                    SimpleDateFormat dateFormat = new SimpleDateFormat(OEDate.androidFormat);
                    Date d1 = dateFormat.parse(endTime);
                    Date d2 = dateFormat.parse(startTime);

                    //in milliseconds
                    long diff = d1.getTime() - d2.getTime();

                    // The gap between the first and last order is shown in the largest unit it
                    // strictly exceeds. 45 min gives "45 Mins" and exactly 60 min also stays "60
                    // Mins". 135 min gives "2 Hour 15 Mins". 3000 min is 50 hours, which gives "2
                    // Days". Past 60 days it shows whole 30-day months with no space before
                    // "Months".
                    int diffMinutes = (int) (diff / (60 * 1000));
                    if (diffMinutes > 60) {
                        int diffHours = diffMinutes / 60;
                        if (diffHours > 24) {
                            int diffDays = diffHours / 24;
                            if (diffDays > 60) {

                                int diffMont = diffDays / 30;
                                workedTime = diffMont + "Months";
                            } else
                                workedTime = (diffHours / 24) + " Days";
                        } else
                            workedTime = (diffHours) + " Hour " + (diffMinutes - (diffHours * 60)) + " Mins";
                    } else
                        workedTime = diffMinutes + " Mins";

                    // substring(0, 10) and substring(11, 16) expect the androidFormat layout, with
                    // the date in the first ten characters and HH:mm at positions 11 to 16.
                    if (startTime != null && endTime != null) {
                        time = "\n" + startTime.substring(0, 10) + " Worked Time :" + startTime.substring(11, 16) + "-" + endTime.substring(11, 16) + ", " + workedTime;
                    } else {
                        time = "\n" + startTime.substring(0, 10) + " Worked Time : 0 Mins";
                    }


                    txvStartTime.setText(startTime.substring(11, 16));
                    if (endTime != null) {
                        txvEndTime.setText(endTime.substring(11, 16));
                    } else {
                        endTime = vansaleRow.getString("schedule_date");
                        txvEndTime.setText(endTime.substring(11, 16));
                    }

                    txvWorkedHours.setText(workedTime);
                    productData.append(time);
                    monthData.append(time);
                } else {
                    // Without orders, both times fall back to the schedule date. The worked-time
                    // text is built here but is not written to the views or to the summary.
                    startTime = vansaleRow.getString("schedule_date");
                    endTime = vansaleRow.getString("schedule_date");
                    workedTime = "0 Mins";

                    time = "\n" + startTime.substring(0, 10) + " Worked Time : 0 Mins";
                }


                if (ModulesConfig.IsInstalled("feature_monthly_performance", mContext)) {
                    monthPerformanceLtyt.setVisibility(View.VISIBLE);

                    double monthlyTarget = 0;
                    double monthlyAchieved = 0;
                    double monthlyPlannedTarget = 0;
                    // Both monthly queries take dates from the month start up to, but not
                    // including, the date part of OEDate.getMonthEndDate(). Only the first row's
                    // first column is read as the target.
                    String query = "select target from monthly_target where salesman_id = " + OEUser.current(getActivity()).getUserId() + " and strftime('%Y-%m-%d',month) >= '" + OEDate.getMonthStartDate().substring(0,10) + "' and strftime('%Y-%m-%d',month) < '" + OEDate.getMonthEndDate().substring(0,10) + "' ";
                    Cursor mobileCursor = new BeatScheduleDB(getActivity()).RawQuery(query);
                    if (mobileCursor.moveToFirst()) {
                        monthlyTarget = mobileCursor.getDouble(0);
                    }
                    txvMonthPerformance.setText((String.valueOf(MathHelper.round(monthlyTarget,2))));
                    mobileCursor.close();

                    query = "select sum(schedule_target), sum(achieved) from beat_schedule where salesman_id = " + OEUser.current(getActivity()).getUserId() + " and strftime('%Y-%m-%d',schedule_date) >= '" + OEDate.getMonthStartDate().substring(0,10) + "' and strftime('%Y-%m-%d',schedule_date) < '" + OEDate.getMonthEndDate().substring(0,10) + "' ";
                    mobileCursor = new BeatScheduleDB(getActivity()).RawQuery(query);
                    if (mobileCursor.moveToFirst()) {
                        monthlyPlannedTarget = mobileCursor.getDouble(0);
                        monthlyAchieved = mobileCursor.getDouble(1);
                    }
                    mobileCursor.close();
                    tvSecondaySalesPerformance.setText(String.valueOf(MathHelper.round(monthlyAchieved,2)));
                    tvSecondaySalesTarget.setText(String.valueOf(MathHelper.round(monthlyPlannedTarget,2)));

                    // Progress is measured against the monthly target when one exists, and
                    // otherwise against the planned beat target. Achievement with neither target
                    // counts as 100. For example, 850 of 1000 gives 85, which is green. Exactly 80
                    // is yellow and exactly 50 is red, because both thresholds are strict.
                    double monthlyProgress = 0;
                    //If Primary Sales = 0 and Secondary Sales > 0 then Monthly Progress = 100 Percent
                    if (monthlyTarget > 0) {
                        if (monthlyAchieved > 0) {
                            monthlyProgress = (monthlyAchieved / monthlyTarget) * 100.0;
                        }
                    } else {
                        if (monthlyPlannedTarget > 0 && monthlyAchieved > 0) {
                            monthlyProgress = (monthlyAchieved / monthlyPlannedTarget) * 100.0;
                        } else if (monthlyPlannedTarget == 0 && monthlyAchieved > 0) {
                            monthlyProgress = 100;
                        }
                    }
                    if (monthlyProgress > 80) {
                        progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorGreen));
                        tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
                    } else if (monthlyProgress > 50) {
                        progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorYellow));
                        tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                    } else {
                        progressSecondaySales.setProgressColor(mContext.getResources().getColor(R.color.colorRed));
                        tvSecondaySalesPerformance.setTextColor(mContext.getResources().getColor(R.color.colorRed));
                    }
                    progressSecondaySales.setProgress((float) (monthlyProgress));

                    customSecondaryMonthlyTarget = String.valueOf(MathHelper.round(monthlyTarget,2));
                    customSecondaryMonthlyAchieved = String.valueOf(MathHelper.round(monthlyAchieved,2));
                    customSecondaryMonthlyProgress = String.valueOf(MathHelper.round(monthlyProgress,2));
                    customSecondaryPlannedTarget = String.valueOf(MathHelper.round(monthlyPlannedTarget,2));

                    productData.append("\nMonthly Target : " + MathHelper.round(monthlyTarget,2));
                    productData.append("\nMonthly Planned Target : " + MathHelper.round(monthlyPlannedTarget,2));
                    productData.append("\nMonthly Achieved : " + MathHelper.round(monthlyAchieved,2));
                    productData.append("\nMonthly Progress : " + MathHelper.round(monthlyProgress,2)+"%\n");

                    monthData.append("\nMonthly Target : " + MathHelper.round(monthlyTarget,2));
                    monthData.append("\nMonthly Planned Target : " + MathHelper.round(monthlyPlannedTarget,2));
                    monthData.append("\nMonthly Achieved : " + MathHelper.round(monthlyAchieved,2));
                    monthData.append("\nMonthly Progress : " + MathHelper.round(monthlyProgress,2)+"%\n");

                } else {
                    monthPerformanceLtyt.setVisibility(View.GONE);
                }


                //Generate Days Status
                LinkedHashMap<String, HashMap<Integer, HashMap<String, List<OEDataRow>>>> calenderData = generateDaysData();
                // The map is looked up by the schedule date string. If that key is absent, get
                // returns null and size() throws, which the product section's catch reports as a
                // toast.
                if (calenderData.get(vansaleScheduleDate).size() > 0) {

                    MonthlyplanAdapter dayadapter = new MonthlyplanAdapter(mContext, calenderData, userid, true);
                    beatplan_list.setAdapter(dayadapter);
                    schedule_lyt.setVisibility(View.VISIBLE);
                } else {
                    schedule_lyt.setVisibility(View.GONE);
                }

            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(OEDate.androidDayFormat);

            Date scheduleDate = sdf.parse(vansaleRow.getString("schedule_date"));
            if (scheduleDate.after(sdf.parse(vansaleScheduleDate))) {
                layoutEOD.setVisibility(View.INVISIBLE);
                chk_update_stock.setVisibility(View.GONE);
                approved_lyt.setVisibility(View.GONE);
            } else if (vansaleRow.hasField("state")) {
                if (vansaleRow.getString("state").equalsIgnoreCase("draft")) {

                    chk_update_stock.setVisibility(View.GONE);
                    approved_lyt.setVisibility(View.GONE);
                    eodTitle.setText("IN PROGRESS");

                } else if (vansaleRow.getString("state").equalsIgnoreCase("started")) {
                    chk_update_stock.setVisibility(View.GONE);
                    approved_lyt.setVisibility(View.GONE);
                    eodTitle.setText("MARK EOD");
                    eodIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eod_icon));
                    indicator.setBackgroundColor(getResources().getColor(R.color.colorPink));
                } else if (vansaleRow.getString("state").equalsIgnoreCase("complete")) {
                    eodIcon.setImageDrawable(getResources().getDrawable(R.drawable.yellow_pending));
                    eodTitle.setText("EOD PENDING APPROVAL");
                    indicator.setBackgroundColor(getResources().getColor(R.color.yellowProgress));
                    approved_lyt.setVisibility(View.GONE);
                    chk_update_stock.setVisibility(View.GONE);

                } else if (vansaleRow.getString("state").equalsIgnoreCase("settled")) {

                    productData.append("\n-----------------------------------------------------------\n");
                    productData.append("             APPROVAL DETAILS");
                    productData.append("\n-------------------------------------------------------------\n");
                    eodIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_confirm));
                    eodTitle.setText("EOD SETTLED");
                    indicator.setBackgroundColor(getResources().getColor(R.color.textColorGreen));
                    approved_lyt.setVisibility(View.VISIBLE);

                    if (vansaleRow.getM2ORecord("approver_id").getValue() != null && vansaleRow.getM2ORecord("approver_id").getID() > 0) {
                        OEDataRow approverUserRow = new ResUsersDB(getActivity()).select(vansaleRow.getM2ORecord("approver_id").getID());
                        if (approverUserRow != null && approverUserRow.hasField("user_name")) {
                            tvApprovedBy.setText(approverUserRow.getString("user_name"));
                            productData.append("\nApproved By : " + approverUserRow.getString("user_name"));
                        } else
                            tvApprovedBy.setText(" - - - ");
                    } else
                        tvApprovedBy.setText(" - - - ");

                    if (vansaleRow.hasField("approved_date")) {
                        tvApprovedDate.setText(vansaleRow.getString("approved_date").substring(0, 10));
                        productData.append("\nApproved Date : " + vansaleRow.getString("approved_date").substring(0, 10));
                    } else
                        tvApprovedDate.setText(" - - - ");

                    if (vansaleRow.hasField("apr_comments")) {
                        tvApproverCmt.setText(vansaleRow.getString("apr_comments"));
                        productData.append("\nApprover Comment : " + vansaleRow.getString("apr_comments"));
                    } else
                        tvApproverCmt.setText(" - - - ");


                    if (vansaleRow.hasField("comments")) {
                        tvUserCmt.setText(vansaleRow.getString("comments"));
                        productData.append("\nUser Comment : " + vansaleRow.getString("comments"));
                    } else
                        tvUserCmt.setText(" - - - ");

                } else {
                    approved_lyt.setVisibility(View.GONE);
                }
            } else {
                chk_update_stock.setVisibility(View.GONE);
                approved_lyt.setVisibility(View.GONE);
            }


            // The return and dispute section applies only while the van sale is neither settled
            // nor complete. At least one of the two features must also be installed.
            if (!vansaleRow.getString("state").equalsIgnoreCase("settled") && !vansaleRow.getString("state").equalsIgnoreCase("complete") && (ModulesConfig.IsInstalled("feature_eod_return", mContext) || ModulesConfig.IsInstalled("feature_raise_stock_dispute", mContext))) {


                OEDataRow supplierRow = null;
                // The supplier is resolved through one of three paths. A delivery executive uses
                // the distributor that is the parent of the user's partner. Other users use their
                // own partner as the distributor. If neither gives a supplier, the partner of the
                // first company row is looked up as the supplier.
                if (ModulesConfig.IsInstalled("feature_delivery_executive", mContext)) {
                    OEDataRow salemanman = new ResPartnerDB(mContext).select(OEUser.current(mContext).getPartnerId().intValue());
                    if (salemanman != null)
                        supplierRow = new DistributorDB(context).select(salemanman.getInt("parent_id").intValue());
                } else {
                    supplierRow = new DistributorDB(context).select(OEUser.current(mContext).getPartnerId().intValue());
                }

                if (supplierRow != null && supplierRow.hasField("supplier_id") && supplierRow.getM2ORecord("supplier_id").getID() > 0) {
                    supplier_id = supplierRow.getM2ORecord("supplier_id").getID();
                } else {
                    List<OEDataRow> supplierCmpny = new ResCompanyDB(getActivity()).select();
                    OEDataRow comanypartner = new SupplierDB(getActivity()).select(supplierCmpny.get(0).getM2ORecord("partner_id").getID());
                    if (comanypartner != null && comanypartner.hasField("id"))
                        supplier_id = comanypartner.getInt("id");
                }
                List<Integer> supplierTerritory = EODSummary.getSupplierTerritory(context, supplier_id);
                // The return checkbox needs exactly one supplier territory. With none, the
                // territory products are downloaded once and LoadData re-runs. With more than one,
                // or with no supplier id, the checkbox stays hidden.
                if (supplier_id != 0 && supplierTerritory.size() == 1) {

                    supplier_territory_id = supplierTerritory.get(0);
                    if (ModulesConfig.IsInstalled("feature_eod_return", mContext)) {
                        chk_update_stock.setVisibility(View.VISIBLE);
                    }

                } else if (supplier_id != 0 && supplierTerritory.size() == 0 && !supplierTerritorySyncCalled) {
                    PerformAsyncTask(context, "Downloading Supplier Products", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            EODSummary.downloadSupplierTerritoryProducts(context, vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID(), supplier_id);
                            // The flag is set inside the background step. The reload then takes
                            // the final else branch even if the download still yields no
                            // territory, which stops a download-and-reload loop.
                            supplierTerritorySyncCalled = true;
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            LoadData();
                            return null;
                        }
                    });
                } else {
                    chk_update_stock.setVisibility(View.GONE);
                }

            } else {
                chk_update_stock.setVisibility(View.GONE);
            }

            //get No. of unscheduled retailer from beat order (UV)
            List<OEDataRow> uvRows = new BeatOrdersDB(getActivity()).selectRaw("type_id in (select id from beat_activity_type where action_type = 'Order') and uv = 'true' and salesman_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= '" + serverEndTime + "'");
            // Counts this user's order visits flagged uv = 'true' in the working period.
            unscheduledCount.setText(String.valueOf(uvRows.size()));

            OEDataRow userRows = vansaleRow.getM2ORecord("user_id").browse();
            if (userRows != null)
                tvSalesman.setText("Salesman : " + userRows.getString("user_name"));

            tvDate.setText(vansaleRow.getString("schedule_date"));
            // "EEEE" gives the full weekday name of the schedule date in the default locale.
            Date date1 = sdf.parse(vansaleRow.getString("schedule_date"));
            tvDay.setText(new SimpleDateFormat("EEEE").format(date1));

            double credit_amount_from_orders = 0, cheque_amount_from_payments = 0, old_amount_from_pre = 0, balance_amount_from_orders = 0, creditCard_amount_from_pre = 0, upi_amount_from_orders = 0, debitCard_amount_Orders = 0, creditCard_amount_from_orders = 0, netBanking_amount_from_orders = 0;

            cash_amount = 0;
            if (!ModulesConfig.IsInstalled("feature_sale_payment", context)) {
                paymentLyt.setVisibility(View.GONE);
            } else {

                // Collections by payment type; a failed query is logged and the totals read so far are kept
                try {
                    // Credit orders are summed by absolute value, so a total of -250 counts as
                    // 250. Only delivered, non-cancelled credit-mode sale orders of this van sale
                    // are included.
                    String creditQuery = "select  coalesce(sum( "
                            + "case when so.amount_total < 0 then (so.amount_total * -1.0) else so.amount_total end "
                            + "), 0) from sale_order so "
                            + " where so.order_type = 'sale' and so.state != 'cancel' and so.payment_mode = 'credit' and so.d_status = 'delivered' and so.vansale_id = " + vansale_id;
                    Cursor cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        credit_amount_from_orders = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount), 0) from sale_order so "
                            + "\nleft join sale_order_payments sop on sop.order_id = so.id"
                            + "\n where sop.cd = 'Cr' and so.state != 'cancel'  and so.payment_mode = 'credit' and so.d_status = 'delivered' and so.vansale_id = " + vansale_id;
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        cursor.getDouble(0);
                    }
                    cursor.close();
                    // Each payment-type query sums 'Cr' payments by the van sale's user on
                    // non-cancelled orders of this van sale. Only the first column is read.
                    creditQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total),0) as amount_orders from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and payment_type = 'cheque'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        cheque_amount_from_payments = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total),0) as amount_orders from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and payment_type = 'Net Banking'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        netBanking_amount_from_orders = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total),0) as amount_orders from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and payment_type = 'Credit Card'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        creditCard_amount_from_orders = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total),0) as amount_orders from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and payment_type = 'Debit Card'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        debitCard_amount_Orders = cursor.getDouble(0);
                    }
                    cursor.close();


                    // This variable holds net banking received in the working period for any order
                    // of this user. The next two queries do the same for debit card and credit
                    // card.
                    creditQuery = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  where sop.cd = 'Cr' and sop.payment_type = 'Net Banking' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        old_amount_from_pre = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  where sop.cd = 'Cr' and sop.payment_type = 'Debit Card' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        balance_amount_from_orders = cursor.getDouble(0);
                    }
                    cursor.close();

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  where sop.cd = 'Cr' and sop.payment_type = 'Credit Card' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        creditCard_amount_from_pre = cursor.getDouble(0);
                    }
                    cursor.close();

                    if (netBanking_amount_from_orders > 0) {
                        tvNetBankingAmount.setText("" + MathHelper.roundConfig(String.valueOf(netBanking_amount_from_orders)));
                        collectionNetBankingLayout.setVisibility(View.VISIBLE);
                    } else {
                        collectionNetBankingLayout.setVisibility(View.GONE);
                    }

                    if (debitCard_amount_Orders > 0) {
                        tvDebitCardAmount.setText("" + MathHelper.roundConfig(String.valueOf(debitCard_amount_Orders)));
                        collectionDebitCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        collectionDebitCardLayout.setVisibility(View.GONE);
                    }


                    if (creditCard_amount_from_orders > 0) {
                        tvCreditCardAmount.setText("" + MathHelper.roundConfig(String.valueOf(creditCard_amount_from_orders)));
                        collectionCreditCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        collectionCreditCardLayout.setVisibility(View.GONE);
                    }


                    // An "old" collection is the whole-period amount of a payment type minus the
                    // part tied to this van sale's orders. For example, net banking 1500 in the
                    // period with 1000 on this van sale shows 500. A zero or negative difference
                    // hides the row.
                    if (old_amount_from_pre - netBanking_amount_from_orders > 0) {
                        tvoldNetBankingAmount.setText("" + MathHelper.roundConfig(String.valueOf(old_amount_from_pre - netBanking_amount_from_orders)));
                        oldCollectionNetBankingLayout.setVisibility(View.VISIBLE);
                    } else {
                        oldCollectionNetBankingLayout.setVisibility(View.GONE);
                    }

                    if (balance_amount_from_orders - debitCard_amount_Orders > 0) {
                        tvoldDebitCardAmount.setText("" + MathHelper.roundConfig(String.valueOf(balance_amount_from_orders - debitCard_amount_Orders)));
                        oldCollectionDebitCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        oldCollectionDebitCardLayout.setVisibility(View.GONE);
                    }

                    if (creditCard_amount_from_pre - creditCard_amount_from_orders > 0) {
                        tvoldCreditCardAmount.setText("" + MathHelper.roundConfig(String.valueOf(creditCard_amount_from_pre - creditCard_amount_from_orders)));
                        oldCollectionCreditCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        oldCollectionCreditCardLayout.setVisibility(View.GONE);
                    }

                    creditQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total),0) as amount_orders from sale_order_payments as sop left join sale_order as so on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and payment_type = 'UPI'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(creditQuery);
                    if (cursor.moveToFirst()) {
                        upi_amount_from_orders = cursor.getDouble(0);
                    }
                    cursor.close();

                    // Outstanding is the sum of the retailers' calculated balances across all beat
                    // plans of the current user. A retailer listed in more than one plan
                    // contributes once per listing.
                    String query = "select  sum(coalesce(rr.calculated_out_balance, 0)) from beat_plan bp "
                            + " left join beat_plan_retailer as bpr on bpr.beat_plan_id = bp.id "
                            + " left join res_retailer as rr on rr.id = bpr.retailer_id "
                            + " where bp.salesman_id = " + OEUser.current(mContext).getUserId()
                            ;
                    Cursor cursor1 = new SaleOrderPaymentDB(context).RawQuery(query);
                    if (cursor1.moveToFirst()) {
                        tvTotalOutstandingAmount.setText("" + MathHelper.roundConfig("" + cursor1.getDouble(0)));
                    }
                    cursor1.close();

                    // The outstanding balance of this van sale is the sum of 'Dr' payment rows
                    // minus the sum of 'Cr' rows over its non-cancelled orders. For example, Dr
                    // 1000 and Cr 600 give 400. Orders with no payment rows add 0 through
                    // coalesce.
                    query = "select  coalesce(sum(coalesce(A.debit_amount,0)),0) - coalesce(sum(coalesce(B.credit_amount,0)),0) from sale_order so "
                            + " left join   (select sod.order_id, coalesce(sum(coalesce(sod.amount, 0)), 0) as debit_amount from sale_order_payments sod where sod.cd = 'Dr' group by sod.order_id) A on A.order_id = so.id "
                            + " left join   (select soc.order_id, sum(coalesce(soc.amount, 0)) as credit_amount from sale_order_payments soc where soc.cd = 'Cr' group by soc.order_id) B on B.order_id = so.id "
                            + "  where so.state != 'cancel' and so.vansale_id =" + vansale_id;
                    cursor1 = new SaleOrderPaymentDB(context).RawQuery(query);
                    if (cursor1.moveToFirst()) {
                        credit_amount_from_payments = cursor1.getDouble(0);
                    }
                    cursor1.close();

                    if (ModulesConfig.IsInstalled("feature_dont_generate_return_credit_note", context)) {
                        return_amount_lyt.setVisibility(View.VISIBLE);
                        // Multiplying by -1 turns negative return totals and TCS positive. For
                        // example, an amount_total of -500 with tax_source -5 shows 505.
                        query = "select  coalesce(sum(so.amount_total * -1.0), 0) + coalesce(sum(so.tax_source * -1.0), 0) from sale_order so "
                                + " where so.state != 'cancel' and so.order_type = 'return' and so.vansale_id = " + vansale_id;
                        cursor1 = new SaleOrderPaymentDB(context).RawQuery(query);
                        double returnAmount = cursor1.moveToFirst() ? cursor1.getDouble(0) : 0;
                        cursor1.close();
                        tvTotalReturnAmt.setText("" + MathHelper.round(returnAmount, 2));
                    } else {
                        return_amount_lyt.setVisibility(View.GONE);
                    }

                    if (ModulesConfig.IsInstalled("feature_reconcile_credits", context)) {
                        reconcile_amount_lyt.setVisibility(View.VISIBLE);
                        // Reconciled credits are the 'Cr Used' payments in the working period on
                        // non-cancelled orders. They are not limited to this van sale.
                        query = "select  coalesce(sum(sop.amount), 0) from sale_order so "
                                + " left join sale_order_payments sop on sop.order_id = so.id"
                                + " where so.state != 'cancel' and sop.cd = 'Cr' and sop.payment_type = 'Cr Used' "
                                + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                        cursor1 = new SaleOrderPaymentDB(context).RawQuery(query);
                        double reconciledAmount = cursor1.moveToFirst() ? cursor1.getDouble(0) : 0;
                        cursor1.close();
                        tvTotalReconcileAmt.setText("" + MathHelper.round(reconciledAmount, 2));
                    } else {
                        reconcile_amount_lyt.setVisibility(View.GONE);
                        tvTotalReconcileAmt.setText("0");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    String cashQuery;
                    // The simple UI restricts the cash query to cash-mode orders. It also sums
                    // those orders' totals and TCS for the mismatch check further down. The other
                    // query returns 0 for both of those columns.
                    if (!ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                        cashQuery = "select coalesce(sum(sop.amount),0) as amount,0 as amount_orders, 0 as tcs from sale_order as so left join sale_order_payments as sop on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and sop.payment_type = 'cash'";
                    } else {
                        cashQuery = "select coalesce(sum(sop.amount),0) as amount,coalesce(sum(so.amount_total), 0) as amount_orders, sum(coalesce(so.tax_source,0)) as tcs from  sale_order as so left join sale_order_payments as sop on sop.order_id = so.id where sop.cd = 'Cr' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and so.state != 'cancel' and so.vansale_id = " + vansale_id + " and so.payment_mode = 'cash' and sop.payment_type = 'cash'";
                    }
                    Cursor cursor = new SaleOrderPaymentDB(context).RawQuery(cashQuery);
                    if (cursor.moveToFirst()) {
                        cash_amount = cursor.getDouble(0);
                        cash_amount_from_orders = cursor.getDouble(1);
                        cash_tcs_from_orders = cursor.getDouble(2);
                    }
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Payments collected in the working period, including those for earlier orders
                double old_cash_amount = 0, old_cheque_amount = 0, old_upi_amount = 0;
                try {
                    // These sums cover every payment type collected in the working period,
                    // whichever day the order was placed. The cash sum also skips cancelled
                    // orders.
                    String query = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  left join sale_order so on so.id = sop.order_id  where so.state != 'cancel' and  sop.cd = 'Cr' and sop.payment_type = 'cash' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    Cursor cursor = new SaleOrderPaymentDB(context).RawQuery(query);
                    if (cursor.moveToFirst()) {
                        old_cash_amount = cursor.getDouble(0);
                    }
                    cursor.close();

                    query = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  where sop.cd = 'Cr' and sop.payment_type = 'cheque' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(query);
                    if (cursor.moveToFirst()) {
                        old_cheque_amount = cursor.getDouble(0);
                    }
                    cursor.close();

                    query = "select coalesce(sum(sop.amount),0) as amount from sale_order_payments as sop  where sop.cd = 'Cr' and sop.payment_type = 'UPI' and sop.user_id = " + vansaleRow.getM2ORecord("user_id").getID() + " and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',sop.payment_date)  <= '" + serverEndTime + "'";
                    cursor = new SaleOrderPaymentDB(context).RawQuery(query);
                    if (cursor.moveToFirst()) {
                        old_upi_amount = cursor.getDouble(0);
                    }
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (upi_amount_from_orders > 0) {
                    txvUpiAmt.setText("" + MathHelper.roundConfig(String.valueOf(upi_amount_from_orders)));
                    upi_lyt.setVisibility(View.VISIBLE);
                } else {
                    upi_lyt.setVisibility(View.GONE);
                }

                // The payable is this van sale's cash minus expenses. The old-cash branch below
                // may replace it.
                tvTotalPayableAmt.setText(String.valueOf(MathHelper.round(cash_amount - totalExpense, 2)));
                // Total of cheque, cash, net banking, credit card and debit card collections
                double totalCollected = cheque_amount_from_payments + cash_amount + netBanking_amount_from_orders + creditCard_amount_from_orders + debitCard_amount_Orders;
                cash = "0.00";
                String balanceAmount = credit_amount_from_payments > 0 ? "" + MathHelper.roundConfig("" + credit_amount_from_payments) : "0.00";
                String chequeAmount = cheque_amount_from_payments > 0 ? "" + MathHelper.roundConfig("" + cheque_amount_from_payments) : "0.00";
                // The total leaves out UPI and old collections. A zero or negative total shows as
                // "0.00".
                String totalAmount = totalCollected > 0 ? "" + MathHelper.roundConfig("" + totalCollected) : "0.00";
                if (cash_amount > 0) {
                    cash = "" + MathHelper.roundConfig("" + cash_amount);
                }

                if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                    // balanceAmount and chequeAmount come from roundConfig and are parsed back
                    // with Double.parseDouble. A string that does not parse throws, and the
                    // product section's catch then shows the "Failed to load product sequence"
                    // toast.
                    totalCredit = Double.parseDouble(balanceAmount) + Double.parseDouble(chequeAmount);
                    tvBalanceAmount.setText("" + MathHelper.roundConfig("" + credit_amount_from_payments));
                    productData.append("\nPayment Balance : " + (Double.parseDouble(balanceAmount) + Double.parseDouble(chequeAmount)) + "\n");
                    paymentBalance = String.valueOf(Double.parseDouble(balanceAmount) + Double.parseDouble(chequeAmount));
                } else {
                    tvBalanceAmount.setText("" + MathHelper.roundConfig("" + credit_amount_from_payments));
                    productData.append("\nPayment Balance : " + balanceAmount + "\n");
                    paymentBalance = String.valueOf(Double.parseDouble(balanceAmount));
                    tvChequeAmount.setText("" + MathHelper.roundConfig(chequeAmount));
                    productData.append("Payment Cheque : " + chequeAmount + "\n");
                    paymentCheque = String.valueOf(Double.parseDouble(chequeAmount));

                    // Cash in the period beyond this van sale's cash belongs to earlier orders.
                    // When there is any, the payable switches from this van sale's cash to the
                    // whole-period cash minus expenses. For example, 1200 in the period with 1000
                    // from this van sale shows old cash 200 and a payable of 1200 minus expenses.
                    double oldCash = old_cash_amount - cash_amount;
                    if (oldCash > 0) {
                        old_payment_lyt.setVisibility(View.VISIBLE);
                        txvOldPaymentAmtCash.setText("" + MathHelper.roundConfig("" + oldCash));
                        productData.append("Old Payment Cash: " + MathHelper.roundConfig("" + oldCash));
                        oldPayment = "" + MathHelper.roundConfig("" + oldCash);
                        tvTotalPayableAmt.setText(String.valueOf(MathHelper.round(old_cash_amount - totalExpense, 2)));
                    }
                    double oldCheque = old_cheque_amount - cheque_amount_from_payments;
                    if (oldCheque > 0) {
                        old_payment_cheque_lyt.setVisibility(View.VISIBLE);
                        txvOldPaymentChequeAmt.setText("" + MathHelper.roundConfig("" + oldCheque));
                        productData.append("Old Payment Cheque: " + MathHelper.roundConfig("" + oldCheque));
                    }
                    double oldUpi = old_upi_amount - upi_amount_from_orders;
                    if (oldUpi > 0) {
                        old_payment_upi_lyt.setVisibility(View.VISIBLE);
                        txvOldPaymentUpiAmt.setText("" + MathHelper.roundConfig("" + oldUpi));
                        productData.append("Old Payment Upi: " + MathHelper.roundConfig("" + oldUpi));
                    }
                }

                tvTotalAmount.setText("" + MathHelper.roundConfig("" + totalAmount));
                productData.append("Payment Total : " + totalAmount + "\n");
                paymentTotal = totalAmount;

                // The cash shown is compared with the cash-mode order totals plus their TCS. For
                // cash 1000 against orders 990 plus TCS 9.9, the gap is 0.1, which is under 2, so
                // one figure shows. Against 1050 the cell reads "1000/1050". Only the simple-UI
                // layout uses the tolerance.
                double cashDifference = Math.abs(MathHelper.roundConfig(cash).doubleValue() - MathHelper.roundConfig("" + (cash_amount_from_orders + cash_tcs_from_orders)).doubleValue());
                if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                    if (cashDifference < 2) {
                        tvCashAmount.setText("" + MathHelper.roundConfig("" + Double.parseDouble(cash)));
                    } else {
                        tvCashAmount.setText(MathHelper.roundConfig(cash) + "/" + MathHelper.roundConfig("" + (cash_amount_from_orders + cash_tcs_from_orders)));
                    }
                } else {
                    tvCashAmount.setText("" + MathHelper.roundConfig("" + Double.parseDouble(cash)));
                }
                productData.append("Payment Cash : " + cash + "\n");
                paymentCash = cash;

                paymentLyt.setVisibility(View.VISIBLE);

                // Once EOD is complete or settled, amounts stored on the van sale record replace
                // the figures computed above. A stored value replaces a figure only when it is
                // greater than zero, so zero or missing stored values leave the computed text in
                // place.
                if (vansaleRow.getString("state").equalsIgnoreCase("complete") || vansaleRow.getString("state").equalsIgnoreCase("settled")) {


                    if (vansaleRow.hasField("amt_payable") && vansaleRow.getDouble("amt_payable") > 0)
                        tvTotalPayableAmt.setText("" + MathHelper.roundConfig(vansaleRow.getString("amt_payable")));
                    if (vansaleRow.hasField("amt_direct") && vansaleRow.getDouble("amt_direct") > 0)
                        tvChequeAmount.setText("" + MathHelper.roundConfig(vansaleRow.getString("amt_direct")));
                    if (vansaleRow.hasField("credit") && vansaleRow.getDouble("credit") > 0)
                        tvBalanceAmount.setText("" + MathHelper.roundConfig(vansaleRow.getString("credit")));
                    if (vansaleRow.hasField("cash") && vansaleRow.getDouble("cash") > 0)
                        tvCashAmount.setText("" + MathHelper.roundConfig(vansaleRow.getString("cash")));

                    if (vansaleRow.hasField("config_json")) {


                        if (vansaleRow.getJSON("config_json").has("old_payment_cash") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_cash").toString()) > 0) {
                            txvOldPaymentAmtCash.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_cash").toString()));
                            old_payment_lyt.setVisibility(View.VISIBLE);
                        }
                        if (vansaleRow.getJSON("config_json").has("old_payment_cheque") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_cheque").toString()) > 0) {
                            txvOldPaymentChequeAmt.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_cheque").toString()));
                            old_payment_cheque_lyt.setVisibility(View.VISIBLE);
                        }


                        if (vansaleRow.getJSON("config_json").has("old_payment_net_banking") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_net_banking").toString()) > 0) {
                            tvoldNetBankingAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_net_banking").toString()));
                            oldCollectionNetBankingLayout.setVisibility(View.VISIBLE);
                        } else {
                            oldCollectionNetBankingLayout.setVisibility(View.GONE);
                        }


                        if (vansaleRow.getJSON("config_json").has("old_payment_debit_card") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_debit_card").toString()) > 0) {
                            tvoldDebitCardAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_debit_card").toString()));
                            oldCollectionDebitCardLayout.setVisibility(View.VISIBLE);
                        } else {
                            oldCollectionDebitCardLayout.setVisibility(View.GONE);
                        }

                        if (vansaleRow.getJSON("config_json").has("old_payment_credit_card") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_credit_card").toString()) > 0) {
                            tvoldCreditCardAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_credit_card").toString()));
                            oldCollectionCreditCardLayout.setVisibility(View.VISIBLE);
                        } else {
                            oldCollectionCreditCardLayout.setVisibility(View.GONE);
                        }

                        if (vansaleRow.getJSON("config_json").has("net_banking") && Double.parseDouble(vansaleRow.getJSON("config_json").get("net_banking").toString()) > 0) {
                            tvNetBankingAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("net_banking").toString()));
                            collectionNetBankingLayout.setVisibility(View.VISIBLE);
                        } else {
                            collectionNetBankingLayout.setVisibility(View.GONE);
                        }

                        if (vansaleRow.getJSON("config_json").has("upi") && Double.parseDouble(vansaleRow.getJSON("config_json").get("upi").toString()) > 0) {
                            txvUpiAmt.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("upi").toString()));
                            upi_lyt.setVisibility(View.VISIBLE);
                        } else {
                            upi_lyt.setVisibility(View.GONE);
                        }


                        if (vansaleRow.getJSON("config_json").has("debit_card") && Double.parseDouble(vansaleRow.getJSON("config_json").get("debit_card").toString()) > 0) {
                            tvDebitCardAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("debit_card").toString()));
                            collectionDebitCardLayout.setVisibility(View.VISIBLE);
                        } else {
                            collectionDebitCardLayout.setVisibility(View.GONE);
                        }


                        if (vansaleRow.getJSON("config_json").has("credit_card") && Double.parseDouble(vansaleRow.getJSON("config_json").get("credit_card").toString()) > 0) {
                            tvCreditCardAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("credit_card").toString()));
                            collectionCreditCardLayout.setVisibility(View.VISIBLE);
                        } else {
                            collectionCreditCardLayout.setVisibility(View.GONE);
                        }


                        if (vansaleRow.getJSON("config_json").has("old_payment_upi") && Double.parseDouble(vansaleRow.getJSON("config_json").get("old_payment_upi").toString()) > 0) {
                            txvOldPaymentUpiAmt.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("old_payment_upi").toString()));
                            old_payment_upi_lyt.setVisibility(View.VISIBLE);
                        } else {
                            old_payment_upi_lyt.setVisibility(View.GONE);
                        }

                        if (vansaleRow.getJSON("config_json").has("outstanding") && Double.parseDouble(vansaleRow.getJSON("config_json").get("outstanding").toString()) > 0) {
                            tvTotalOutstandingAmount.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("outstanding").toString()));
                        }


                        if (vansaleRow.getJSON("config_json").has("amt_reconciled") && Double.parseDouble(vansaleRow.getJSON("config_json").get("amt_reconciled").toString()) > 0) {
                            tvTotalReconcileAmt.setText("" + MathHelper.roundConfig(vansaleRow.getJSON("config_json").get("amt_reconciled").toString()));
                            reconcile_amount_lyt.setVisibility(View.VISIBLE);
                        }
                    }


                }
            }


                // Closes the payment part of the summary text, which also runs when the payment
                // feature is off.
                productData.append("-----------------------------------------------------------\n");
                //Generate Products Status

                // Get the distributor territories and create a comma-separated list of their ids
                territory_ids="";
                // Territory ids are joined with ", ". For example, ids 3 and 7 give "3, 7", and no
                // territories give an empty string.
                int io=0;
                List<SpinnerObject> dist_territories = ResTerritoryDB.getDistributorTerritories(getActivity(), vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID());
                for(SpinnerObject territory : dist_territories){
                    if(io==0)
                        territory_ids = territory_ids+territory.getId();
                    else
                        territory_ids = territory_ids+", "+territory.getId();
                    io++;
                }

                if (ModulesConfig.IsInstalled("module_expensetracker", context)) {
                    List<OEDataRow> expnses = new ArrayList<OEDataRow>();

                    try {
                        // Expenses are the current user's within the working period. A row without
                        // a name shows "Undefined", and one without an amount shows 0.
                        List<OEDataRow> expenseRows = new SaleExpenseDB(mContext).selectRaw("strftime('%Y-%m-%d %H:%M:%S',expense_date)" + " >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',expense_date)  <= '" + serverEndTime + "' and salesman_id = " + OEUser.current(mContext).getUserId());

                        for (OEDataRow sRoww : expenseRows) {
                            OEDataRow rtr = new OEDataRow();

                            if (sRoww.hasField("name"))
                                rtr.put("name", sRoww.getString("name"));
                            else
                                rtr.put("name", "Undefined");

                            if (sRoww.hasField("amount"))
                                rtr.put("total", sRoww.getDouble("amount"));
                            else
                                rtr.put("total", 0);

                            expnses.add(rtr);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (ModulesConfig.IsInstalled("feature_auto_generate_expense", mContext) && !eodMarked) {
                        ExpenseMasterDB expenseMasterDB = new ExpenseMasterDB(mContext);
                        expenseMasterRows = expenseMasterDB.selectRaw("user_id = " + OEUser.current(mContext).getUserId() + " and strftime('%Y-%m-%d',expense_date) = '" + vansaleScheduleDate + "'");
                    }

                    if (expnses.size() > 0) {

                        expenseLyt.setVisibility(View.VISIBLE);

                        ExpenseAdapter adapter = new ExpenseAdapter(getActivity(), expnses);
                        expenseList.setAdapter(adapter);
                        expenseList.setNestedScrollingEnabled(false);

                        adapter.notifyDataSetChanged();
                        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                        expenseList.setLayoutManager(mLayoutManager);
                    } else {
                        expenseLyt.setVisibility(View.GONE);
                    }
                } else {
                    expenseLyt.setVisibility(View.GONE);
                }

                // With no products, the card is hidden and loading stops. The loader and product
                // totals are left as they were.
                products_list = selectTerritoryProductInSequence(false);
                if (products_list.size() > 0) {
                    productDetailCard.setVisibility(View.VISIBLE);
                } else {
                    productDetailCard.setVisibility(View.GONE);
                    return;
                }


                layoutLoader.setVisibility(View.GONE);
                rvProductList.setVisibility(View.VISIBLE);
                layoutTotal.setVisibility(View.VISIBLE);


                // totalSample, totalDeviation, totalPromo, totalReusable, totalReturn and
                // totalComputedClosing are not reset at the top. They are Integer, so each must be
                // non-null after selectTerritoryProductInSequence, or unboxing throws.
                boolean isSample = false;
                if (totalSample > 0) {
                    sample_heading_lyt.setVisibility(View.VISIBLE);
                    total_sample_lyt.setVisibility(View.VISIBLE);
                    isSample = true;
                } else {
                    sample_heading_lyt.setVisibility(View.GONE);
                    total_sample_lyt.setVisibility(View.GONE);
                }

                boolean isDeviation = false;
                // Deviation columns show for any non-zero total, negative included. Sample columns
                // show only for a positive total.
                if (totalDeviation != 0) {
                    deviation_heading_lyt.setVisibility(View.VISIBLE);
                    total_deviation_lyt.setVisibility(View.VISIBLE);
                    isDeviation = true;
                } else {
                    deviation_heading_lyt.setVisibility(View.GONE);
                    total_deviation_lyt.setVisibility(View.GONE);
                }

                tvTotalPromo.setText(totalPromo + "");

                // The last argument is true only while the state is neither complete nor settled.
                vanSaleProductAdapter = new VanSaleProductAdapter(context, products_list, isSample, isDeviation, !vansaleRow.getString("state").equalsIgnoreCase("complete") && !vansaleRow.getString("state").equalsIgnoreCase("settled"));
                rvProductList.setAdapter(vanSaleProductAdapter);
                rvProductList.setNestedScrollingEnabled(false);
                vanSaleProductAdapter.notifyDataSetChanged();
                mProductsLinearLayoutManager = new LinearLayoutManager(context);
                rvProductList.setLayoutManager(mProductsLinearLayoutManager);

                tvTotalOrdered.setText(Integer.toString(totalOrdered));
                // While the EOD is still open, a difference between the computed and recorded
                // closing totals shows in red as "computed / recorded". After complete or settled,
                // only the recorded total shows. Both Integer values must be non-null here.
                if (!vansaleRow.getString("state").equalsIgnoreCase("complete") && !vansaleRow.getString("state").equalsIgnoreCase("settled") && !totalClosing.equals(totalComputedClosing)){
                    tvTotalClosing.setTextColor(Color.RED);
                    tvTotalClosing.setText(totalComputedClosing+" / "+totalClosing);
                }
                else {
                    tvTotalClosing.setText(Integer.toString(totalClosing));
                    tvTotalClosing.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                }
                tvTotalReusable.setText(Integer.toString(totalReusable));
                tvTotalSample.setText(Integer.toString(totalSample));
                tvTotalDeviation.setText(Integer.toString(totalDeviation));
                tvTotalReturn.setText(Integer.toString(totalReturn));
                tvTotalLoadIn.setText(Integer.toString(totalLoadIn));
                tvTotalOpening.setText(Integer.toString(totalOpening));
                tvTotalDamage.setText(Integer.toString(totalDamaged));

            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears checkVansale first, so one request triggers at most one check, even if the check
     * throws or LoadData runs again. A sync runs only for a saved, non-draft van sale that has no
     * local van stock rows yet.
     */
    private void CheckVansaleSync() {
        checkVansale = false;
        if (vansale_id > 0 && vansaleRow.hasField("state") && !vansaleRow.getString("state").equalsIgnoreCase("draft")) {
            try {

                List<OEDataRow> vanStock = new VanStockDB(mContext).selectRaw("vansale_id=" + vansale_id);
                if (vanStock != null && vanStock.size() > 0) {
                    return;
                }


                syncBeforeEod(false, "", null);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Builds the end-of-day stock text into productData and returns one row per territory product,
     * each with computed_closing added. Every total is reset to 0 on each call, but productData is
     * only appended to, so the caller must create or clear it first. vansaleRow, vansale_id,
     * context and territory_ids must be set before the call. Any exception is printed and
     * swallowed, so the caller can get a partial list, partial totals and partial text.
     */
    private List<OEDataRow> selectTerritoryProductInSequence(boolean include_null_product_values) {
        totalLoadIn          = 0;
        totalOpening         = 0;
        totalClosing         = 0;
        totalOrdered         = 0;
        totalDamaged         = 0;
        totalReusable        = 0;
        totalReturn          = 0;
        totalSample          = 0;
        totalPromo           = 0;
        totalDeviation       = 0;
        totalComputedClosing = 0;
        totalComputedDeviation = 0;
        List<OEDataRow> list = new ArrayList<>();

        // With this feature on, returns are still printed and totalled but do not lower
        // computed_closing.
        boolean disableGRVStockUpdate = ModulesConfig.IsInstalled("feature_disable_grv_stock_update", getActivity());

        try {

            String startDate, endDate;
            // Without a start_date the window starts now, so the deviation sums cover only entries
            // dated from this moment on.
            if (vansaleRow.hasField("start_date"))
                startDate = vansaleRow.getString("start_date");
            else {
                startDate = OEDate.convertToLocalDateTime(OEDate.getDate());
            }


            // endDate is the start of the first van sale returned that started after this one, so
            // the deviation window ends where the next van sale begins. With no later van sale the
            // window runs to now.
            List<OEDataRow> rows = new VanSaleDB(context).selectRaw(" strftime('%Y-%m-%d %H:%M:%S', start_date) > '" + startDate + " '");
            // Only the first row is used, so which later van sale sets the end depends on the
            // order selectRaw returns.
            if (rows.size() > 0 && rows.get(0).hasField("start_date"))
                endDate = rows.get(0).getString("start_date");
            else
                endDate = OEDate.convertToLocalDateTime(OEDate.getDate());
            // userId limits every sale and primary order sum to the user of this van sale.
            int userId = vansaleRow.getM2ORecord("user_id").getID();


            VanStockDB vsdb = new VanStockDB(getActivity());

            // The cursor below is read by position, not by column name, so all three SELECT lists
            // must keep the same 18 columns in the same order as the reads into each row. Column
            // aliases play no part in that mapping.
            String q;
            // Three sources of figures. With no van_stock rows for this van sale, loadin, opening
            // and closing all equal the territory's current total_quantity. While the van sale is
            // neither complete nor settled, loadin comes from van_stock, opening is loadin plus
            // the delivered primary order quantity of this van sale, and closing is the current
            // territory quantity. Otherwise the stored van_stock figures are read back. Sale line
            // quantities are multiplied by factor_inv of the line's unit before summing. A
            // total_quantity stored as the text 'null' counts as 0. Deviation adds
            // territory_product_stock entries of type 'd' and of type 'c' dated from startDate to
            // endDate.
            if (vsdb.selectRaw("vansale_id = " + vansale_id).size() == 0) {
                //Initial LoadIn
                q = "select A.uom_factor_inv as uom_factor_inv," +
                        "  A.uom_name as uom_name, " +
                        "coalesce(A.total_quantity, 0) as loadin,  " +
                        "coalesce(  A.total_quantity , 0) as opening, " +
                        "coalesce(  A.total_quantity , 0) as closing, " +
                        "A.product_id, A.name as product_name,  A.default_code as default_code, " +
                        "coalesce(  B.ordered_qty ,0) as ordered_qty, " +
                        "coalesce(  K.sales_cancel_qty ,0) as sales_cancel_qty, " +
                        "coalesce(    C.damage_qty ,0) as damage_qty, " +
                        "coalesce(    D.return_qty ,0) as return_qty, " +
                        "coalesce(    E.delivered_qty ,0) as delivered_qty, " +
                        "coalesce(    H.reusable_qty ,0) as reusable_qty, " +
                        "coalesce(    I.sample_qty ,0) as  sample_qty, " +
                        "coalesce(    J.deviation_qty ,0) + coalesce(    L.cancelled_qty ,0) as  deviation_qty, " +
                        "coalesce( prom.promo_qty ,0) as  promo_qty, " +
                        "A.hsn as hsn " +
                        "from " +
                        "                ( select tp.product_id, pp.name,pp.hsn,  pp.default_code, u.factor_inv as uom_factor_inv, u.name as uom_name, " +
                        "                CASE tp.total_quantity WHEN 'null' THEN  0  ELSE  tp.total_quantity END  as  total_quantity " +
                        "                    from territory_product tp " +
                        "                    left join product_product pp ON pp.id = tp.product_id " +
                        "                    left join product_uom u on pp.uom_id = u.id " +
                        "                   where tp.territory_id in (" + territory_ids + ") and tp.distributor_id = " + vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID()
                        +" " +
                        " order by tp.sequence asc ) A" +
                        "           left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv), 0) as ordered_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'normal' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) B ON b.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv), 0) as sales_cancel_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state = 'cancel' AND sol.type != 'return' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) K ON K.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.reusable_qty ,0) *  pu.factor_inv), 0) as reusable_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type in ('damaged', 'return') and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) H ON H.product_id = A.product_id" +
                        "                     " +
                        " left join " +
                        "            (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as damage_qty from sale_order_line sol " +
                        "                     join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='damaged'  group by sol.product_id) C ON C.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, sum(coalesce(sol.qty_delivered ,0)*  pu.factor_inv) as return_qty from sale_order_line sol" +
                        "            join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='return' group by sol.product_id) D ON D.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, sum(coalesce(sol.qty_delivered ,0)*  pu.factor_inv) as sample_qty from sale_order_line sol" +
                        "            join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='sample' group by sol.product_id) I ON I.product_id = A.product_id" +
                        "                     left join " +
                        "             (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as delivered_qty from sale_order_line sol " +
                        "                     join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + "  and so.d_status='delivered' group by sol.product_id) E ON E.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select vs.product_id,coalesce(vs.loadin, 0) as loadin from van_stock vs where vs.vansale_id = " + vansale_id + "  group by vs.product_id) F ON F.product_id = A.product_id" +
                        "   left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as deviation_qty from territory_product_stock ts where ts.type = 'd' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) J ON J.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as cancelled_qty from territory_product_stock ts where ts.type = 'c' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) L ON L.product_id = A.product_id" +
                        " left join" +
                        "            (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as promo_qty from sale_order_line sol " +
                        " join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'promo' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='promo'  group by sol.product_id) prom ON prom.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select pol.product_id, sum(coalesce(pol.qty_delivered ,0) *  pu.factor_inv) as primary_qty from primary_order_line pol " +
                        "                     join primary_order po ON po.id = pol.order_id join product_uom pu on pu.id = pol.product_uom " +
                        " where po.state != 'cancel' AND po.user_id = " + userId + " AND strftime('%Y-%m-%d %H:%M:%S',po.date_order)  >= '" + serverStartTime + "' and strftime('%Y-%m-%d %H:%M:%S',po.date_order)  <= '" + serverEndTime + "' and po.d_status = 'delivered' group by pol.product_id) G ON G.product_id = A.product_id";
            }
            else if (!vansaleRow.getString("state").equalsIgnoreCase("complete") && !vansaleRow.getString("state").equalsIgnoreCase("settled"))
            {
                // Open van sale: opening is the stored load-in plus delivered primary orders of this van sale
                q ="select A.uom_factor_inv as uom_factor_inv, " +
                        "  A.uom_name as uom_name, " +
                        "coalesce(F.loadin,0) as loadin, " +
                        "coalesce((coalesce(F.loadin,0) + coalesce(G.primary_qty,0)),0) as opening, " +
                        "coalesce(A.total_quantity, 0) as closing, " +
                        "A.product_id as product_id, A.name as product_name, A.default_code as default_code, " +
                        "coalesce(B.ordered_qty,0) as ordered_qty, " +
                        "coalesce(K.sales_cancel_qty,0) as sales_cancel_qty, " +
                        "coalesce(C.damage_qty,0) as damage_qty, " +
                        "coalesce(D.return_qty,0) as return_qty, " +
                        "coalesce(E.delivered_qty,0) as delivered_qty, " +
                        "coalesce(    H.reusable_qty ,0) as reusable_qty, " +
                        "coalesce(    I.sample_qty ,0) as sample_qty, " +
                        "coalesce(    J.deviation_qty ,0) + coalesce(    L.canceled_qty ,0), " +
                        "coalesce( prom.promo_qty ,0) as  promo_qty, " +
                        "A.hsn as hsn " +
                        "from " +
                        "                ( select tp.product_id, pp.name, pp.hsn , pp.default_code, u.factor_inv as uom_factor_inv, u.name as uom_name , " +
                        "                CASE tp.total_quantity WHEN 'null' THEN  0  ELSE   tp.total_quantity  END  as  total_quantity " +
                        "                    from territory_product tp " +
                        "                    left join product_product pp ON pp.id = tp.product_id " +
                        "                    left join product_uom u on pp.uom_id = u.id " +
                        "                    where tp.territory_id in (" + territory_ids + ") and tp.distributor_id = " + vansaleRow.getM2ORecord("user_id").browse().getM2ORecord("partner_id").getID() +" " +
                        " order by tp.sequence asc ) A" +
                        "           left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv), 0) as ordered_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'normal' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) B ON b.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv), 0) as sales_cancel_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state = 'cancel' and sol.type != 'return' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) K ON K.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, coalesce(sum(coalesce(sol.reusable_qty ,0) *  pu.factor_inv), 0) as reusable_qty from sale_order_line sol " +
                        "             join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type in ('damaged', 'return') and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " group by sol.product_id) H ON H.product_id = A.product_id" +
                        "                     " +
                        " left join " +
                        "            (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as damage_qty from sale_order_line sol " +
                        "                     join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'damaged' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='damaged'  group by sol.product_id) C ON C.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as return_qty from sale_order_line sol" +
                        "            join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'return' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='return' group by sol.product_id) D ON D.product_id = A.product_id" +
                        "            left join " +
                        "                     (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as sample_qty from sale_order_line sol" +
                        "            join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'sample' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='sample' group by sol.product_id) I ON I.product_id = A.product_id" +
                        "                     left join " +
                        "             (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as delivered_qty from sale_order_line sol " +
                        "                     join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + "  and so.d_status='delivered' group by sol.product_id) E ON E.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select vs.product_id,coalesce(vs.loadin, 0) as loadin from van_stock vs where vs.vansale_id = " + vansale_id + "  group by vs.product_id) F ON F.product_id = A.product_id" +
                        "   left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as deviation_qty from territory_product_stock ts where ts.type = 'd' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) J ON J.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as canceled_qty from territory_product_stock ts where ts.type = 'c' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) L ON L.product_id = A.product_id" +
                        " left join" +
                        "            (select sol.product_id, sum(coalesce(sol.qty_delivered ,0) *  pu.factor_inv) as promo_qty from sale_order_line sol " +
                        " join sale_order so ON so.id = sol.order_id join product_uom pu on pu.id = sol.product_uom " +
                        " where so.state != 'cancel' AND sol.type = 'promo' and so.user_id = " + userId + " AND so.vansale_id = " + vansale_id + " and  sol.type='promo'  group by sol.product_id) prom ON prom.product_id = A.product_id" +
                        " " +
                        " left join" +
                        "             (select pol.product_id, sum(coalesce(pol.qty_delivered ,0) *  pu.factor_inv) as primary_qty from primary_order_line pol " +
                        "                     join primary_order po ON po.id = pol.order_id join product_uom pu on pu.id = pol.product_uom " +
                        " where po.state != 'cancel' AND po.user_id = " + userId + " AND po.vansale_id = '" + vansale_id + "' and po.d_status = 'delivered' group by pol.product_id) G ON G.product_id = A.product_id";
            }
            else {
                // Completed or settled van sale: read the stored van stock figures
                q=  " select u.factor_inv as uom_factor_inv, u.name as uom_name , vs.loadin, vs.opening as opening, vs.closing as closing, pp.id as product_id, pp.name as product_name, pp.default_code as default_code ,vs.sales as ordered_qty,vs.sales_cancel as sales_cancel, vs.damage as damage_qty, vs.returns as return_qty,0 as delivered_qty, coalesce(vs.reused ,0) as reusable_qty, coalesce(vs.sample ,0) as sample_qty, coalesce(J.deviation_qty ,0) + coalesce(L.cancelled_qty ,0) as deviation_qty, vs.promo as promo_qty , pp.hsn as hsn " +
                        " from van_stock vs" +
                        "                  left join product_product pp on pp.id = vs.product_id" +
                        "                  left join product_uom u on pp.uom_id = u.id " +
                        " left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as deviation_qty from territory_product_stock ts where ts.type = 'd' " +" and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) J ON J.product_id = vs.product_id" +
                        " " +
                        " left join" +
                        "             (select ts.product_id,sum(coalesce(ts.quantity, 0)) as cancelled_qty from territory_product_stock ts where ts.type = 'c' " +" and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  >= '" + startDate + "' and strftime('%Y-%m-%d %H:%M:%S',ts.stock_date)  <= '" + endDate + "'  group by ts.product_id) L ON L.product_id = vs.product_id"+
                        "                where vansale_id = " +vansale_id;
            }



            Cursor c = db(getActivity()).RawQuery(q);

            List<OEColumn> column = new ArrayList<OEColumn>();
            column.add(new OEColumn("uom_factor_inv", "uom_factor_inv", BaseFields.integer()));
            column.add(new OEColumn("uom_name", "uom_name", BaseFields.varchar(256)));
            column.add(new OEColumn("loadin", "loadin", BaseFields.integer()));
            column.add(new OEColumn("opening", "opening", BaseFields.integer()));
            column.add(new OEColumn("closing", "closing", BaseFields.integer()));
            column.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
            column.add(new OEColumn("product_name", "product name", BaseFields.varchar(256)));
            column.add(new OEColumn("default_code", "product code", BaseFields.varchar(256)));
            column.add(new OEColumn("ordered_qty", "ordered_qty", BaseFields.integer()));
            column.add(new OEColumn("sales_cancel_qty", "sales_cancel_qty", BaseFields.integer()));
            column.add(new OEColumn("damage_qty", "damage_qty", BaseFields.integer()));
            column.add(new OEColumn("return_qty", "return_qty", BaseFields.integer()));
            column.add(new OEColumn("delivered_qty", "delivered_qty", BaseFields.integer()));
            column.add(new OEColumn("reusable_qty", "reusable_qty", BaseFields.integer()));
            column.add(new OEColumn("sample_qty", "sample_qty", BaseFields.integer()));
            column.add(new OEColumn("deviation_qty", "deviation_qty", BaseFields.integer()));
            column.add(new OEColumn("promo_qty", "promo_qty", BaseFields.integer()));
            column.add(new OEColumn("hsn", "hsn", BaseFields.varchar(50)));

            // With no rows the list comes back empty, productData is unchanged and all totals stay
            // 0.
            if (c.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    row.put("uom_factor_inv", c.getInt(0));
                    row.put("uom_name", c.getString(1));
                    row.put("loadin", c.getInt(2));
                    row.put("opening", c.getInt(3));
                    row.put("closing", c.getInt(4));
                    row.put("product_id", c.getInt(5));
                    row.put("product_name", c.getString(6));
                    row.put("default_code", c.getString(7));
                    row.put("ordered_qty", c.getInt(8));
                    row.put("sales_cancel_qty", c.getInt(9));
                    row.put("damage_qty", c.getInt(10));
                    row.put("return_qty", c.getInt(11));
                    row.put("delivered_qty", c.getInt(12));
                    row.put("reusable_qty", c.getInt(13));
                    row.put("sample_qty", c.getInt(14));
                    row.put("deviation_qty", c.getInt(15));
                    row.put("promo_qty", c.getInt(16));
                    row.put("hsn", c.getString(17));

                    int computed_closing = 0;
                    // Only rows with a product name and a nonzero closing, loadin, opening,
                    // ordered, return, damage, sample or deviation quantity are printed and
                    // totalled. Every other row keeps computed_closing at 0.
                    if (row.hasField("product_name") && ( (row.hasField("closing") && row.getInt("closing")  != 0.0) ||
                            ( row.hasField("loadin") && row.getInt("loadin")  != 0.0) ||
                            (row.hasField("opening") && row.getInt("opening")  != 0.0)
                            || ( row.hasField("ordered_qty") &&  row.getInt("ordered_qty") != 0.0) || (row.hasField("return_qty") && row.getInt("return_qty") != 0.0) || (row.hasField("damage_qty") &&  row.getInt("damage_qty") != 0.0)||
                            (row.hasField("sample_qty") && row.getInt("sample_qty") != 0.0) ||
                            (row.hasField("deviation_qty") && row.getInt("deviation_qty") != 0.0))) {

                        // The printed label is "code name" when both print features are on, the
                        // name alone when only the name feature is on, and the code when only the
                        // code feature or neither feature is on.
                        String name = row.getString("default_code");

                        if (ModulesConfig.IsInstalled("feature_print_product_code",this.context))
                            name = row.getString("default_code");
                        else
                            name = "";

                        if (ModulesConfig.IsInstalled("feature_print_product_name",this.context)){
                            if (ModulesConfig.IsInstalled("feature_print_product_code",this.context)){
                                name += " "+row.getString("product_name");
                            }
                            else
                                name = row.getString("product_name");
                        }
                        if (!ModulesConfig.IsInstalled("feature_print_product_name",this.context) && !ModulesConfig.IsInstalled("feature_print_product_code",this.context)){
                            name = row.getString("default_code");
                        }

                        // Each product block starts with a blank line followed by the product
                        // label.
                        productData.append("\n\n" + name);

                        // Load-in is printed under the configurable carry-over label.
                        if (row.hasField("loadin") && row.getInt("loadin") != 0.0) {
                            productData.append("\n" + LabelConfigModel.VansaleCarryOver + " : " + row.getString("loadin"));
                            totalLoadIn += row.getInt("loadin");
                        }

                        if (row.hasField("opening") && row.getInt("opening") != 0.0) {
                            productData.append("\nOpening : " + row.getString("opening"));
                            totalOpening += row.getInt("opening");
                            // computed_closing starts from opening and is then moved by each
                            // nonzero quantity below. For example, opening 100, return 5, sample
                            // 2, promo 3, deviation 4, ordered 50 and damage 6 give 100 - 5 - 2 -
                            // 3 + 4 - 50 - 6 = 38. If opening is 0 the sum starts from 0 and can
                            // go negative.
                            computed_closing = row.getInt("opening");
                        }

                        if (row.hasField("return_qty") && row.getInt("return_qty") != 0.0) {
                            productData.append("\nReturn : " + row.getString("return_qty"));
                            totalReturn += row.getInt("return_qty");

                            if (!disableGRVStockUpdate)
                                computed_closing = computed_closing - row.getInt("return_qty");
                        }

                        // Reusable quantity is shown and totalled but never changes
                        // computed_closing.
                        if (row.hasField("reusable_qty") && row.getInt("reusable_qty") != 0.0) {
                            productData.append("\nReusable : " + row.getString("reusable_qty"));
                            totalReusable += row.getInt("reusable_qty");
                        }

                        if (row.hasField("sample_qty") && row.getInt("sample_qty") != 0.0) {
                            productData.append("\nSample : " + row.getString("sample_qty"));
                            totalSample += row.getInt("sample_qty");

                            computed_closing = computed_closing - row.getInt("sample_qty");
                        }

                        if (row.hasField("promo_qty") && row.getInt("promo_qty") != 0.0) {
                            productData.append("\nPromo : " + row.getString("promo_qty"));
                            totalPromo += row.getInt("promo_qty");

                            computed_closing = computed_closing - row.getInt("promo_qty");
                        }

                        if (row.hasField("deviation_qty") && row.getInt("deviation_qty") != 0.0) {
                            productData.append("\nDeviation : " + row.getString("deviation_qty"));
                            totalDeviation += row.getInt("deviation_qty");

                            // Deviation is the only quantity that raises computed_closing.
                            computed_closing = computed_closing + row.getInt("deviation_qty");
                        }

                        if (row.hasField("ordered_qty") && row.getInt("ordered_qty") != 0.0) {
                            productData.append("\n" + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " Qty : " + row.getString("ordered_qty"));
                            totalOrdered += row.getInt("ordered_qty");
                            computed_closing = computed_closing - row.getInt("ordered_qty");
                        }

                        // Cancelled sales lower computed_closing but are neither printed nor
                        // totalled.
                        if (row.hasField("sales_cancel_qty") && row.getInt("sales_cancel_qty") != 0.0) {
                            computed_closing = computed_closing - row.getInt("sales_cancel_qty");
                        }

                        if (row.hasField("damage_qty") && row.getInt("damage_qty") != 0.0) {
                            productData.append("\nReplaced Qty : " + row.getString("damage_qty"));
                            totalDamaged += row.getInt("damage_qty");
                            computed_closing = computed_closing - row.getInt("damage_qty");
                        }

                        if (row.hasField("closing") && row.getInt("closing") != 0.0) {
                            productData.append("\nClosing : " + row.getString("closing"));
                            totalClosing += row.getInt("closing");


                            // Adds computed minus actual closing. For example, computed 38 against
                            // closing 40 adds -2. Rows whose closing is 0 add nothing here, even
                            // when their computed_closing is not 0.
                            totalComputedDeviation += computed_closing - row.getInt("closing");
                        }
                    }

                    // Stored on every row read, including rows that were not printed, where it
                    // stays 0.
                    row.put("computed_closing",computed_closing);
                    // Summed over every row read, whether or not the row is added to the list
                    // below.
                    totalComputedClosing += computed_closing;

                    // A row is returned when opening, ordered or closing is nonzero. A row that
                    // has only returns, samples, promo or deviation is printed above but is
                    // returned only when include_null_product_values is true.
                    if (row.hasField("opening") && row.getInt("opening") != 0)
                        list.add(row);
                    else if (row.hasField("ordered_qty") && row.getInt("ordered_qty") != 0
                    )
                        list.add(row);
                    else if (row.hasField("closing") && row.getInt("closing") != 0
                    )
                        list.add(row);
                    else if (include_null_product_values)
                        list.add(row);

                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception d) {
            // Failures go only to the stack trace. The returned list holds the rows collected
            // before the failure.
            d.printStackTrace();
        }
        return list;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new TerritoryProductDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "EOD Summary";
    }

    /**
     * Popup for raising a closing-stock dispute. It creates a draft change request against the
     * supplier and starts a sync.
     */
    private void showStockDisputePopup()
    {
        // Reset so a selection from an earlier popup does not carry into this one.
        selectedProductID = 0;
        selectedReasonID = 0;
        selectedProductName = "";
        selectedReasonName = "";
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.stock_dispute_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popUpView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView btnClose = (ImageView) popUpView.findViewById(R.id.closePopUp);
        final TextView disputeQty = (TextView) popUpView.findViewById(R.id.disputeQty);
        Button btnSubmit = (Button) popUpView.findViewById(R.id.submitStockDispute);
        final EditText correctQty = (EditText) popUpView.findViewById(R.id.correctQty);
        final EditText comments = (EditText) popUpView.findViewById(R.id.comments);
        final ModifiedSearchableSpinner productSpinner = (ModifiedSearchableSpinner) popUpView.findViewById(R.id.product_spinner);
        final ModifiedSearchableSpinner reasonSpinner = (ModifiedSearchableSpinner) popUpView.findViewById(R.id.reason_spinner);
        List<SpinnerObject> spn_obj_products = new ArrayList<>();
        List<SpinnerObject> spn_obj_reasons = new ArrayList<>();
        for (OEDataRow row : products_list) {
            if (!row.hasField("product_id") || !row.hasField("product_name")) continue;
            spn_obj_products.add(new SpinnerObject(row.getInt("product_id"), row.getString("product_name")));

        }
        // The defaults follow the first product, so submit works without touching the spinner.
        // products_list must be non-empty, or get(0) throws.
        selectedProductRowDispute = products_list.get(0);
        disputeQty.setText(products_list.get(0).getString("closing"));
        selectedProductID = products_list.get(0).getInt("product_id");
        selectedProductName = products_list.get(0).getString("product_name");
        productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                selectedProductID = products_list.get(position).getInt("product_id");
                selectedProductName = products_list.get(position).getString("product_name");
                disputeQty.setText(products_list.get(position).getString("closing"));
                selectedProductRowDispute = products_list.get(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        try {

            beatActivityType = new BeatActivityTypeDB(mContext).selectRaw("action_type IN ('Stock Deviation')");

            for (OEDataRow row : beatActivityType) {
                if (!row.hasField("id") || !row.hasField("name")) continue;
                spn_obj_reasons.add(new SpinnerObject(row.getInt("id"), row.getString("name")));

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> adapterProduct = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spn_obj_products);
        productSpinner.setAdapter(adapterProduct);

        // With no Stock Deviation reasons, the spinner is hidden and selectedReasonID stays 0 from
        // the reset above.
        if (spn_obj_reasons.size() > 0) {
            ArrayAdapter<SpinnerObject> adapterReason = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, spn_obj_reasons);
            reasonSpinner.setAdapter(adapterReason);
            selectedReasonName = beatActivityType.get(0).getString("name");
            selectedReasonID = beatActivityType.get(0).getInt("id");
        } else {
            reasonSpinner.setVisibility(View.GONE);
        }
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                selectedReasonName = beatActivityType.get(position).getString("name");
                selectedReasonID = beatActivityType.get(position).getInt("id");

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        btnClose.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    OEValues vals = new OEValues();
                    List<Object> territoryIds=new ResTerritoryDB(context).getMyTerritoryIDs();
                    vals.put("product_id", selectedProductID);
                    vals.put("val1", selectedProductRowDispute.getInt("closing"));
                    vals.put("val2", correctQty.getText().toString());
                    // Deviation is the entered quantity minus the recorded closing stock. For
                    // example, closing 10 and entered 7 gives "-3". parseInt throws on empty or
                    // non-numeric input before create() runs, so no row is stored and the failure
                    // toast is shown.
                    vals.put("deviation", "" + (Integer.parseInt(correctQty.getText().toString()) - selectedProductRowDispute.getInt("closing")));
                    vals.put("req_date", OEDate.getDate());
                    vals.put("status", "draft");
                    vals.put("origin", "closing");
                    vals.put("type","closing");
                    vals.put("reason_id",selectedReasonID);
                    vals.put("comments",comments.getText().toString());
                    vals.put("customer_id",OEUser.current(mContext).getPartnerId());
                    // The first territory is used. get(0) throws when the user has none, which
                    // ends in the failure toast.
                    vals.put("cust_territory_id",territoryIds.get(0).toString());
                    vals.put("supplier_id",supplier_id);
                    vals.put("supp_territory_id",supplier_territory_id);
                    // The row is stored locally before the background sync is started.
                    new StockChangeRequestDB(mContext).create(vals);
                    BaseFragment.PerformAsyncTask(mContext, "Syncing dispute", new Callable<String>() {

                        @Override
                        public String call() throws Exception {

                            StockChangeRequestDB.PerformSyncData(mContext);
                            return null;
                        }
                    });
                    Toast.makeText(mContext,"Raised Stock Dispute.",Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(mContext,"Failed to raise stock Dispute.",Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                }

            }
        });
        popupWindow.setFocusable(true);
        // Alpha 220 dims the main frame behind the popup. It is reset to 0 on close and in the
        // dismiss listener.
        scope.main().mainframe.getForeground().setAlpha(220);

        // Showing is posted to the drawer layout's queue so that showAtLocation runs once that
        // view is ready to anchor a window.
        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        // Every dismissal, including the submit and failure paths, clears the dimming.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }

    /**
     * The amount comes from taValue, which is set by the beat picker. Approval starts as pending
     * for both approvers.
     */
    private boolean makeTravelExpenseEntry() throws Exception
    {
        OEValues vals = new OEValues();
        double lat = 0, lng = 0;
        String area = "",zone="";
        // Without a location, lat/long stay 0 and area/zone stay empty in the stored expense.
        Location myLocation = MainActivity.getLocationTracker().getBestLocation();
        if (myLocation != null) {
            AddressSD addressSD = LocationTracker.fetchAddressUsingGoogleMap(myLocation.getLatitude(), myLocation.getLongitude());
            lat = myLocation.getLatitude();
            lng = myLocation.getLongitude();
            if (addressSD != null) {
                area = addressSD.area;
                zone = addressSD.zone;
            }
        }
        vals.put("name", "Daily Travel Expense");
        vals.put("submitted_date", OEDate.getDate());
        vals.put("expense_date", OEDate.getDate());
        vals.put("amount",taValue);
        vals.put("salesman_id", userid);
        vals.put("team_id", OEUser.current(mContext).getDefaultTeam());
        vals.put("expense_line_id", taExpID);
        vals.put("expense_policy_id", expPolicyID);
        vals.put("travel_type", "others");
        vals.put("exp_type","");
        vals.put("lat",lat);
        vals.put("long",lng);
        vals.put("area",area);
        vals.put("zone",zone);
        // Start and end are recorded at the same point, and distance is stored as "0".
        vals.put("end_lat",lat);
        vals.put("end_long",lng);
        vals.put("end_area",area);
        vals.put("end_zone",zone);
        vals.put("state", "new");
        vals.put("note", "Travel Allowance");
        vals.put("distance", "0");
        vals.put("app1_id",user1ID);
        vals.put("app2_id",user2ID);
        vals.put("app1_state",  "pending");
        vals.put("app2_state",  "pending");
        new SaleExpenseDB(mContext).create(vals);
        return true;
    }

    /**
     * The amount comes from saValue. start, expense and end dates are all today.
     */
    private boolean makeStayExpenseEntry() throws Exception
    {
        OEValues vals = new OEValues();
        double lat = 0, lng = 0;
        String area = "",zone="";
        Location myLocation = MainActivity.getLocationTracker().getBestLocation();
        if (myLocation != null) {
            AddressSD addressSD = LocationTracker.fetchAddressUsingGoogleMap(myLocation.getLatitude(), myLocation.getLongitude());
            lat = myLocation.getLatitude();
            lng = myLocation.getLongitude();
            if (addressSD != null) {
                area = addressSD.area;
                zone = addressSD.zone;
            }
        }

        vals.put("name", "Stay Allowance");
        vals.put("submitted_date", OEDate.getDate());
        vals.put("expense_date", OEDate.getDate());
        vals.put("end_date",OEDate.getDate());
        vals.put("amount",saValue);
        vals.put("salesman_id", userid);
        vals.put("team_id", OEUser.current(mContext).getDefaultTeam());
        vals.put("expense_line_id", stayExpID);
        vals.put("expense_policy_id", expPolicyID);
        vals.put("stay_type","Comapany Stay");
        vals.put("exp_type","");
        vals.put("lat",lat);
        vals.put("long",lng);
        vals.put("area",area);
        vals.put("zone",zone);
        vals.put("state", "new");
        vals.put("note", "Daily Stay Allowance");
        vals.put("stay_name","");
        vals.put("app1_id",user1ID);
        vals.put("app2_id",user2ID);
        vals.put("app1_state",  "pending");
        vals.put("app2_state",  "pending");
        new SaleExpenseDB(mContext).create(vals);
        return true;
    }

    /**
     * The daily allowance carries no location fields, unlike the travel and stay entries.
     */
    private boolean makeDAExpenseEntry() throws Exception
    {
        OEValues vals = new OEValues();

        vals.put("name", "Daily Expense Allowance");
        vals.put("submitted_date", OEDate.getDate());
        vals.put("expense_date", OEDate.getDate());
        vals.put("amount",daValue);
        vals.put("salesman_id", userid);
        vals.put("team_id", OEUser.current(mContext).getDefaultTeam());
        vals.put("expense_line_id", daExpID);
        vals.put("expense_policy_id", expPolicyID);
        vals.put("da_type","Beat");
        vals.put("exp_type","");
        vals.put("state", "new");
        vals.put("note", "Daily Allowance");
        vals.put("app1_id",user1ID);
        vals.put("app2_id",user2ID);
        vals.put("app1_state",  "pending");
        vals.put("app2_state",  "pending");
        new SaleExpenseDB(mContext).create(vals);
        return true;
    }

    /**
     * Lists the given beats and lets one be picked, which sets taValue, daValue and saValue.
     * Confirm then runs the EOD checks.
     */
    private void showBeatPickerPopup(final List<OEDataRow> beatList) {

        List<SpinnerObject> spnBeatplan= new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        OEDataRow selectedBeat=new OEDataRow();
         View view = inflater.inflate(R.layout.eod_beat_selection_popup,
                                null);
        final Spinner spnBeats =(Spinner)view.findViewById(R.id.spn_beatplan);
        final PopupWindow popupWindow = new PopupWindow(
                view,

                WindowManager.LayoutParams.WRAP_CONTENT,

                WindowManager.LayoutParams.WRAP_CONTENT);
        try {
            for (OEDataRow row : beatList) {
                String date="";
                if(row.hasField("beat_plan_id"))
                {
                    // The spinner label is the beat plan's name, or empty when the row has no
                    // beat_plan_id. An exception stops the loop, so only the rows added before it
                    // are listed.
                    date=row.getM2ORecord("beat_plan_id").browse().getString("name");
                }
                spnBeatplan.add(new SpinnerObject(row.getInt("id"),date));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, spnBeatplan);
        spnBeats.setAdapter(adapter);

        Button btnConfirm=(Button)view.findViewById(R.id.confirm);

        spnBeats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View arg1,
                                       int posInt, long arg3)
            {
                OEDataRow pickedBeat = beatList.get(posInt);
                // ta, da and sa are only overwritten when the selected beat has that field. A
                // missing field keeps the value from an earlier selection.
                if(pickedBeat.hasField("ta")){
                    taValue=pickedBeat.getDouble("ta");
                }
                if(pickedBeat.hasField("da")){
                    daValue=pickedBeat.getDouble("da");
                }
                if(pickedBeat.hasField("sa")){
                    saValue=pickedBeat.getDouble("sa");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {

            }
        });
        btnConfirm.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
               // eodClick runs with the allowance values from the beat last selected in the
               // spinner.
               eodClick();
                popupWindow.dismiss();
            }
        });
        Button btnCancel=(Button)view.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btnCancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view){
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // The same main activity is used to dim the frame and to anchor the popup.
        final MainActivity main=new AppScope(context).main();
        main.mainframe.getForeground().setAlpha(220);

        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });


    }

    /**
     * Works out the three EOD conditions and passes them to the mark-EOD popup. It does not block
     * on its own.
     */
    private void checkBeforeEOD()
    {
        try
        {
            // Only activities from this salesman between serverStartTime and serverEndTime, both
            // ends inclusive, are counted. Both sides are "yyyy-MM-dd HH:mm:ss" strings, which
            // sort in time order when compared as text. Share, CRUD, manager, EOD and attendance
            // types are not counted as work.
            List<OEDataRow> beat_orders = new BeatOrdersDB(mContext).selectRaw("salesman_id =" + (userid) + " and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= \'" + serverStartTime + "\' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= \'" + serverEndTime + "\' and type_id not in ( select id from beat_activity_type where action_type in ('Share','CRUD','Manager','Mark EOD', 'Attendance', 'Manager Attendance') )");
            boolean check_activity = ModulesConfig.IsInstalled("feature_eod_restrict_activity", context);
            // When the activity restriction is not installed, this passes without any activity.
            // Otherwise at least one counted activity is needed.
            boolean check = !check_activity || beat_orders.size() != 0;
            List<OEDataRow> application_setqng = new ApplicationDB(context).select();
            // min_ince starts true, so it only blocks when a min_eod_time is configured.
            // min_minute starts false and is set true in the else branch when no
            // minutes_before_eod is set.
            boolean min_ince=true,min_minute = false;

            if( application_setqng.size()>0 && application_setqng.get(0).hasField("min_eod_time") && !application_setqng.get(0).getString("min_eod_time").equalsIgnoreCase("")) {
                // Equal start and end times are treated as no working time, so EOD is blocked.
                if (!startTime.equalsIgnoreCase(endTime)) {
                    // endTime.substring(11, 16) takes the HH:mm part of a "yyyy-MM-dd HH:mm:ss"
                    // value (characters 11 to 15), so endTime must be at least 16 characters long.
                    // When compareTime returns true, EOD is blocked and the configured minimum
                    // time is shown.
                    if (OEDate.compareTime(endTime.substring(11, 16), application_setqng.get(0).getString("min_eod_time"))) {
                        min_ince = false;
                        Toast.makeText(context, "Marking EOD Time is " + application_setqng.get(0).getString("min_eod_time"), Toast.LENGTH_SHORT).show();
                    } else if (beat_orders.size() != 0) {
                        min_ince = true;
                    } else {
                        min_ince = false;
                    }
                } else {
                    min_ince = false;
                }
            }
            if(application_setqng.size()>0 && application_setqng.get(0).hasField("minutes_before_eod")
                    && application_setqng.get(0).getInt("minutes_before_eod") > 0) {
                if (!startTime.equalsIgnoreCase(endTime)) {
                    // The time between startTime and endTime must reach the configured minutes,
                    // and there must be at least one counted activity. For example, with 480
                    // required and 300 elapsed, EOD is blocked.
                    if (OEDate.getIntervalInMinutes(startTime, endTime) < application_setqng.get(0).getInt("minutes_before_eod")) {
                        Toast.makeText(context, "Working Minutes for a day is " + (application_setqng.get(0).getString("minutes_before_eod")), Toast.LENGTH_SHORT).show();
                    } else if (beat_orders.size() != 0) {
                        min_minute = true;
                    }
                }
            } else {
                min_minute = true;
            }
            boolean feature_eod_type=this.feature_eod_type;
            showMarkEodPopup(getActivity(), check, min_ince, min_minute, feature_eod_type);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void eodClick() {
        try {
            // The device date check is skipped when date change is allowed. Otherwise the device
            // time must be confirmed correct.
            if(ModulesConfig.IsInstalled("feature_allow_date_change",mContext) || ServerStatusCheck.checkDateTimeIsCorrect(mContext)) {
                // Only the owner of a started or draft session reaches the EOD checks. A completed
                // session goes to approval only when feature_approve_eod is installed. Any other
                // state does nothing.
                if ((vansaleRow.getString("state").equalsIgnoreCase("started") || vansaleRow.getString("state").equalsIgnoreCase("draft")) && OEUser.current(context).getUserId().intValue() == vansaleRow.getM2ORecord("user_id").getID()) {
                    checkBeforeEOD();
                } else if (vansaleRow.getString("state").equalsIgnoreCase("complete") && ModulesConfig.IsInstalled("feature_approve_eod", context)) {
                    showApproveEodPopup(getActivity());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the route length over the day's activities, either as a chain of straight lines or
     * from the map service with waypoints.
     */
    private double getDistanceWithWayPoints() throws Exception
    {
        List<OEDataRow> beatList = new BeatOrdersDB(context).selectRaw("salesman_id = "+ OEUser.current(context).getUserId()+" and strftime('%Y-%m-%d %H:%M:%S',device_time)  >= \'" + serverStartTime + "\' and strftime('%Y-%m-%d %H:%M:%S',device_time)  <= \'" + serverEndTime + "\'  and type_id not in ( select id from beat_activity_type where action_type in ('Share'))"," ORDER BY device_time asc");
        // At least one activity is required, since get(0) throws on an empty list. With a single
        // row, the start and end are the same point.
        OEDataRow startLatLng=beatList.get(0);
        OEDataRow endLatLng=beatList.get(beatList.size()-1);
        JSONArray waypoints=new JSONArray();

        // The first and last activities are the start and end points, so only the rows between
        // them become waypoints. Five activities give three waypoints.
        for(int i=1;i<beatList.size()-1;i++)
        {
            JSONObject wayPointObj=new JSONObject();
            wayPointObj.put("lat",beatList.get(i).getDouble("latitude"));
            wayPointObj.put("long",beatList.get(i).getDouble("longitude"));
            waypoints.put(wayPointObj);
        }
        LatLng sLatLng=new LatLng(startLatLng.getDouble("latitude"),startLatLng.getDouble("longitude"));
        LatLng eLatLng=new LatLng(endLatLng.getDouble("latitude"),endLatLng.getDouble("longitude"));
        double distance=0;
        // Without a map key, sum straight-line distances through the waypoints
        if(MainActivity.MAP_KEY.equalsIgnoreCase(""))
        {
            if(waypoints.length()<1)
            {
                LocationTracker.distance_between(sLatLng, eLatLng);
            }
            double distanceForWayPoints = 0;
            // The straight-line path runs start → each waypoint in time order → end. Three
            // waypoints therefore sum four legs, because sLatLng moves forward after each one.
            for (int i = 0; i < waypoints.length(); i++) {
                distanceForWayPoints += LocationTracker.distance_between(sLatLng, new LatLng(waypoints.getJSONObject(i).getDouble("lat"), waypoints.getJSONObject(i).getDouble("long")));
                sLatLng = new LatLng(waypoints.getJSONObject(i).getDouble("lat"), waypoints.getJSONObject(i).getDouble("long"));
            }
            distanceForWayPoints += LocationTracker.distance_between(sLatLng, eLatLng);
            distance = distanceForWayPoints;
        }
        else {
            // parseDouble throws if the returned distance is not numeric, and the exception goes
            // to the caller.
            distance = Double.parseDouble(LocationTracker.fetchDistanceUsingGoogleMap(sLatLng,eLatLng,waypoints));
        }
        return distance;
    }

    /**
     * Loads the territory products off the main thread, then fills the product list and the totals
     * row on the main thread.
     */
    public class LoadTerritoryProducts extends AsyncTask<String, Void, List<OEDataRow> > {

        Context context;

        /**
         * This context shadows the fragment's own field and is the one the adapter and layout
         * manager receive.
         */
        public LoadTerritoryProducts(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... params) {
            // If the query throws, this empty list is returned, so onPostExecute hides the product
            // card.
            products_list = new ArrayList<>();

            try {
                products_list = selectTerritoryProductInSequence(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return products_list;
        }

        @Override
        protected void onPostExecute(final List<OEDataRow> lstProduct) {
            super.onPostExecute(lstProduct);


            // For an empty result only the card is hidden; the loader and totals views are left as
            // they were.
            if(lstProduct.size()>0){
                productDetailCard.setVisibility(View.VISIBLE);
                layoutLoader.setVisibility(View.GONE);
                rvProductList.setVisibility(View.VISIBLE);
                layoutTotal.setVisibility(View.VISIBLE);

                boolean showSampleColumn=false,showDeviationColumn=false;
                // The Integer totals are unboxed here and below, so each must be set before this
                // runs, or a NullPointerException is thrown.
                if(totalSample>0){
                    sample_heading_lyt.setVisibility(View.VISIBLE);
                    total_sample_lyt.setVisibility(View.VISIBLE);
                    showSampleColumn=true;
                }else {
                    sample_heading_lyt.setVisibility(View.GONE);
                    total_sample_lyt.setVisibility(View.GONE);
                    showSampleColumn=false;
                }
                // Any nonzero deviation shows the column, negative included, while samples need a
                // positive total.
                if(totalDeviation!=0){
                    deviation_heading_lyt.setVisibility(View.VISIBLE);
                    total_deviation_lyt.setVisibility(View.VISIBLE);
                    showDeviationColumn=true;
                }else {
                    deviation_heading_lyt.setVisibility(View.GONE);
                    total_deviation_lyt.setVisibility(View.GONE);
                    showDeviationColumn=false;
                }

                // Completed or settled van sales are no longer editable
                boolean vanSaleState=false;
                if (vansaleRow.getString("state").equalsIgnoreCase("complete") || vansaleRow.getString("state").equalsIgnoreCase("settled"))
                    vanSaleState=false;
                else vanSaleState=true;

                vanSaleProductAdapter = new VanSaleProductAdapter(context, lstProduct,showSampleColumn,showDeviationColumn, vanSaleState);
                rvProductList.setAdapter(vanSaleProductAdapter);
                rvProductList.setNestedScrollingEnabled(false);
                vanSaleProductAdapter.notifyDataSetChanged();
                mProductsLinearLayoutManager = new LinearLayoutManager(context);
                rvProductList.setLayoutManager(mProductsLinearLayoutManager);
                tvTotalOrdered.setText(Integer.toString(totalOrdered));
                // equals compares values; == on Integer would compare references outside the
                // cached range. The mismatch only shows while the sale is still editable.
                if(vanSaleState && !totalClosing.equals(totalComputedClosing)){
                    tvTotalClosing.setTextColor(Color.RED);
                    // For example, computed 40 and recorded 38 show as "40 / 38" in red.
                    tvTotalClosing.setText(Integer.toString(totalComputedClosing)+" / "+Integer.toString(totalClosing));
                }else{
                    tvTotalClosing.setText(Integer.toString(totalClosing));
                    // Resetting the colour keeps a red from an earlier mismatch from lingering.
                    tvTotalClosing.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                }
                tvTotalReusable.setText(Integer.toString(totalReusable));
                tvTotalSample.setText(Integer.toString(totalSample));
                tvTotalDeviation.setText(Integer.toString(totalDeviation));
                tvTotalReturn.setText(Integer.toString(totalReturn));
                tvTotalLoadIn.setText(Integer.toString(totalLoadIn));
                tvTotalOpening.setText(Integer.toString(totalOpening));
                tvTotalDamage.setText(Integer.toString(totalDamaged));
            }else {
                productDetailCard.setVisibility(View.GONE);
            }

        }
    }
}
