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

/**
 * Fragment that shows van-sale figures through many views and totals. The methods below build
 * printable item text, fill the van asset card and collect stock quantities to return to the DC.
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
    boolean feature_eod_type, feature_return_stock_to_dc, downloadDataBeforeEod;
    private boolean supplierTerritorySyncCalled;
    String startTime, endTime, workedTime, serverStartTime, serverEndTime, customSecondaryMonthlyTarget,
            customSecondaryMonthlyAchieved, customSecondaryMonthlyProgress, customSecondaryPlannedTarget;
    int vansale_id, totalExpense;
    private int userid;
    Button returnStock, returnStockToDC;
    StringBuilder productData, monthData;
    private StringBuilder beatPlanIds, beatNames;
    List<OEDataRow> products_list, scheduleList;
    OEDataRow vansaleRow;
    String time, productListIds;
    ComboCartObject cartobj;
    String cash = "0.00";
    String payment_date = "";
    private String oldPayment, paymentBalance, paymentCheque, paymentCash, paymentTotal;
    private String selectedProductName, shareData, vansaleScheduleDate;
    private int selectedProductID, selectedReasonID;
    private String selectedReasonName;
    private OEDataRow selectedProductRowDispute;
    private Object selectedDistId;
    private String territory_ids;
    private Integer supplier_territory_id;
    boolean checkVansale, eodMarked;
    int supplier_id;
    HashMap<Integer, Integer> partialStock;
    VanSaleProductAdapter vanSaleProductAdapter;
    Integer totalLoadIn, totalOpening, totalClosing, totalOrdered, totalDamaged, totalReturn, totalReusable, totalSample, totalPromo, totalDeviation, totalComputedClosing, totalComputedDeviation;
    double cash_amount, cash_tcs_from_orders, totalCredit;
    double cash_amount_from_orders, credit_amount_from_payments;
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
}
