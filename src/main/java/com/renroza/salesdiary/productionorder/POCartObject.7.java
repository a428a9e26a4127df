package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.orders.OrdersGalleryDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import org.json.JSONObject;

/**
 * Holds one production order cart along with the retailer, beat and payment context, and writes it
 * into the order tables.
 */
public class POCartObject {
    public static final String TAG;
    public static final BaseLogger aLog;
    private static POCartObject singleCartInstance;
    /**
     * When true, secondary lines without a tax master or without a tax price stop the
     * confirmation.
     */
    boolean TAX_MASTER_STRICT;
    private double TaxAmount;
    public double UntaxedAmount;
    public Bundle bundle;
    /**
     * This field is both input and output. On entry "delivery" or "receive" selects delivery
     * handling. On exit it carries a result code such as "failed", "territoryID", "Order Edit",
     * "Unscheduled Order", "Order type mismatch", "einvoice_failed", "order_error", or "tax+"
     * followed by a tax message.
     */
    public String comments;
    public String customer_mobile;
    public String customer_name;
    public String delivered_date;
    public String delivery_date;
    public int distributor_id;
    public String expiryDate;
    private boolean feature_disable_grv_stock_update;
    private boolean feature_live_stock;
    public String local_file_path;
    public Integer productCreditDays;
    public OEDataRow retailerObject;
    private double returnTaxAmount;
    public double returnUntaxedAmount;
    public String return_local_path;
    private boolean role_vansales;
    Bitmap sign;
    public String sign_local_path;
    public int supplier_territory_id;
    public Context context = null;
    public boolean OrderConfirmed = false;
    public int partner_id = 0;
    public List<OEDataRow> cartItemList = new ArrayList<>();
    public boolean MarkRecieved = false;
    public boolean uv = true;
    public int beatplanid = 0;
    public int beatscheduleid = 0;
    /**
     * Stock logs store this as an int.
     */
    public long territory_id = 0L;
    public ProductionOrdersDB poOrderDB = null;
    public ProductionOrderItemsDB poOrderItemsDB = null;
    public boolean editmode = false;
    /**
     * Compared without regard to case: "p" primary, "s" secondary, "t" tertiary, "m" for the rows
     * this class persists.
     */
    public String type = "";
    public boolean ConfirmOrderInProgress = false;
    public boolean MarkDelivered = false;
    public double TotalAmount = 0.0;
    public double returnTotalAmount = 0.0;
    public JSONObject orderTaxObj = new JSONObject();
    public int TotalItemCount = 0;
    public int pricelist_id = 0;
    public int scheme_id = 0;
    public String selectedIncoTerm = "";
    public String selectedPlant = "";
    boolean orderDeliveryVerifiedViaOTP = false;
    boolean feature_secondary_product_credit_days = false;
    boolean feature_raise_stock_dispute = false;
    int partner_invoice_id = 0;
    int partner_shipping_id = 0;
    int inv_supplier_id = 0;
    public String order_type = "";
    public double retailer_abv = 0.0;
    public double retailer_als = 0.0;
    double vps_discount = 0.0;
    public String special_instructions = "";
    private String vansale_mid = "";
    public String order_mid = "";
    public String deliveryConfirmationType = "";
    public String otpContact = "";
    private boolean AutoPayment = false;
    int visitID = 0;
    int saleActivityID = 0;
    int returnActivityID = 0;
    int replaceActivityID = 0;
    int sampleActivityID = 0;

    /**
     * Writes the cart into the production order tables. In edit mode it updates the single order
     * named by order_mid. Otherwise it creates one order header per order type found in the cart
     * (sale, return, replace, sample) and adds a line for each cart row under its header. It then
     * records payments or credit notes, marks the retailer active, refreshes the beat schedule and
     * starts a background sync. Validation failures return with a code in comments and no
     * exception. Errors outside the inner catches are logged together with the cart contents and
     * rethrown.
     */
    public void ConfirmOrder() throws Exception {

        // A second call while a confirmation is running does nothing.
        if (ConfirmOrderInProgress) return;
        try {
            feature_secondary_product_credit_days = ModulesConfig.IsInstalled("feature_secondary_product_credit_days", context);

            feature_raise_stock_dispute = ModulesConfig.IsInstalled("feature_raise_stock_dispute", context);
            // Calculate Tax for Invoice
            String taxmsg = CalculateAllTaxes(false);
            if (!taxmsg.equalsIgnoreCase("")) {
                comments = "tax+" + taxmsg;
                return;
            }
            // The flag is set only after the tax check passes, so a tax failure can be retried
            // straight away. It is cleared after the write phase, and also just before the two
            // "Could Not Find Beat Activity" throws.
            ConfirmOrderInProgress = true; // To restrict multiple clicks from the user
            HashMap<String, String> order_list = new HashMap<>();
            HashMap<String, Double> order_total_list = new HashMap<>();
            HashMap<String, Double> order_tax_list = new HashMap<>();
            HashMap<String, Double> order_untaxed_list = new HashMap<>();

            role_vansales = ModulesConfig.IsInstalled("role_vansales", context);

            feature_live_stock = false;
            feature_disable_grv_stock_update = ModulesConfig.IsInstalled("feature_disable_grv_stock_update", context);

            // The delivery flags come from comments and type. For a primary order, "delivery" or
            // "receive" marks it delivered, and "receive" also marks it received. For a secondary
            // order only "delivery" counts. A tertiary order is never marked delivered. An
            // existing MarkDelivered of true is kept by the OR.
            if (type.equalsIgnoreCase("p")) {
                MarkDelivered = MarkDelivered || comments.equalsIgnoreCase("delivery") || comments.equalsIgnoreCase("receive");
                MarkRecieved = comments.equalsIgnoreCase("receive");
            } else if (type.equalsIgnoreCase("S")) {
                MarkDelivered = MarkDelivered || comments.equalsIgnoreCase("delivery");
            } else if (type.equalsIgnoreCase("T")) {
                MarkDelivered = false;
            }

            MarkDelivered = false;

            this.role_vansales = false;
            TerritoryProductStockDB tRepo = null;
            ProductUomDB pUoM = null;
            if (feature_live_stock) {
                tRepo = new TerritoryProductStockDB(context);
                pUoM = new ProductUomDB(context);
            }

            // If visit_id is not in the bundle, visitID keeps its previous value, which starts at
            // 0.
            if (bundle.containsKey("visit_id")) {
                visitID = bundle.getInt("visit_id");
            }

            if (BaseLogger.isDebugEnabled()) {
                aLog.info(TAG + ".ConfirmOrder()");
            }

            // Vansale parent check
            int vansale_id = 0;
            // Van sale checks fail with "failed" in three cases: vansale_mid is empty or the text
            // "null", the lookup throws, or the lookup gives id 0. A missing territory gives
            // "territoryID". An exception outside the inner try is only printed, and the
            // confirmation continues.
            try {
                if (this.role_vansales) {
                    if (this.vansale_mid.equalsIgnoreCase("") || this.vansale_mid.equalsIgnoreCase("null")) {
                        this.comments = "failed";
                        return;
                    }
                    try {
                        vansale_id = new VanSaleDB(this.context).select(this.vansale_mid).getInt("id");
                    } catch (Exception e) {
                        this.comments = "failed";
                        return;
                    }
                    if (vansale_id == 0) {
                        this.comments = "failed";
                        return;
                    }
                    if (this.territory_id == 0) {
                        this.comments = "territoryID";
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This runs before any id below is read or written.
            UPDATE_ID_FROM_MID();

            String payment_mode = "";
            if (this.bundle.containsKey("payment_mode") && this.bundle.getString("payment_mode") != null) {
                payment_mode = this.bundle.getString("payment_mode");
            } else if (this.retailerObject.hasField("payment_mode")) {
                payment_mode = this.retailerObject.getString("payment_mode");
            }
            if (type.equalsIgnoreCase("s") && payment_mode.equalsIgnoreCase("")) {
                payment_mode = "cash";
            }

            this.AutoPayment = false;

            // Set when a sale line with a positive total is placed
            boolean secondary_sale = false;

            if (editmode) {
                // If state is NOT DELIVERED then strict on delivery modules
                if (!comments.equalsIgnoreCase("delivery")) {
                    if (type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_disable_secondary_edit", context)) {
                        comments = "Order Edit";
                        return;
                    }

                    if (type.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_disable_primary_edit", context)) {
                        comments = "Order Edit";
                        return;
                    }
                }

                OEValues values = null;

                if (type.equalsIgnoreCase("m")) {
                    values = poOrderDB.GetLocation();
                }

                // The literal string "null" stands for an unset order type. It is rebuilt from the
                // first cart row: normal or promo gives "sale", damaged gives "replace", and any
                // other value is used as it is. If the cart is empty or the first row has no type
                // field, the result is "sale".
                if (order_type.equalsIgnoreCase("null")) {
                    order_type = "sale";
                    if (cartItemList.size() > 0) {
                        OEDataRow item = cartItemList.get(0);
                        if (item.hasField("type")) {
                            if (!item.getString("type").equalsIgnoreCase("normal") && !item.getString("type").equalsIgnoreCase("promo")) {
                                if (item.getString("type").equalsIgnoreCase("damaged")) {
                                    order_type = "replace";
                                } else {
                                    order_type = item.getString("type");
                                }
                            } else {
                                order_type = "sale";
                            }
                        }
                    }
                }

                // This row holds the stored order as it was before this edit. Its id and earlier
                // totals are used further down.
                OEDataRow oOrder = GetOrderFromMID(context, order_mid, type);

                // If there is no schedule, look up today's schedule id
                if (beatplanid != 0 && beatscheduleid == 0) {
                    // schedule_date is matched with LIKE on the date string from
                    // OEDate.getDayBefore(0). This also matches stored values that carry a time
                    // after the date. Only active schedules of the current salesman count.
                    String query = "select id from beat_schedule where beat_plan_id = " + beatplanid + " and schedule_date LIKE '%" + OEDate.getDayBefore(0) + "%' and schedule_active='true' and salesman_id=" + OEUser.current(context).getUserId();
                    BeatPlanDB bpdb = new BeatPlanDB(context);
                    Cursor cursor = bpdb.RawQuery(query);
                    if (cursor.moveToFirst()) {
                        beatscheduleid = cursor.getInt(0);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } else if (beatscheduleid == 0 && beatplanid == 0) {
                    // Check if today is his beat plan
                    BeatPlanDB bpdb = new BeatPlanDB(context);
                    BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                    List<OEDataRow> retailerBeatList = bprdb.select(" retailer_id = ? ", new String[]{"" + this.partner_id});
                    if (retailerBeatList.size() > 0) {
                        String all_retailer_beatids = "";
                        for (OEDataRow beatRow : retailerBeatList) {
                            all_retailer_beatids += "," + beatRow.getM2ORecord("beat_plan_id").getID();
                        }
                        String query = "select id, beat_plan_id from beat_schedule where beat_plan_id IN (" + all_retailer_beatids.replaceFirst(",", "") + ") and schedule_date LIKE '%" + OEDate.getDayBefore(0) + "%' and schedule_active='true' and salesman_id=" + OEUser.current(context).getUserId();
                        Cursor cursor = bpdb.RawQuery(query);
                        if (cursor.moveToFirst()) {
                            beatscheduleid = cursor.getInt(0);
                            beatplanid = cursor.getInt(1);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // Without a schedule, a secondary order is refused when feature_scheduled_orders
                // is installed. Otherwise uv is set, and it is later passed to CreateBeatActivity.
                if (beatscheduleid == 0) {
                    if (ModulesConfig.IsInstalled("feature_scheduled_orders", context) && type.equalsIgnoreCase("s")) {
                        comments = "Unscheduled Order";
                        return;
                    } else {
                        uv = true;
                    }
                }

                // A delivery confirmation is recorded under config_json "pod". A confirmation
                // verified by OTP also records the OTP contact. Any other confirmation type is
                // stored under the name it was given.
                if (!deliveryConfirmationType.equalsIgnoreCase("")) {
                    if (deliveryConfirmationType.equalsIgnoreCase("otp") && orderDeliveryVerifiedViaOTP) {
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("delivery_verified", true);
                            payload.put("type", "OTP");
                            payload.put("contact", otpContact);
                            JSONObject pod = new JSONObject();
                            pod.put("pod", payload);
                            values.put("config_json", pod);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("delivery_verified", true);
                            payload.put("type", deliveryConfirmationType);
                            JSONObject pod = new JSONObject();
                            pod.put("pod", payload);
                            values.put("config_json", pod);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The gallery row links the confirmation to the order. For a signature, a new file
                // named "pc_" plus the current milliseconds is stored first. If storing fails, a
                // toast is shown and the confirmation carries on.
                if (!deliveryConfirmationType.equalsIgnoreCase("")) {
                    try {
                        if (deliveryConfirmationType.equalsIgnoreCase("signature")) {
                            sign_local_path = "pc_" + (new Date()).getTime() + ".jpg";
                            Bitmap bm = getResizedBitmap(sign, 400);
                            FileHelper.StoreImage(this.context, bm, sign_local_path);
                        }
                        OEValues oVals = new OEValues();
                        oVals.put("order_id", oOrder.getInt("id"));
                        oVals.put("local_path", sign_local_path);
                        oVals.put("name", order_mid + "_sign");
                        oVals.put("type", deliveryConfirmationType);
                        oVals.put("transaction_type", "secondary_order");
                        new OrdersGalleryDB(context).create(oVals);
                    } catch (Exception image_error) {
                        Toast.makeText(context, "Error creating gallery image.", Toast.LENGTH_SHORT).show();
                    }
                }

                // Every cart row must fit order_type before the order and its lines are updated. A
                // sale order accepts normal and promo rows, plus sample rows whose foc_product_id
                // is above 0. A replace order accepts only damaged rows. Any other order type
                // needs an exact match on the row type.
                for (OEDataRow row : cartItemList) {
                    if (order_type.equalsIgnoreCase("sale")) {
                        if (!row.hasField("type") || (!row.getString("type").equalsIgnoreCase("normal") && !row.getString("type").equalsIgnoreCase("promo"))) {
                            if (row.getString("type").equalsIgnoreCase("sample")) {
                                if (row.hasField("foc_product_id") && row.getInt("foc_product_id") > 0) {
                                    // Means it's a reward foc
                                } else {
                                    comments = "Order type mismatch";
                                    return;
                                }
                            } else {
                                comments = "Order type mismatch";
                                return;
                            }
                        }
                    } else if (order_type.equalsIgnoreCase("replace")) {
                        if (!row.hasField("type") || !row.getString("type").equalsIgnoreCase("damaged")) {
                            comments = "Order type mismatch";
                            return;
                        }
                    } else {
                        if (!order_type.equalsIgnoreCase(row.getString("type"))) {
                            comments = "Order type mismatch";
                            return;
                        }
                    }
                }

                // In edit mode the payment mode always comes from the retailer row, not from the
                // bundle.
                values.put("payment_mode", this.retailerObject.getString("payment_mode"));

                if (beatscheduleid != 0) {
                    values.put("schedule_id", beatscheduleid);
                }
                if (beatplanid != 0) {
                    values.put("beat_plan_id", beatplanid);
                }

                // The distance check runs only when delivering, and the feature switch depends on
                // the order type. If the retailer is too far away, an alert is shown and the
                // method returns before the order or its lines are written.
                boolean dontproceed = false;
                if (MarkDelivered) {
                    boolean checkDeliveryDistance = false;
                    if (type.equalsIgnoreCase("S")) {
                        checkDeliveryDistance = ModulesConfig.IsInstalled("feature_delivery_distance", context);
                    } else if (type.equalsIgnoreCase("P")) {
                        checkDeliveryDistance = ModulesConfig.IsInstalled("feature_primary_delivery_distance", context);
                    }
                    if (checkDeliveryDistance) {
                        // Check with location point
                        boolean distanceValidate = MainActivity.getLocationTracker().deliveryAllowedDistance(Double.parseDouble(retailerObject.getString("partner_longitude")), Double.parseDouble(retailerObject.getString("partner_latitude")));
                        if (!distanceValidate) {
                            dontproceed = true;
                        }
                    }
                } else {
                    // A plain edit sends the order back to draft. Approval is reset on every edit.
                    values.put("state", "draft");
                }
                values.put("approved", false);

                if (dontproceed) {
                    BaseFragment.ShowAlertDialog(context, "Oops. . .", "Retailer Location is too far from your current location.");
                    return;
                }

                // A van sale edit needs today's van sale for the current user in the "started"
                // state. Its id is written to the order.
                if (role_vansales) {
                    List<OEDataRow> vanSaleList = new VanSaleDB(context).selectRaw("user_id = " + OEUser.current(context).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                    if (vanSaleList.size() > 0 && vanSaleList.get(0).hasField("state") && vanSaleList.get(0).getString("state").equalsIgnoreCase("started")) {
                        values.put("vansale_id", vanSaleList.get(0).getString("id"));
                    } else {
                        BaseFragment.ShowAlertDialog(context, "Oops", "Cannot alter order before starting vansale or after Marking EoD!!");
                        return;
                    }
                }

                // If state is DELIVERED add the state and mark delivery
                if (MarkDelivered) {
                    values.put("d_status", "delivered");
                    if (ModulesConfig.IsInstalled("feature_pick_delivered_date", context) && !type.equalsIgnoreCase("p")) {
                        values.put("date_delivered", delivered_date);
                    } else {
                        values.put("date_delivered", OEDate.getDate());
                    }
                    values.put("state", "sale");
                    values.put("date_delivery", delivery_date);

                    // Create Auto Beat Activity for Delivery
                    String orderTypeName = "Secondary";
                    if (type.equalsIgnoreCase("P")) {
                        orderTypeName = "Primary";
                    } else if (type.equalsIgnoreCase("T")) {
                        orderTypeName = "Tertiary";
                    }
                    List<OEDataRow> bActivity = new BeatActivityTypeDB(context).selectRaw("name = '" + orderTypeName + " Order Delivery'");
                    if (bActivity.size() > 0) {
                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                        bodb.CreateManagerBeatActivity(orderTypeName + " Order Delivery - : " + retailerObject.getString("name"), partner_id, beatplanid, 0, bActivity.get(0).getInt("id"), false, visitID);
                    } else {
                        ConfirmOrderInProgress = false;
                        OrderConfirmed = false;
                        throw new Exception("Could Not Find Beat Activity - " + orderTypeName + " Order Delivery!!");
                    }
                }

                // A return order stores the return totals. Every other order type stores the sale
                // totals.
                if (!order_type.equalsIgnoreCase("return")) {
                    values.put("amount_total", TotalAmount);
                    values.put("amount_untaxed", UntaxedAmount);
                    values.put("amount_tax", TaxAmount);
                } else {
                    values.put("amount_total", returnTotalAmount);
                    values.put("amount_untaxed", returnUntaxedAmount);
                    values.put("amount_tax", returnTaxAmount);
                }

                if (local_file_path != null) {
                    values.put("bill_local_path", local_file_path);
                }

                if (return_local_path != null) {
                    values.put("return_local_path", return_local_path);
                }

                if (bundle != null && bundle.containsKey("grnNumber")) {
                    values.put("grn", this.bundle.getString("grnNumber"));
                }

                if (bundle != null && bundle.containsKey("invoiceNumber")) {
                    values.put("invoice_no", this.bundle.getString("invoiceNumber"));
                }

                // If no existing beat order create
                if (!oOrder.hasField("activity_id")) {
                    int activity_id = 0;
                    if (type.equalsIgnoreCase("p")) {
                        List<OEDataRow> bActivity = new BeatActivityTypeDB(context).selectRaw("name = 'Primary Order'");
                        if (bActivity.size() > 0) {
                            if (order_type.equalsIgnoreCase("replace")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Replace] ", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else if (order_type.equalsIgnoreCase("return")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + returnTotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else if (order_type.equalsIgnoreCase("sample")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Sample]", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + TotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            }
                        }
                    } else if (type.equalsIgnoreCase("S")) {
                        if (order_type.equalsIgnoreCase("replace")) {
                            BeatOrdersDB bodb = new BeatOrdersDB(context);
                            activity_id = bodb.CreateBeatActivity("Replace", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, " [Replace]", uv, visitID);
                        } else if (order_type.equalsIgnoreCase("return")) {
                            BeatOrdersDB bodb = new BeatOrdersDB(context);
                            activity_id = bodb.CreateBeatActivity("Return", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(returnTotalAmount + "") + " [Return]", uv, visitID);
                        } else if (order_type.equalsIgnoreCase("sample")) {
                            BeatOrdersDB bodb = new BeatOrdersDB(context);
                            activity_id = bodb.CreateBeatActivity("Sample", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, " [Sample]", uv, visitID);
                        } else {
                            BeatOrdersDB bodb = new BeatOrdersDB(context);
                            activity_id = bodb.CreateBeatActivity("Order", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(TotalAmount + "") + " ", uv, visitID);
                        }
                    } else if (type.equalsIgnoreCase("T")) {
                        List<OEDataRow> bActivity = new BeatActivityTypeDB(context).selectRaw("name = 'Tertiary Order'");
                        if (bActivity.size() > 0) {
                            if (order_type.equalsIgnoreCase("replace")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Replace] ", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else if (order_type.equalsIgnoreCase("return")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + returnTotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else if (order_type.equalsIgnoreCase("sample")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Sample]", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + TotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            }
                        }
                    }
                    values.put("activity_id", activity_id);
                }

                // A zero-value delivered order is marked paid. An order stored as paid goes back
                // to "new" while payments leave an amount due. For example, a total of 500 with
                // payments of 300 and 150 leaves 50 due, so the status becomes "new". Errors here
                // are printed and do not stop the edit.
                try {
                    if (AutoPayment) {
                        values.put("p_status", "paid");
                        values.put("state", "sale");
                    }

                    if (TotalAmount == 0 && MarkDelivered) {
                        values.put("p_status", "paid");
                    } else if (oOrder.getString("p_status").equalsIgnoreCase("paid")) {
                        // Reset the payment status if an amount is still due
                        List<OEDataRow> oPayments = new SaleOrderPaymentDB(context).selectRaw("order_id =" + oOrder.getInt("id"));
                        double dueAmount = TotalAmount;
                        if (oPayments.size() > 0) {
                            for (OEDataRow opyt : oPayments) {
                                double _a = opyt.getFloat("amount");
                                dueAmount = dueAmount - _a;
                            }
                        }
                        if (dueAmount > 0) {
                            values.put("p_status", "new");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An edit always writes note, so clearing the instructions also clears the stored
                // note.
                if (special_instructions.equalsIgnoreCase("")) {
                    values.put("note", "");
                } else {
                    values.put("note", special_instructions);
                }

                values.put("id", oOrder.getInt("id"));
                values.put("partner_id", partner_id);

                if (bundle != null) {
                    values.put("po", this.bundle.getString("poNumber"));
                    values.put("parent_id", this.bundle.getString("parent_id"));
                }

                // When no price list was chosen, id 1 is used.
                if (this.pricelist_id > 0) {
                    values.put("pricelist_id", this.pricelist_id);
                } else {
                    values.put("pricelist_id", 1);
                }

                values.put("team_id", OEUser.current(context).getDefaultTeam());
                values.put("scheme_id", this.scheme_id);
                values.put("scheme_discount", this.vps_discount);

                // On delivery, the stored order totals from before this edit are kept under
                // config_json "order". They are merged into any "pod" entry set above.
                if (comments.equalsIgnoreCase("delivery")) {
                    try {
                        JSONObject pod = new JSONObject();
                        if (oOrder.hasField("amount_total"))
                            pod.put("total", oOrder.getDouble("amount_total"));
                        if (oOrder.hasField("amount_tax"))
                            pod.put("tax", oOrder.getDouble("amount_tax"));
                        if (oOrder.hasField("amount_untaxed"))
                            pod.put("sub_total", oOrder.getDouble("amount_untaxed"));
                        if (oOrder.hasField("discount"))
                            pod.put("dis", oOrder.getDouble("discount"));
                        if (oOrder.hasField("sch_dis"))
                            pod.put("scheme_discount", oOrder.getDouble("scheme_discount"));
                        if (oOrder.hasField("sch_id"))
                            pod.put("scheme_id", oOrder.getM2ORecord("scheme_id").getID());

                        JSONObject config_json_order = null;
                        if (values.contains("config_json")) {
                            config_json_order = new JSONObject(values.getString("config_json"));
                            config_json_order.put("order", pod);
                            values.put("config_json", config_json_order);
                        } else {
                            config_json_order = new JSONObject();
                            config_json_order.put("order", pod);
                            values.put("config_json", config_json_order);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Update the order lines of the order
                for (OEDataRow row : cartItemList) {
                    try {
                        OEValues orderlineValue = new OEValues();
                        orderlineValue.put("product_uom_qty", row.getInt("product_uom_qty"));
                        orderlineValue.put("state", "draft");
                        OEDataRow orderline = poOrderItemsDB.select(row.getString("mid"));
                        if (orderline != null && orderline.hasField("id")) {
                            row.put("id", orderline.getInt("id"));
                        }

                        // On delivery, qty_delivered takes the cart quantity, while
                        // product_uom_qty keeps the stored line quantity. This way the ordered
                        // quantity is not overwritten.
                        if (MarkDelivered) {
                            // Order line for Delivery
                            orderlineValue.put("qty_delivered", row.getInt("product_uom_qty"));
                            orderlineValue.put("state", "sale");
                            orderlineValue.put("product_uom_qty", orderline.getInt("product_uom_qty"));
                            orderlineValue.put("price_total", row.getDouble("price_total"));
                            orderlineValue.put("price_tax", row.getDouble("price_tax"));
                            orderlineValue.put("price_subtotal", row.getDouble("price_subtotal"));
                        } else {
                            orderlineValue.put("price_total", row.getDouble("price_total"));
                            orderlineValue.put("price_tax", row.getDouble("price_tax"));
                            orderlineValue.put("price_subtotal", row.getDouble("price_subtotal"));
                        }

                        // The line's stored totals from before the edit are kept under config_json
                        // "order".
                        if (comments.equalsIgnoreCase("delivery")) {
                            try {
                                JSONObject pod = new JSONObject();
                                if (orderline.hasField("price_total"))
                                    pod.put("total", orderline.getDouble("price_total"));
                                if (orderline.hasField("price_tax"))
                                    pod.put("tax", orderline.getDouble("price_tax"));
                                if (orderline.hasField("price_subtotal"))
                                    pod.put("sub_total", orderline.getDouble("price_subtotal"));
                                if (orderline.hasField("discount"))
                                    pod.put("dis", orderline.getDouble("discount"));
                                if (orderline.hasField("scheme_discount"))
                                    pod.put("sch_dis", orderline.getDouble("scheme_discount"));
                                if (orderline.hasField("sch_id"))
                                    pod.put("scheme_id", orderline.getM2ORecord("scheme_id").getID());

                                JSONObject config_json_order = null;
                                config_json_order = new JSONObject();
                                config_json_order.put("order", pod);
                                orderlineValue.put("config_json", config_json_order);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (order_type.equalsIgnoreCase("sale") && row.getDouble("price_total") > 0) {
                            secondary_sale = true;
                        }

                        orderlineValue.put("name", row.getString("name"));
                        orderlineValue.put("price_unit", row.getString("price_unit"));

                        if (row.hasField("replacement_reason_id")) {
                            orderlineValue.put("replacement_reason_id", row.getInt("replacement_reason_id"));
                        }

                        if (oOrder != null) {
                            orderlineValue.put("order_id", oOrder.getInt("id"));
                        } else {
                            Toast.makeText(context, "Unable get Order Contact Admin", Toast.LENGTH_SHORT).show();
                        }
                        orderlineValue.put("product_id", row.getInt("product_id"));
                        orderlineValue.put("product_uom", row.getInt("product_uom"));
                        orderlineValue.put("type", row.getString("type"));
                        orderlineValue.put("foc", row.getBoolean("foc"));
                        if (row.hasField("taxmaster_id"))
                            orderlineValue.put("taxmaster_id", row.getInt("taxmaster_id"));
                        if (MainActivity.currency_id > 0) {
                            orderlineValue.put("currency_id", MainActivity.currency_id);
                        }
                        if (row.hasField("foc_product_id")) {
                            orderlineValue.put("foc_product_id", row.getInt("foc_product_id"));
                        } else {
                            orderlineValue.put("foc_product_id", 0);
                        }

                        if (row.hasField("reward")) {
                            orderlineValue.put("rewards", row.getInt("reward"));
                            orderlineValue.put("reward_scheme_id", row.getInt("reward_scheme_id"));
                        }

                        if (row.hasField("reusable_qty") && row.getDouble("reusable_qty") > 0) {
                            orderlineValue.put("reusable_qty", row.getDouble("reusable_qty"));
                        }

                        if (row.hasField("discount")) {
                            orderlineValue.put("discount", row.getDouble("discount"));
                        }
                        if (row.hasField("scheme_discount")) {
                            orderlineValue.put("scheme_discount", row.getDouble("scheme_discount"));
                        }
                        if (row.hasField("scheme_id")) {
                            orderlineValue.put("scheme_id", row.getInt("scheme_id"));
                        }

                        // Previously delivered quantity in the base unit; the value is not used
                        if (MarkDelivered && feature_live_stock && row.hasField("id")) {
                            OEDataRow deliveredLine = poOrderItemsDB.select(row.getString("mid"));
                            if (deliveredLine != null && deliveredLine.hasField("qty_delivered")) {
                                OEDataRow deliveredUom = pUoM.select(deliveredLine.getM2ORecord("product_uom").getID());
                                MathHelper.round(deliveredLine.getInt("qty_delivered") * deliveredUom.getDouble("factor_inv"), 0).intValue();
                            }
                        }

                        // Order lines are written only for type "m". Updates are marked UN_SYNCED
                        // so they are uploaded.
                        if (type.equalsIgnoreCase("m")) {
                            if (row.hasField("id")) {
                                poOrderItemsDB.update(orderlineValue, row.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                            } else {
                                poOrderItemsDB.create(orderlineValue);
                            }
                        }

                        // Live Stock Order Update
                        if (MarkDelivered && feature_live_stock) {
                            // Convert to the base unit
                            int product_uom_id = orderlineValue.getInt("product_uom");
                            OEDataRow postUom = pUoM.select(product_uom_id);
                            int delivered_qty = MathHelper.round(orderlineValue.getInt("qty_delivered") * postUom.getDouble("factor_inv"), 0).intValue();
                            Integer line_id = null;
                            if (row.hasField("id") && row.getInt("id") > 0) {
                                line_id = row.getInt("id");
                            }
                            if (type.equalsIgnoreCase("s")) {
                                int primaryOrder_qty = delivered_qty * -1;

                                // If the Order is of return type and feature_disable_grv_stock_update is enabled, then stock will not be added.
                                boolean return_order_stock_addition = false;
                                if (feature_disable_grv_stock_update && orderlineValue.getString("type").equalsIgnoreCase("return")) {
                                    return_order_stock_addition = true;
                                }
                                if (!return_order_stock_addition) {
                                    tRepo.CreateStockLog(primaryOrder_qty, orderlineValue.getInt("product_id"), (int) this.territory_id, this.distributor_id, "s", 0, "Order", line_id.intValue());
                                }
                            } else if (type.equalsIgnoreCase("p")) {
                                if (MarkDelivered && feature_live_stock) {
                                    product_uom_id = orderlineValue.getInt("product_uom");
                                    postUom = pUoM.select(product_uom_id);
                                    delivered_qty = MathHelper.round(orderlineValue.getInt("qty_delivered") * postUom.getDouble("factor_inv"), 0).intValue();
                                    tRepo.CreateStockLog(delivered_qty, orderlineValue.getInt("product_id"), (int) this.territory_id, this.partner_id, "p", 0, "Order", line_id.intValue());
                                    tRepo.CreateStockLog(delivered_qty * -1, orderlineValue.getInt("product_id"), supplier_territory_id, this.distributor_id, "p", 0, "Order", line_id.intValue());
                                }
                            }
                        }

                    } catch (Exception e) {
                        aLog.performLogging("EDIT ORDER ERROR", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + " , Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
                        e.printStackTrace();
                    }
                }

                // The green call flags apply only on a beat plan. abv is set when TotalAmount
                // reaches retailer_abv, and als when TotalItemCount reaches retailer_als; a target
                // of 0 never sets its flag. green_call needs both. For example, abv 1000 and als 5
                // against a total of 1200 and a count of 4 give abv true, als false and green_call
                // false.
                if (ModulesConfig.IsInstalled("feature_greencall", context) && this.beatplanid != 0) {
                    Boolean bol_abv = false;
                    Boolean bol_als = false;
                    Boolean greencall = false;

                    if (this.retailer_abv > 0) {
                        if (TotalAmount >= this.retailer_abv) {
                            bol_abv = true;
                        }
                    }
                    if (this.retailer_als > 0) {
                        if (TotalItemCount >= this.retailer_als) {
                            bol_als = true;
                        }
                    }

                    if (bol_abv && bol_als) {
                        greencall = true;
                    }

                    values.put("green_call", greencall);
                    values.put("green_call_als", bol_als);
                    values.put("green_call_abv", bol_abv);
                }

                // The order is read again by mid. Only type "M" headers are updated here; for
                // other types the cart is logged and a toast is shown.
                OEDataRow uOrder = GetOrderFromMID(context, order_mid, type);
                if (uOrder != null) {
                    if (type.equalsIgnoreCase("M")) {
                        poOrderDB.update(values, uOrder.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    } else {
                        aLog.performLogging("EDIT TOTAL UPDATE", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + " , Error : " + cartItemList.toString(), Level.SEVERE);
                        Toast.makeText(context, "Unable to get Order Contact Admin", Toast.LENGTH_SHORT).show();
                    }
                }
                // The linked beat activity's comment is updated with the total rounded to 2
                // decimals. The activity is marked UN_SYNCED through the enum ordinal so it is
                // uploaded again.
                if (uOrder != null && uOrder.hasField("activity_id") && uOrder.getM2ORecord("activity_id").getValue() != null) {
                    int activity_id = uOrder.getM2ORecord("activity_id").getID();
                    String query = " Update beat_orders SET sync_status = " + OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal() + ", comments = 'Order Value : " + MainActivity.currency_symbol + " " + MathHelper.round(TotalAmount, 2).floatValue() + "'  WHERE id = " + activity_id + "; ";
                    poOrderDB.ExecuteQuery(query);
                }
                // End of editmode
            } else {
                // If it's a new order
                try {
                    // A new order with neither plan nor schedule falls back to the retailer's
                    // first beat plan. The schedule is resolved later, for each header.
                    if ((beatplanid == 0 && beatscheduleid == 0)) {
                        // Fall back to the retailer's first beat plan
                        BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                        List<OEDataRow> retailerBeatList = bprdb.select(" retailer_id = ? ", new String[]{singleCartInstance.partner_id + ""});
                        if (retailerBeatList.size() > 0 && (beatscheduleid == 0 && beatplanid == 0)) {
                            beatplanid = retailerBeatList.get(0).getM2ORecord("beat_plan_id").getID();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                boolean _logRemainingTotal = true;
                if (ModulesConfig.IsInstalled("feature_sample_parent_link", context)) {
                    _logRemainingTotal = false;
                }
                // The delivery confirmation image is stored once per confirmation
                boolean gallery_created = false;
                for (OEDataRow row : cartItemList) {
                    try {
                        // Each cart row is routed to one order type. "damaged" goes to replace and
                        // "return" goes to return. A free "sample" row goes to sample when it has
                        // no scheme or a scheme_id of 0; with a non-zero scheme_id it goes to
                        // sale. Every other row goes to sale. With feature_sample_parent_link
                        // installed, free samples are not split out and stay in sale.
                        String _mOrderType = "sale";
                        String type_string = row.getString("type");
                        if (type_string.equalsIgnoreCase("damaged")) {
                            _mOrderType = "replace";
                        } else if (row.getString("type").equalsIgnoreCase("return")) {
                            _mOrderType = "return";
                        } else if (_logRemainingTotal && row.getString("type").equalsIgnoreCase("sample") && row.getBoolean("foc")) {
                            if (row.hasField("scheme_id") && !row.getInt("scheme_id").equals(0)) {
                                _mOrderType = "sale";
                            } else {
                                _mOrderType = "sample";
                            }
                        } else {
                            _mOrderType = "sale";
                        }

                        // order_list maps an order type to the mid of its header. Only the first
                        // row of each type builds and creates a header; later rows of that type
                        // reuse the stored mid. For example, a cart with two sale rows and one
                        // return row produces two headers.
                        String _mOrderid = "";
                        if (order_list.containsKey(_mOrderType)) {
                            _mOrderid = order_list.get(_mOrderType);
                        } else {
                            OEValues values = poOrderDB.GetLocation();
                            values.put("order_type", _mOrderType);
                            // Sale, return and replace headers carry the scheme, the attachments
                            // and the payment mode. Sample headers get a scheme of 0, a discount
                            // of 0 and new statuses.
                            if (_mOrderType.equalsIgnoreCase("sale") || _mOrderType.equalsIgnoreCase("return") || _mOrderType.equalsIgnoreCase("replace")) {
                                values.put("scheme_id", this.scheme_id);
                                values.put("scheme_discount", this.vps_discount);
                                if (local_file_path != null) {
                                    values.put("bill_local_path", local_file_path);
                                }
                                if (return_local_path != null) {
                                    values.put("return_local_path", return_local_path);
                                }
                                // The bundle's payment mode wins when it is present and not null;
                                // otherwise the retailer's is used. An empty mode on a secondary
                                // order becomes "cash".
                                String order_payment_mode = "";
                                if (this.bundle.containsKey("payment_mode") && this.bundle.getString("payment_mode") != null) {
                                    order_payment_mode = this.bundle.getString("payment_mode");
                                } else if (this.retailerObject.hasField("payment_mode")) {
                                    order_payment_mode = this.retailerObject.getString("payment_mode");
                                }
                                if (type.equalsIgnoreCase("s") && order_payment_mode.equalsIgnoreCase("")) {
                                    order_payment_mode = "cash";
                                }
                                values.put("payment_mode", order_payment_mode);
                                if (AutoPayment) {
                                    values.put("p_status", "paid");
                                    values.put("state", "sale");
                                    values.put("approved", false);
                                } else {
                                    values.put("approved", false);
                                    values.put("state", "draft");
                                    values.put("d_status", "new");
                                    values.put("p_status", "new");
                                }
                            } else {
                                values.put("scheme_id", 0);
                                values.put("discount", 0);
                                values.put("approved", false);
                                values.put("state", "draft");
                                values.put("d_status", "new");
                                values.put("p_status", "new");
                            }
                            // With feature_auto_approve_reuse installed, return headers are
                            // approved when they are created.
                            if (ModulesConfig.IsInstalled("feature_auto_approve_reuse", context)) {
                                if (_mOrderType.equalsIgnoreCase("return")) {
                                    values.put("approved", true);
                                }
                            }
                            if (bundle != null) {
                                values.put("po", this.bundle.getString("poNumber"));
                                values.put("parent_id", this.bundle.getString("parent_id"));
                            }

                            // A delivered header gets a delivered date, chosen by the same rule as
                            // in edit mode. An undelivered header gets the planned delivery date
                            // instead.
                            if (MarkDelivered) {
                                values.put("d_status", "delivered");
                                values.put("state", "sale");
                                if (ModulesConfig.IsInstalled("feature_pick_delivered_date", context) && !type.equalsIgnoreCase("p")) {
                                    values.put("date_delivered", delivered_date);
                                } else {
                                    values.put("date_delivered", OEDate.getDate());
                                }
                            } else {
                                values.put("date_delivery", delivery_date);
                            }

                            // Overdue Handling
                            if (_mOrderType.equalsIgnoreCase("sale")) {
                                if (productCreditDays != null && (feature_secondary_product_credit_days && productCreditDays > 0)) {
                                    values.put("date_due", OEDate.getDayAfter(this.productCreditDays));
                                } else if (ModulesConfig.IsInstalled("feature_order_overdue_days", context)) {

                                    int _cldays = 0;
                                    if (this.retailerObject.hasField("cl_days") && this.retailerObject.getInt("cl_days") > 0) {
                                        _cldays = this.retailerObject.getInt("cl_days");
                                    } else {
                                        List<OEDataRow> appList = new ApplicationDB(context).select();
                                        if (appList.size() > 0) {
                                            OEDataRow app = appList.get(0);
                                            if (app.hasField("overdue_limit") && app.getInt("overdue_limit") > 0) {
                                                _cldays = app.getInt("overdue_limit");
                                            }
                                        }
                                    }
                                    if (_cldays > 0) {
                                        values.put("date_due", OEDate.getDayAfter(_cldays));
                                    }
                                }
                            }

                            // Header amounts are rounded to 2 decimals and stored as float.
                            // Replace and sample headers carry zero amounts, and they are marked
                            // paid when delivered.
                            if (_mOrderType.equalsIgnoreCase("sale")) {
                                values.put("amount_total", MathHelper.round(TotalAmount, 2).floatValue());
                                values.put("amount_tax", MathHelper.round(TaxAmount, 2).floatValue());
                                values.put("amount_untaxed", MathHelper.round(UntaxedAmount, 2).floatValue());
                            } else if (_mOrderType.equalsIgnoreCase("return")) {
                                values.put("amount_total", MathHelper.round(returnTotalAmount, 2).floatValue());
                                values.put("amount_tax", MathHelper.round(returnTaxAmount, 2).floatValue());
                                values.put("amount_untaxed", MathHelper.round(returnUntaxedAmount, 2).floatValue());
                            } else {
                                values.put("amount_total", 0);
                                values.put("amount_tax", 0);
                                values.put("amount_untaxed", 0);
                                if (MarkDelivered) {
                                    values.put("p_status", "paid");
                                }
                            }

                            // tax_source is a percentage of the total. For example, a total of
                            // 1000 with tax_source 0.1 gives 1.0. A return header gets it only
                            // when feature_calculate_tcs_return is installed.
                            boolean calculate_tax_source = false;
                            if (this.retailerObject.hasField("tax_source")) {
                                if (_mOrderType.equalsIgnoreCase("return") && ModulesConfig.IsInstalled("feature_calculate_tcs_return", context)) {
                                    calculate_tax_source = true;
                                } else if (_mOrderType.equalsIgnoreCase("sale")) {
                                    calculate_tax_source = true;
                                }
                            }
                            // Tax Source - TCS
                            if (calculate_tax_source) {
                                double calculate_amount = TotalAmount;
                                if (_mOrderType.equalsIgnoreCase("return")) {
                                    calculate_amount = returnTotalAmount;
                                }
                                double tax_source_amount = calculate_amount * (this.retailerObject.getDouble("tax_source")) / 100;
                                values.put("tax_source", tax_source_amount);
                            }

                            // An e-invoice payload is built for sale and return headers when the
                            // retailer has e-invoicing. If building fails, the confirmation stops
                            // with "einvoice_failed".
                            if (this.retailerObject.getBoolean("has_einvoice")) {
                                if (_mOrderType.equalsIgnoreCase("sale") || _mOrderType.equalsIgnoreCase("return")) {
                                    values.put("has_einvoice", this.retailerObject.getBoolean("has_einvoice"));
                                    try {
                                        JSONObject invoice_payload = generateEInvoicePayload(cartItemList, values, _mOrderType);
                                        values.put("einvoice_payload", invoice_payload);
                                    } catch (Exception e) {
                                        comments = "einvoice_failed";
                                        return;
                                    }
                                }
                            }

                            if (ModulesConfig.IsInstalled("feature_greencall", context) && this.beatplanid != 0) {
                                Boolean bol_abv = false;
                                Boolean bol_als = false;
                                Boolean greencall = false;

                                if (this.retailer_abv > 0) {
                                    if (TotalAmount >= this.retailer_abv) {
                                        bol_abv = true;
                                    }
                                }
                                if (this.retailer_als > 0) {
                                    if (TotalItemCount >= this.retailer_als) {
                                        bol_als = true;
                                    }
                                }

                                if (bol_abv && bol_als) {
                                    greencall = true;
                                }

                                values.put("green_call", greencall);
                                values.put("green_call_als", bol_als);
                                values.put("green_call_abv", bol_abv);
                            }

                            values.put("tax_notes", orderTaxObj);
                            values.put("partner_invoice_id", this.partner_invoice_id);
                            values.put("partner_shipping_id", this.partner_shipping_id);
                            values.put("inv_supplier_id", this.inv_supplier_id);

                            if (bundle != null && bundle.containsKey("invoiceNumber")) {
                                values.put("invoice_no", this.bundle.getString("invoiceNumber"));
                            }

                            if (_mOrderType.equalsIgnoreCase("sale")) {
                                if (bundle != null && bundle.containsKey("grnNumber")) {
                                    values.put("grn", this.bundle.getString("grnNumber"));
                                }
                            } else if (_mOrderType.equalsIgnoreCase("return")) {
                                if (bundle != null && bundle.containsKey("grvNumber")) {
                                    values.put("grn", this.bundle.getString("grvNumber"));
                                }
                            }

                            if (!special_instructions.equalsIgnoreCase(""))
                                values.put("note", special_instructions);

                            if (type.equalsIgnoreCase("p")) {
                                values.put("type", "P");
                            } else if (type.equalsIgnoreCase("s")) {
                                values.put("type", "S");
                            } else if (type.equalsIgnoreCase("m")) {
                                values.put("type", "M");
                            } else {
                                values.put("type", "T");
                            }

                            // The header name is "O-", then the partner id, then the current time
                            // in milliseconds.
                            values.put("name", "O-" + this.partner_id + "-" + (new Date()).getTime());

                            String sale_date = "";

                            // A primary order takes its order date from the bundle when one is
                            // given. A value that does not parse with OEDate.androidFormat gets "
                            // 00:00:00" appended and is stored as it is.
                            if (!type.equalsIgnoreCase("P")) {
                                values.put("date_order", OEDate.getDate());
                            } else {
                                if (this.bundle != null && this.bundle.containsKey("primarysale_date") && !this.bundle.get("primarysale_date").toString().equalsIgnoreCase("")) {
                                    sale_date = this.bundle.getString("primarysale_date");

                                    // A date that does not parse gets midnight appended
                                    try {
                                        SimpleDateFormat sdfSend = new SimpleDateFormat(OEDate.androidFormat);
                                        sdfSend.parse(this.bundle.getString("primarysale_date")).getTime();
                                    } catch (Exception e) {
                                        sale_date = this.bundle.getString("primarysale_date") + " 00:00:00";
                                    }
                                    values.put("date_order", sale_date);
                                } else {
                                    values.put("date_order", OEDate.getDate());
                                }
                            }

                            // Only the part before the first space is kept.
                            if (this.expiryDate != null) {
                                values.put("validity_date", this.expiryDate.split(" ")[0]);
                            }

                            // The period comes from the explicit sale date when there is one,
                            // otherwise from the current period. A period id of 0 is not written.
                            int valid_period_id = 0;
                            if (!sale_date.equalsIgnoreCase("")) {
                                valid_period_id = JcPeriodDB.getPeriodIdForDate(context, sale_date);
                                if (valid_period_id > 0) {
                                    values.put("period_id", valid_period_id);
                                }
                            } else {
                                valid_period_id = JcPeriodDB.getPeriodId(context);
                                if (valid_period_id > 0) {
                                    values.put("period_id", valid_period_id);
                                }
                            }

                            values.put("partner_id", this.partner_id);
                            values.put("user_id", OEUser.current(context).getUserId());
                            if (this.pricelist_id > 0) {
                                values.put("pricelist_id", this.pricelist_id);
                            } else {
                                values.put("pricelist_id", 1);
                            }
                            values.put("team_id", OEUser.current(context).getDefaultTeam());

                            // This is the same schedule lookup as in the edit path, done for each
                            // header. Once a schedule is found, later headers skip the lookup.
                            if (beatplanid != 0 && beatscheduleid == 0) {
                                String query = "select id from beat_schedule where beat_plan_id = " + beatplanid + " and schedule_date LIKE '%" + OEDate.getDayBefore(0) + "%' and schedule_active='true' and salesman_id=" + OEUser.current(context).getUserId();
                                BeatPlanDB bpdb = new BeatPlanDB(context);
                                Cursor cursor = bpdb.RawQuery(query);
                                if (cursor.moveToFirst()) {
                                    beatscheduleid = cursor.getInt(0);
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            } else if (beatscheduleid == 0 && beatplanid == 0) {
                                // Check if today is his beat plan
                                BeatPlanDB bpdb = new BeatPlanDB(context);
                                BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                                List<OEDataRow> retailerBeatList = bprdb.select(" retailer_id = ? ", new String[]{"" + this.partner_id});
                                if (retailerBeatList.size() > 0) {
                                    String all_retailer_beatids = "";
                                    for (OEDataRow beatRow : retailerBeatList) {
                                        all_retailer_beatids += "," + beatRow.getM2ORecord("beat_plan_id").getID();
                                    }
                                    String query = "select id, beat_plan_id from beat_schedule where beat_plan_id IN (" + all_retailer_beatids.replaceFirst(",", "") + ") and schedule_date LIKE '%" + OEDate.getDayBefore(0) + "%' and schedule_active='true' and salesman_id=" + OEUser.current(context).getUserId();
                                    Cursor cursor = bpdb.RawQuery(query);
                                    if (cursor.moveToFirst()) {
                                        beatscheduleid = cursor.getInt(0);
                                        beatplanid = cursor.getInt(1);
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }

                            if (beatscheduleid != 0) {
                                values.put("schedule_id", beatscheduleid);
                            }
                            if (beatplanid != 0) {
                                values.put("beat_plan_id", beatplanid);
                            }

                            if (beatscheduleid == 0) {
                                if (ModulesConfig.IsInstalled("feature_scheduled_orders", context) && type.equalsIgnoreCase("s")) {
                                    comments = "Unscheduled Order";
                                    return;
                                } else {
                                    uv = true;
                                }
                            }

                            if (vansale_id != 0) {
                                values.put("vansale_id", vansale_id);
                            }

                            // The bundle's "type" is filled in from this.type only when it is
                            // missing. A type already in the bundle decides which activity is
                            // created.
                            if (!this.bundle.containsKey("type") && !type.equalsIgnoreCase("")) {
                                this.bundle.putString("type", this.type);
                            }
                            // Activity
                            int activity_id = 0;
                            // The activity id is kept per order type so later steps can reach each
                            // header's activity. A missing "Primary Order" or "Tertiary Order"
                            // type leaves the id at 0, which the check below turns into a
                            // rollback.
                            if (this.bundle.containsKey("type") && this.bundle.getString("type").equalsIgnoreCase("p")) {
                                List<OEDataRow> bActivity = new BeatActivityTypeDB(context).selectRaw("name = 'Primary Order'");
                                if (bActivity.size() > 0) {
                                    if (_mOrderType.equalsIgnoreCase("replace")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Replace] ", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.replaceActivityID = activity_id;
                                    } else if (_mOrderType.equalsIgnoreCase("return")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + returnTotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.returnActivityID = activity_id;
                                    } else if (_mOrderType.equalsIgnoreCase("sample")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Sample]", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.sampleActivityID = activity_id;
                                    } else {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + TotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.saleActivityID = activity_id;
                                    }
                                }
                            } else if (this.bundle.containsKey("type") && this.bundle.getString("type").equalsIgnoreCase("S")) {
                                if (_mOrderType.equalsIgnoreCase("replace")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Replace", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, " [Replace]", uv, visitID);
                                    this.replaceActivityID = activity_id;
                                } else if (_mOrderType.equalsIgnoreCase("return")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Return", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(returnTotalAmount + "") + " [Return]", uv, visitID);
                                    this.returnActivityID = activity_id;
                                } else if (_mOrderType.equalsIgnoreCase("sample")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Sample", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, " [Sample]", uv, visitID);
                                    this.sampleActivityID = activity_id;
                                } else {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Order", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(TotalAmount + "") + " ", uv, visitID);
                                    this.saleActivityID = activity_id;
                                }
                            } else if (this.bundle.containsKey("type") && this.bundle.getString("type").equalsIgnoreCase("T")) {
                                List<OEDataRow> bActivity = new BeatActivityTypeDB(context).selectRaw("name = 'Tertiary Order'");
                                if (bActivity.size() > 0) {
                                    if (_mOrderType.equalsIgnoreCase("replace")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Replace] ", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.replaceActivityID = activity_id;
                                    } else if (_mOrderType.equalsIgnoreCase("return")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + returnTotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.returnActivityID = activity_id;
                                    } else if (_mOrderType.equalsIgnoreCase("sample")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Sample]", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.sampleActivityID = activity_id;
                                    } else {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + TotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.saleActivityID = activity_id;
                                    }
                                }
                            } else if (this.bundle.containsKey("type") && this.bundle.getString("type").equalsIgnoreCase("M")) {
                                if (_mOrderType.equalsIgnoreCase("replace")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Replace", partner_id, beatplanid, beatscheduleid, "Purchase Order", 0, null, null, " [Replace]", uv, visitID);
                                    this.replaceActivityID = activity_id;
                                } else if (_mOrderType.equalsIgnoreCase("return")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Return", partner_id, beatplanid, beatscheduleid, "Purchase Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(returnTotalAmount + "") + " [Return]", uv, visitID);
                                    this.returnActivityID = activity_id;
                                } else if (_mOrderType.equalsIgnoreCase("sample")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Sample", partner_id, beatplanid, beatscheduleid, "Purchase Order", 0, null, null, " [Sample]", uv, visitID);
                                    this.sampleActivityID = activity_id;
                                } else {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Order", partner_id, beatplanid, beatscheduleid, "Purchase Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(TotalAmount + "") + " ", uv, visitID);
                                    this.saleActivityID = activity_id;
                                }
                            }

                            if (activity_id == 0) {
                                ConfirmOrderInProgress = false;
                                OrderConfirmed = false;
                                // This throw happens inside the per-line try block, so it lands in
                                // the catch below. That catch rolls back every order header
                                // created so far and sets comments to "order_error". It does not
                                // reach the caller.
                                throw new Exception("Could Not Find Beat Activity!!");
                            } else {
                                values.put("activity_id", activity_id);
                            }

                            if (territory_id != 0) {
                                values.put("territory_id", territory_id);
                            }

                            // Every non-tertiary header takes its distributor from the first row
                            // of that type. The company comes from that distributor when it is
                            // found, otherwise from the user. For a tertiary order the partner
                            // itself is the distributor.
                            if (!type.equalsIgnoreCase("T")) {
                                values.put("distributor_id", row.getInt("distributor_id"));
                                List<OEDataRow> company_dis = new DistributorDB(context).select("id = ?", new String[]{"" + row.getInt("distributor_id")});
                                if (company_dis.size() > 0) {
                                    values.put("company_id", company_dis.get(0).getM2ORecord("company_id").getValue());
                                } else {
                                    values.put("company_id", OEUser.current(context).getCompanyId());
                                }
                            } else {
                                values.put("distributor_id", this.partner_id);
                            }

                            if (type.equalsIgnoreCase("T")) {
                                values.put("customer_name", customer_name);
                                values.put("customer_mobile", customer_mobile);
                            }

                            // A zero-value sale header is marked paid straight away.
                            if (_mOrderType.equalsIgnoreCase("sale")) {
                                if (TotalAmount == 0) {
                                    values.put("p_status", "paid");
                                }
                            }

                            if (!deliveryConfirmationType.equalsIgnoreCase("")) {
                                if (deliveryConfirmationType.equalsIgnoreCase("otp") && orderDeliveryVerifiedViaOTP) {
                                    try {
                                        JSONObject payload = new JSONObject();
                                        payload.put("delivery_verified", true);
                                        payload.put("type", "OTP");
                                        payload.put("contact", otpContact);
                                        JSONObject pod = new JSONObject();
                                        pod.put("pod", payload);
                                        values.put("config_json", pod);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        JSONObject payload = new JSONObject();
                                        payload.put("delivery_verified", true);
                                        payload.put("type", deliveryConfirmationType);
                                        JSONObject pod = new JSONObject();
                                        pod.put("pod", payload);
                                        values.put("config_json", pod);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Order totals summary
                            try {
                                JSONObject pod = new JSONObject();
                                if (values.contains("amount_total"))
                                    pod.put("total", values.getString("amount_total"));
                                if (values.contains("amount_tax"))
                                    pod.put("tax", values.getString("amount_tax"));
                                if (values.contains("amount_untaxed"))
                                    pod.put("sub_total", values.getString("amount_untaxed"));
                                if (values.contains("discount"))
                                    pod.put("dis", values.getString("discount"));
                                if (values.contains("scheme_discount"))
                                    pod.put("sch_dis", values.getString("scheme_discount"));
                                if (values.contains("scheme_id"))
                                    pod.put("sch_id", values.getString("scheme_id"));

                                JSONObject config_json_order = null;
                                if (values.contains("config_json")) {
                                    config_json_order = new JSONObject(values.getString("config_json"));
                                    config_json_order.put("order", pod);
                                    values.put("config_json", config_json_order);
                                } else {
                                    config_json_order = new JSONObject();
                                    config_json_order.put("order", pod);
                                    values.put("config_json", config_json_order);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Only the first line of the chosen inco term text is stored.
                            if (ModulesConfig.IsInstalled("feature_select_spr_inco_terms", context) && !selectedIncoTerm.equalsIgnoreCase("")) {
                                String[] _incoTerm = selectedIncoTerm.split("\n");
                                if (_incoTerm.length > 0) {
                                    String inco_term = _incoTerm[0];
                                    JSONObject config_json_order = null;
                                    if (values.contains("config_json")) {
                                        config_json_order = new JSONObject(values.getString("config_json"));
                                        config_json_order.put("inco_term", inco_term);
                                        values.put("config_json", config_json_order);
                                    } else {
                                        config_json_order = new JSONObject();
                                        config_json_order.put("inco_term", inco_term);
                                        values.put("config_json", config_json_order);
                                    }
                                }
                            }

                            // The first line of the plant selection is the code and the second
                            // line is the name.
                            if (ModulesConfig.IsInstalled("feature_select_spr_plant", context) && !selectedPlant.equalsIgnoreCase("")) {
                                String[] _incoPlant = selectedPlant.split("\n");
                                if (_incoPlant.length > 0) {
                                    String plant = _incoPlant[0];
                                    String plant_name = _incoPlant[1];
                                    JSONObject config_json_order = null;
                                    if (values.contains("config_json")) {
                                        config_json_order = new JSONObject(values.getString("config_json"));
                                        config_json_order.put("plant", plant);
                                        config_json_order.put("plant_name", plant_name);
                                        values.put("config_json", config_json_order);
                                    } else {
                                        config_json_order = new JSONObject();
                                        config_json_order.put("plant", plant);
                                        config_json_order.put("plant_name", plant_name);
                                        values.put("config_json", config_json_order);
                                    }
                                }
                            }

                            // Total volume, weight and measure of the cart
                            try {
                                Iterator<OEDataRow> oLIter = cartItemList.iterator();
                                double _extraVolume = 0;
                                double _extraWeight = 0;
                                double _extraMeasurement = 0;
                                while (oLIter.hasNext()) {
                                    OEDataRow pRow = oLIter.next();
                                    if (pRow.hasField("others")) {
                                        JSONObject pJ = pRow.getJSON("others");
                                        if (pJ.has("volume")) {
                                            _extraVolume += ((pJ.getDouble("volume")) * pRow.getDouble("product_uom_qty"));
                                        }
                                        if (pJ.has("weight")) {
                                            _extraWeight += ((pJ.getDouble("weight")) * pRow.getDouble("product_uom_qty"));
                                        }
                                        if (pJ.has("unitMeasure")) {
                                            _extraMeasurement += ((pJ.getDouble("unitMeasure")) * pRow.getDouble("product_uom_qty"));
                                        }
                                    }
                                }
                                if (values.contains("config_json")) {
                                    JSONObject config_json = new JSONObject(values.getString("config_json"));
                                    config_json.put("totalVolume", _extraVolume);
                                    config_json.put("totalWeight", _extraWeight);
                                    config_json.put("totalMeasure", _extraMeasurement);
                                    values.put("config_json", config_json);
                                } else {
                                    JSONObject config_json = new JSONObject();
                                    config_json.put("totalVolume", _extraVolume);
                                    config_json.put("totalWeight", _extraWeight);
                                    config_json.put("totalMeasure", _extraMeasurement);
                                    values.put("config_json", config_json);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Headers are persisted only for type "m". The new row is read back to
                            // get the mid that later rows use.
                            if (type.equalsIgnoreCase("m")) {
                                long order_id = poOrderDB.create(values, OEDatabase.SYNC_STATUS.UN_SYNCED);
                                OEDataRow ord = poOrderDB.select((int) order_id);
                                _mOrderid = ord.getString("mid");
                            }

                            order_list.put(_mOrderType, _mOrderid);
                        }

                        // A line's state is "sale" when it is delivered or paid automatically, and
                        // "draft" otherwise.
                        OEValues orderlineValue = new OEValues();
                        if (MarkDelivered) {
                            orderlineValue.put("qty_delivered", row.getInt("product_uom_qty"));
                            orderlineValue.put("state", "sale");
                        } else {
                            if (AutoPayment) {
                                orderlineValue.put("state", "sale");
                            } else {
                                orderlineValue.put("state", "draft");
                            }
                        }

                        orderlineValue.put("product_uom_qty", row.getInt("product_uom_qty"));
                        orderlineValue.put("name", row.getString("name"));
                        orderlineValue.put("price_unit", row.getString("price_unit"));
                        orderlineValue.put("price_total", row.getDouble("price_total"));

                        // TAX_MASTER_STRICT applies only to secondary orders and skips promo and
                        // damaged rows. A row carrying taxmaster_id with a value of 0 or less
                        // aborts the confirmation. So does a priced row whose tax_amount is above
                        // 0 while its price_tax is 0. Both throws are caught below and roll back
                        // the orders built so far.
                        if (type.equalsIgnoreCase("S") && row.hasField("type") &&
                                !(row.getString("type").equalsIgnoreCase("promo")
                                        || row.getString("type").equalsIgnoreCase("damaged"))
                                && TAX_MASTER_STRICT && row.hasField("taxmaster_id") && row.getInt("taxmaster_id") <= 0) {
                            if (row.hasField("name")) {
                                throw new Exception("Tax ID not available for : " + row.getString("name"));
                            } else {
                                throw new Exception("Tax ID not available for some products in cart.");
                            }
                        }

                        if (type.equalsIgnoreCase("S") && row.hasField("type") &&
                                !(row.getString("type").equalsIgnoreCase("promo")
                                        || row.getString("type").equalsIgnoreCase("damaged"))
                                && TAX_MASTER_STRICT && row.getDouble("price_unit") > 0 && row.hasField("tax_amount") && (row.getDouble("tax_amount") > 0 && row.getDouble("price_tax") == 0)) {
                            throw new Exception("Tax Price not available for : " + row.getString("name"));
                        }

                        if (row.hasField("price_tax")) {
                            orderlineValue.put("price_tax", row.getDouble("price_tax"));
                        }
                        orderlineValue.put("price_subtotal", row.getDouble("price_subtotal"));

                        if (_mOrderType.equalsIgnoreCase("sale") && row.getDouble("price_total") > 0) {
                            secondary_sale = true;
                        }

                        if (row.hasField("tax_notes")) {
                            orderlineValue.put("tax_notes", row.getString("tax_notes"));
                        }

                        boolean calculate_tax_source = false;
                        if (row.hasField("tax_source") && _mOrderType.equalsIgnoreCase("sale")) {
                            calculate_tax_source = true;
                        } else if (row.hasField("tax_source") && _mOrderType.equalsIgnoreCase("return") && ModulesConfig.IsInstalled("feature_calculate_tcs_return", context)) {
                            calculate_tax_source = true;
                        }
                        if (calculate_tax_source) {
                            double tax_source = row.getDouble("tax_source");
                            // The line TCS is a percentage of the line total. For example,
                            // price_total 250 with tax_source 1 gives 2.5.
                            double tax_source_amount = ((row.getDouble("price_total")) * tax_source) / 100;
                            orderlineValue.put("tax_source", tax_source_amount);
                        }

                        if (row.hasField("reward")) {
                            orderlineValue.put("rewards", row.getInt("reward"));
                            orderlineValue.put("reward_scheme_id", row.getInt("reward_scheme_id"));

                            double reward_calculated = row.getDouble("reward");
                        }

                        if (row.hasField("fixed_cost")) {
                            orderlineValue.put("fixed_cost", row.getDouble("fixed_cost"));
                        }
                        if (row.hasField("spr_margin")) {
                            JSONObject datarow = new JSONObject();
                            datarow.put("d_com", row.getDouble("spr_margin"));
                            orderlineValue.put("config_json", datarow);
                        }
                        if (row.hasField("purchase_price")) {
                            orderlineValue.put("purchase_price", row.getDouble("purchase_price"));
                        }

                        OEDataRow orderline = GetOrderFromMID(context, _mOrderid, type);
                        int line_order_id = orderline.getInt("id");
                        orderlineValue.put("order_id", line_order_id);
                        orderlineValue.put("product_id", row.getInt("product_id"));
                        orderlineValue.put("type", row.getString("type"));
                        orderlineValue.put("product_uom", row.getInt("product_uom"));
                        orderlineValue.put("foc", row.getBoolean("foc"));
                        if (row.hasField("taxmaster_id"))
                            orderlineValue.put("taxmaster_id", row.getInt("taxmaster_id"));
                        if (MainActivity.currency_id > 0) {
                            orderlineValue.put("currency_id", MainActivity.currency_id);
                        }

                        if (row.hasField("foc_product_id")) {
                            orderlineValue.put("foc_product_id", row.getInt("foc_product_id"));
                        } else {
                            orderlineValue.put("foc_product_id", 0);
                        }

                        if (row.hasField("reusable_qty") && row.getDouble("reusable_qty") > 0) {
                            orderlineValue.put("reusable_qty", row.getDouble("reusable_qty"));
                        } else {
                            orderlineValue.put("reusable_qty", 0);
                        }
                        // Auto Approve reusable
                        if (ModulesConfig.IsInstalled("feature_auto_approve_reuse", context)) {
                            if (_mOrderType.equalsIgnoreCase("return")) {
                                orderlineValue.put("reusable_qty", row.getInt("product_uom_qty"));
                            }
                        }

                        if (row.hasField("replacement_reason_id")) {
                            orderlineValue.put("replacement_reason_id", row.getInt("replacement_reason_id"));
                        }
                        if (row.hasField("discount")) {
                            orderlineValue.put("discount", row.getFloat("discount"));
                        }
                        if (row.hasField("scheme_discount")) {
                            orderlineValue.put("scheme_discount", row.getFloat("scheme_discount"));
                        }
                        if (row.hasField("scheme_id")) {
                            orderlineValue.put("scheme_id", row.getInt("scheme_id"));
                        }

                        // A delivered line keeps a snapshot of its own totals under config_json
                        // "order".
                        if (MarkDelivered) {
                            try {
                                JSONObject pod = new JSONObject();
                                if (row.hasField("price_total"))
                                    pod.put("total", row.getDouble("price_total"));
                                if (row.hasField("price_tax"))
                                    pod.put("tax", row.getDouble("price_tax"));
                                if (row.hasField("price_subtotal"))
                                    pod.put("sub_total", row.getDouble("price_subtotal"));
                                if (row.hasField("discount"))
                                    pod.put("dis", row.getDouble("discount"));
                                if (row.hasField("scheme_discount"))
                                    pod.put("sch_dis", row.getDouble("scheme_discount"));
                                if (row.hasField("scheme_id"))
                                    pod.put("sch_id", row.getString("scheme_id"));

                                JSONObject config_json_order = null;
                                config_json_order = new JSONObject();
                                config_json_order.put("order", pod);
                                orderlineValue.put("config_json", config_json_order);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Values from others are merged into any config_json already set on the
                        // line. updatedCardRate is stored as the difference from cardRate, and
                        // userDiscount as the updated rate in percent of cardRate. For example,
                        // cardRate 200 and updatedCardRate 150 give 50 and 75.
                        if (row.hasField("others")) {
                            JSONObject obj = new JSONObject(row.getString("others"));
                            if (orderlineValue.contains("config_json")) {
                                JSONObject config_json = new JSONObject(orderlineValue.getString("config_json"));
                                if (obj.has("cardRate")) {
                                    config_json.put("cardRate", obj.getDouble("cardRate"));
                                    if (obj.has("updatedCardRate") && obj.getDouble("updatedCardRate") > 0) {
                                        config_json.put("updatedCardRate", (obj.getDouble("cardRate") - obj.getDouble("updatedCardRate")));
                                        config_json.put("userDiscount", (obj.getDouble("updatedCardRate") * 100) / obj.getDouble("cardRate"));
                                    }
                                }
                                if (obj.has("unitMeasure")) {
                                    config_json.put("unitMeasure", obj.getDouble("unitMeasure"));
                                    config_json.put("totalMeasure", obj.getDouble("unitMeasure") * row.getDouble("product_uom_qty"));
                                }
                                if (obj.has("volume")) {
                                    config_json.put("totalVolume", obj.getDouble("volume") * row.getDouble("product_uom_qty"));
                                }
                                if (obj.has("weight")) {
                                    config_json.put("totalWeight", obj.getDouble("weight") * row.getDouble("product_uom_qty"));
                                }
                                orderlineValue.put("config_json", config_json);
                            } else {
                                JSONObject config_json = new JSONObject();
                                if (obj.has("cardRate")) {
                                    config_json.put("cardRate", obj.getDouble("cardRate"));
                                    if (obj.has("updatedCardRate") && obj.getDouble("updatedCardRate") > 0) {
                                        config_json.put("updatedCardRate", (obj.getDouble("cardRate") - obj.getDouble("updatedCardRate")));
                                        config_json.put("userDiscount", (obj.getDouble("updatedCardRate") * 100) / obj.getDouble("cardRate"));
                                    }
                                }
                                if (obj.has("unitMeasure")) {
                                    config_json.put("unitMeasure", obj.getDouble("unitMeasure"));
                                    config_json.put("totalMeasure", obj.getDouble("unitMeasure") * row.getDouble("product_uom_qty"));
                                }
                                if (obj.has("volume")) {
                                    config_json.put("totalVolume", obj.getDouble("volume") * row.getDouble("product_uom_qty"));
                                }
                                if (obj.has("weight")) {
                                    config_json.put("totalWeight", obj.getDouble("weight") * row.getDouble("product_uom_qty"));
                                }
                                orderlineValue.put("config_json", config_json);
                            }
                        }

                        long order_line_id = 0;
                        if (type.equalsIgnoreCase("m")) {
                            order_line_id = poOrderItemsDB.create(orderlineValue);
                        }

                        // Only one gallery row is created per confirmation, and it is linked to
                        // the order of the first line that gets there. The signature is
                        // recompressed as JPEG at quality 50 before it is stored. After a failure
                        // the flag stays false, so the next line tries again.
                        if (!gallery_created && !deliveryConfirmationType.equalsIgnoreCase("")) {
                            try {
                                if (deliveryConfirmationType.equalsIgnoreCase("signature")) {
                                    sign_local_path = "pc_" + (new Date()).getTime() + ".jpg";
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    sign.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                    Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
                                    FileHelper.StoreImage(this.context, bm, sign_local_path);
                                }
                                OEValues oVals = new OEValues();
                                oVals.put("order_id", line_order_id);
                                oVals.put("local_path", sign_local_path);
                                oVals.put("name", order_mid + "_sign");
                                oVals.put("type", deliveryConfirmationType);
                                oVals.put("transaction_type", "secondary_order");
                                new OrdersGalleryDB(context).create(oVals);
                                gallery_created = true;
                            } catch (Exception image_error) {
                                Toast.makeText(context, "Error creating gallery image.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Live Stock Order Update
                        if (MarkDelivered && feature_live_stock) {
                            // Convert to the base unit
                            int product_uom_id = orderlineValue.getInt("product_uom");
                            OEDataRow postUom = pUoM.select(product_uom_id);
                            int delivered_qty = MathHelper.round(orderlineValue.getInt("qty_delivered") * postUom.getDouble("factor_inv"), 0).intValue();
                            if (type.equalsIgnoreCase("s")) {

                                // If the Order is of return type and feature_disable_grv_stock_update is enabled, then stock will not be added.
                                boolean return_order_stock_addition = false;
                                if (feature_disable_grv_stock_update && orderlineValue.getString("type").equalsIgnoreCase("return")) {
                                    return_order_stock_addition = true;
                                }
                                if (!return_order_stock_addition) {
                                    int primaryOrder_qty = delivered_qty * -1;
                                    tRepo.CreateStockLog(primaryOrder_qty, orderlineValue.getInt("product_id"), (int) this.territory_id, this.distributor_id, "s", 0, "Order", (int) order_line_id);
                                }
                            } else if (type.equalsIgnoreCase("p")) {
                                if (MarkDelivered && feature_live_stock) {
                                    product_uom_id = orderlineValue.getInt("product_uom");
                                    postUom = pUoM.select(product_uom_id);
                                    delivered_qty = MathHelper.round(orderlineValue.getInt("qty_delivered") * postUom.getDouble("factor_inv"), 0).intValue();
                                    tRepo.CreateStockLog(delivered_qty, orderlineValue.getInt("product_id"), (int) this.territory_id, this.partner_id, "p", 0, "Order", (int) order_line_id);
                                    tRepo.CreateStockLog(delivered_qty * -1, orderlineValue.getInt("product_id"), supplier_territory_id, this.distributor_id, "p", 0, "Order", (int) order_line_id);
                                }
                            }
                        }

                        // Running totals per order
                        if (order_total_list.containsKey(_mOrderid)) {
                            double _localTaxTotal = order_tax_list.get(_mOrderid);
                            double _localUntaxedTotal = order_untaxed_list.get(_mOrderid);
                            double _localTotal = order_total_list.get(_mOrderid);

                            if (!row.hasField("price_tax")) {
                                row.put("price_tax", 0);
                            }

                            _localTotal = _localTotal + row.getDouble("price_total");
                            _localTaxTotal = _localTaxTotal + row.getDouble("price_tax");
                            _localUntaxedTotal = _localUntaxedTotal + row.getDouble("price_subtotal");

                            order_tax_list.put(_mOrderid, MathHelper.round(_localTaxTotal, 2).doubleValue());
                            order_untaxed_list.put(_mOrderid, MathHelper.round(_localUntaxedTotal, 2).doubleValue());
                            order_total_list.put(_mOrderid, MathHelper.round(_localTotal, 2).doubleValue());
                        } else {
                            double _localTotal = row.getDouble("price_total");
                            if (_mOrderType.equalsIgnoreCase("none") || _mOrderType.equalsIgnoreCase("sale"))
                                _localTotal = _localTotal - vps_discount;

                            if (!row.hasField("price_tax")) {
                                row.put("price_tax", 0);
                            }

                            order_tax_list.put(_mOrderid, MathHelper.round(row.getDouble("price_tax"), 2).doubleValue());
                            order_untaxed_list.put(_mOrderid, MathHelper.round(row.getDouble("price_subtotal"), 2).doubleValue());
                            order_total_list.put(_mOrderid, MathHelper.round(_localTotal, 2).doubleValue());
                        }
                    } catch (Exception e) {
                        aLog.performLogging("ORDER LINE LOOP", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
                        this.rollBackOrders(order_list);
                        this.comments = "order_error";
                        return;
                    }
                }
            }

            int order_id = 0;
            int return_order_id = 0;
            // From here both paths continue together. The flags are settled before payments, so a
            // payment failure does not block a new confirmation.
            UpdateRetailerStatus(context, beatscheduleid, partner_id);
            OrderConfirmed = true;
            ConfirmOrderInProgress = false;

            // A new confirmation takes the ids of its sale and return headers. When there is no
            // sale header, order_id stays 0. Edit mode uses the order named by order_mid.
            if (!editmode) {
                if (order_list.containsKey("sale")) {
                    String _currentOrderid = order_list.get("sale").toString();
                    OEDataRow sOrder = GetOrderFromMID(context, _currentOrderid, type);
                    order_id = sOrder.getInt("id");
                }
                if (order_list.containsKey("return")) {
                    String r_currentOrderid = order_list.get("return").toString();
                    OEDataRow sOrder = GetOrderFromMID(context, r_currentOrderid, type);
                    return_order_id = sOrder.getInt("id");
                }
            } else {
                OEDataRow rOrder = GetOrderFromMID(context, order_mid, type);
                order_id = rOrder.getInt("id");
            }

            // With feature_sale_payment, a delivery posts a "Dr" record of the total plus TCS and
            // raises the outstanding balance by the same amount. For example, 1000 with tax_source
            // 1 gives 1010. A zero total that still has a positive sale line is only logged.
            if (MarkDelivered && ModulesConfig.IsInstalled("feature_sale_payment", context)) {
                if (TotalAmount == 0) {
                    if (secondary_sale) {
                        aLog.performLogging("PAYMENT TOTAL ERROR", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + " , Error : " + cartItemList.toString(), Level.SEVERE);
                    }
                } else {
                    try {
                        OEValues payment = new OEValues();
                        double payment_amount = TotalAmount + this.retailerObject.getDouble("tax_source") * TotalAmount / 100;
                        payment.put("amount", payment_amount);
                        payment.put("payment_date", OEDate.getDate());
                        payment.put("cd", "Dr");
                        payment.put("payment_type", "sale");
                        payment.put("state", "posted");
                        payment.put("user_id", OEUser.current(context).getUserId());
                        payment.put("type", type);
                        payment.put("partner_id", this.retailerObject.getInt("id"));
                        payment.put("order_id", (long) order_id);
                        new SaleOrderPaymentDB(context).create(payment);
                        updateOutstanding(context, payment_amount, this.retailerObject.getInt("id"), this.distributor_id);
                    } catch (Exception e) {
                        aLog.performLogging("CREATE DEBIT RECORD", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + ", " + this.retailerObject.getString("name") + " , Error : " + e.getMessage(), Level.SEVERE);
                    }
                }

                // Credit note for returns
                try {
                    if (!AutoPayment && !ModulesConfig.IsInstalled("feature_dont_generate_return_credit_note", context) && returnTotalAmount != 0) {
                        OEValues payment = new OEValues();
                        double return_amount = returnTotalAmount;
                        if (ModulesConfig.IsInstalled("feature_calculate_tcs_return", context)) {
                            return_amount = returnTotalAmount + this.retailerObject.getDouble("tax_source") * returnTotalAmount / 100;
                        }
                        payment.put("amount", return_amount * -1);
                        payment.put("payment_date", OEDate.getDate());
                        payment.put("cd", "Cr Note");
                        payment.put("credit_completed", false);
                        payment.put("payment_type", "cash");
                        payment.put("state", "posted");
                        payment.put("user_id", OEUser.current(context).getUserId());
                        payment.put("type", type);
                        payment.put("partner_id", this.retailerObject.getInt("id"));
                        if (!editmode) {
                            if (order_list.size() > 0 && order_list.containsKey("return")) {
                                payment.put("order_id", (long) return_order_id);
                            } else {
                                payment.put("order_id", (long) order_id);
                            }
                        } else {
                            payment.put("order_id", (long) order_id);
                        }
                        new SaleOrderPaymentDB(context).create(payment);
                    }
                } catch (Exception e) {
                    aLog.performLogging("CREATE RETURN PYMT", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + ", " + this.retailerObject.getString("name") + " , Error : " + e.getMessage(), Level.SEVERE);
                }
            }

            // Under credit limit, a missing payment mode falls back to "cash" for non-primary
            // orders. An automatic payment posts the total plus TCS less vps_discount, but the
            // outstanding balance drops by the total plus TCS. For example, 1000 with TCS 1 and a
            // discount of 50 posts 960 and lowers the outstanding by 1010. The dialog is shown for
            // "cash_and_credit", for plain "cash" without automatic collection, and for modes
            // other than "credit" that get no automatic payment.
            if (ModulesConfig.IsInstalled("feature_credit_limit", context)) {
                String credit_payment_mode = "";
                if (this.bundle.containsKey("payment_mode") && this.bundle.getString("payment_mode") != null) {
                    credit_payment_mode = this.bundle.getString("payment_mode");
                } else if (this.retailerObject.hasField("payment_mode")) {
                    credit_payment_mode = this.retailerObject.getString("payment_mode");
                }
                if (!type.equalsIgnoreCase("P") && (credit_payment_mode == null || credit_payment_mode.equalsIgnoreCase(""))) {
                    credit_payment_mode = "cash";
                    Toast.makeText(context, "Payment mode not available for the outlet. Setting it to Cash by default.", Toast.LENGTH_SHORT).show();
                }

                if (!credit_payment_mode.equalsIgnoreCase("cash_and_credit") && (!credit_payment_mode.equalsIgnoreCase("cash") || ModulesConfig.IsInstalled("feature_collect_payment_automatically", context))) {
                    if (AutoPayment && (MarkDelivered || MarkRecieved)) {
                        // Automatic payment for the delivered order
                        try {
                            if (TotalAmount > 0) {
                                OEValues payment = new OEValues();
                                double payment_amount = TotalAmount + this.retailerObject.getDouble("tax_source") * TotalAmount / 100;
                                payment.put("amount", (payment_amount) - vps_discount);
                                payment.put("payment_date", OEDate.getDate());
                                payment.put("cd", "Cr");
                                payment.put("credit_completed", true);
                                // Auto Payments
                                payment.put("payment_type", "cash");
                                payment.put("state", "posted");
                                payment.put("user_id", OEUser.current(context).getUserId());
                                payment.put("type", type);
                                payment.put("partner_id", this.retailerObject.getInt("id"));
                                payment.put("order_id", (long) order_id);
                                new SaleOrderPaymentDB(context).create(payment);
                                updateOutstanding(context, ((payment_amount) * -1), this.retailerObject.getInt("id"), this.distributor_id);
                            }

                            if (!ModulesConfig.IsInstalled("feature_dont_generate_return_credit_note", context) && returnTotalAmount != 0) {
                                OEValues payment = new OEValues();
                                payment.put("amount", ((returnTotalAmount + this.retailerObject.getDouble("tax_source") * returnTotalAmount / 100) * -1));
                                payment.put("payment_date", OEDate.getDate());
                                payment.put("cd", "Cr Note");
                                payment.put("credit_completed", false);
                                payment.put("payment_type", "cash");
                                payment.put("state", "posted");
                                payment.put("user_id", OEUser.current(context).getUserId());
                                payment.put("type", type);
                                payment.put("partner_id", this.retailerObject.getInt("id"));
                                if (!editmode) {
                                    if (order_list.size() > 0 && order_list.containsKey("return")) {
                                        payment.put("order_id", (long) return_order_id);
                                    } else {
                                        payment.put("order_id", (long) order_id);
                                    }
                                } else {
                                    payment.put("order_id", (long) order_id);
                                }
                                new SaleOrderPaymentDB(context).create(payment);
                            }
                        } catch (Exception e) {
                            aLog.performLogging("CREATE AUTO PAYMENT", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + ", " + this.retailerObject.getString("name") + " , Error : " + e.getMessage(), Level.SEVERE);
                        }
                    } else if (!this.retailerObject.getString("payment_mode").equalsIgnoreCase("credit")) {
                        showPaymentDialog();
                    }
                } else {
                    showPaymentDialog();
                }
            } else {
                // Without credit limit, the payment dialog appears only after a delivery.
                if (MarkDelivered) {
                    showPaymentDialog();
                }
            }

            // Update retailer status only if it was inactive
            if (this.retailerObject.hasField("status") && !this.retailerObject.getString("status").equalsIgnoreCase("Active")) {
                OEValues retailer = new OEValues();
                retailer.put("status", "Active");
                RetailerDB rdb = new RetailerDB(context);
                rdb.update(retailer, this.retailerObject.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
            if (beatscheduleid != 0) {
                BeatOrdersDB.updateBeatSchedule(this.context, beatscheduleid);
            }

            // The map is captured by the background task below, which uses it to download every
            // created order again.
            HashMap<String, String> order_type_list = order_list;

            // The sync runs in the background. An edit pushes tracks when there is no track id,
            // and otherwise uploads the orders. A new order uploads tracks first when needed, then
            // the orders, and on success downloads each created order by its mid. The SYNC_FINISH
            // broadcast is sent whatever the result.
            BaseFragment.PerformBackGroundTask(context, "Syncing Order", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // Start custom trace
                    Trace myTrace = FirebasePerformance.getInstance().newTrace("ConfirmOrderSync");
                    myTrace.start();

                    myTrace.putAttribute("editmode", String.valueOf(editmode));
                    myTrace.putAttribute("delivery", String.valueOf(MarkDelivered));
                    myTrace.putAttribute("vansale", String.valueOf(role_vansales));
                    myTrace.putAttribute("autopay", String.valueOf(AutoPayment));
                    myTrace.putAttribute("livestock", String.valueOf(feature_live_stock));
                    myTrace.putAttribute("type", type);
                    myTrace.putAttribute("order_types", order_type_list.entrySet().toString());
                    myTrace.putAttribute("ckey", OEUser.current(context).getCompanyKey());

                    if (editmode) {
                        // Edit Order
                        if (MainActivity.getLocationTracker().get_Track_Id() < 0) {
                            SalesOfficerTrackService.performSync(context);
                        } else {
                            boolean dataSyncSuccess = ProductionOrdersDB.uploadPOs(context);
                            if (!dataSyncSuccess) {
                                Toast.makeText(context, "Sync Failed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if (MainActivity.getLocationTracker().get_Track_Id() < 0) {
                            SalesOfficerTrackDB trackCreate = new SalesOfficerTrackDB(context);
                            SalesOfficerTrackService.uploadTracks(trackCreate, context);
                        }

                        boolean dataSyncSuccess = ProductionOrdersDB.uploadPOs(context);
                        if (dataSyncSuccess) {
                            // Resync Order
                            for (Map.Entry<String, String> entry : order_type_list.entrySet()) {
                                OEDataRow row = GetOrderFromMID(context, entry.getValue().toString(), type);
                                ProductionOrdersDB.DownloadIndividualOrder(context, row);
                            }
                        } else {
                            Toast.makeText(context, "Sync Failed.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Territory stock is downloaded again only when live stock and frequent stock
                    // sync are both on.
                    if (feature_live_stock && ModulesConfig.IsInstalled("feature_frequent_stock_sync", context)) {
                        List<Object> tids = new ArrayList<>();
                        tids.add(Long.valueOf(territory_id));
                        TerritoryProductDB.DownloadTerritoryProducts(context, tids);
                    }

                    Intent reply = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    reply.putExtra("status", "order_updated");
                    context.sendBroadcast(reply);

                    myTrace.stop();
                    return null;
                }
            });
        } catch (Exception e) {
            // The cart contents are logged for diagnosis, and the exception is passed on to the
            // caller.
            aLog.performLogging("CREATE ORDER ERROR", "User : " + OEUser.current(context).getAndroidName() + " , Error : " + e.getMessage() + " , Data : " + cartItemList.toString(), Level.SEVERE);
            throw e;
        }
    }

}
