/*
 * Drives a retailer's activity list in a RecyclerView. The first two rows are the take-order and
 * no-order action cards, the last row opens the full history, and each row in between is bound
 * from an orderlist entry whose action_type is Order or No Order. Tapping take-order runs a chain
 * of gates: audit rules, today's existing orders, beat schedule, retailer stock, then supplier or
 * distributor choice, payment mode and invoice supplier. A gate either stops with a dialog or
 * hands on, until a product selection screen opens with the bundle built in StartProductSelector.
 * Tapping no-order runs a shorter chain ending at the no-order form. ModulesConfig feature
 * switches decide which gates apply, and the adapter's retailer, beat, territory and location
 * fields feed every step.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductRecommendationList;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatorders.BeatOrderDetails;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.distributor.DistributorSupplierRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersList;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions are fixed by role. Position 0 is the take-order card, 1 is the no-order card, the last
 * index is the view-all link, and the indexes between map to orderlist entries. So orderlist must
 * hold entries at 0, 1 and the end that are never bound as orders. For example, with five entries,
 * rows 2 and 3 are order cards and row 4 is view-all.
 */
public class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Used as partner_id or retailer_id in every order query and bundle here. A negative value
     * marks a retailer created offline, which the constructor treats specially.
     */
    private int retailer_id;
    private int beatplanid;
    private int beatscheduleid;
    private int territoryid;
    /**
     * Retailer coordinates. showProductSelector treats either one being exactly 0 as an unset
     * location.
     */
    private double partner_latitude;
    private double partner_longitude;
    private List<OEDataRow> orderlist;
    /**
     * Arguments of the calling screen. They are read only for unscheduled_visit, visit_id,
     * vc_type, checked_id and virtual_call, and are handed unchanged to the history page.
     */
    Bundle ordersBundle;
    boolean allowActivity;
    boolean allowOrder;
    boolean allowOnlyReturn;
    /**
     * Passed on as retailer_mid to the product selector and to the no-order form.
     */
    String retailermid;
    /**
     * Set to "Retailer" in takeOrder before the order flow starts, and copied into the selector
     * bundle.
     */
    private String comment;
    /**
     * paymentMode is filled once from the retailer row and then reused. selectedPaymentMode holds
     * the popup choice; being a field, it keeps the last choice across popups until the spinner
     * reports a new one.
     */
    String paymentMode, selectedPaymentMode;

    /**
     * Loaded once in the constructor and stays null if that lookup throws. Supplies payment_mode
     * for the order badges and the payment-mode flow.
     */
    OEDataRow retailerRow;
    boolean variantProductSelector;
    Bundle bundle;
    /**
     * Module switches read once at construction. When one is off, the matching delivery or
     * pending-payment badge is hidden on order cards.
     */
    boolean feature_payment, feature_delivery;


    /**
     * Takes the visit context plus the three permission flags. allowActivity may be overridden
     * below for offline retailers, whatever the caller passed.
     */
    public OrdersAdapter(
            Context context,
            int retailer_id,
            String retailer_mid,
            int beatPlanId,
            int beatScheduleId,
            int territoryId,
            double latitude,
            double longitude,
            List<OEDataRow> orderlist,
            Bundle ordersBundle,
            boolean allowOrder, boolean allowActivity, boolean allowOnlyReturn) {
        this.context = context;
        this.retailer_id = retailer_id;
        beatplanid = beatPlanId;
        beatscheduleid = beatScheduleId;
        territoryid = territoryId;
        partner_latitude = latitude;
        partner_longitude = longitude;
        this.orderlist = orderlist;
        this.ordersBundle = ordersBundle;
        this.allowActivity = allowActivity;
        this.allowOrder = allowOrder;
        this.allowOnlyReturn = allowOnlyReturn;
        retailermid = retailer_mid;
        // A failed lookup is only printed, and the adapter is still built with retailerRow left
        // null.
        try {
            retailerRow = (new RetailerDB(context)).select(retailer_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        feature_payment = ModulesConfig.IsInstalled("feature_sale_payment", context);
        feature_delivery = ModulesConfig.IsInstalled("feature_order_delivery", context);

        // Offline-created retailers only allow activities when the feature is enabled
        if (retailer_id < 0)
            if (ModulesConfig.IsInstalled("feature_create_offline_retailer", context)) {
                this.allowActivity = true;
            } else {
                this.allowActivity = false;
            }
    }

    /**
     * View types come from getItemViewType: 0 is take-order, 3 is no-order, 2 is view-all, and
     * anything else (1 in practice) is an order card. VHItem then looks up only the views of that
     * layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        if (viewType == 0)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_take_order, parent, false);
        else if (viewType == 3)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_no_order, parent, false);
        else if (viewType == 2)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        else
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_order, parent, false);
        return new VHItem(v, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {

            if (position == 0) {
                // The take-order card shows only when both activities and orders are allowed.
                // Otherwise it is hidden and given 0x0 layout params, so the collapsed row leaves
                // no gap.
                if (allowActivity && allowOrder) {
                    ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                } else {
                    ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                    ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                }

                ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Any failure in the order chain is printed; the tap then simply does
                            // nothing further.
                            takeOrder();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if (position == 1) {

                // Hidden when activities are not allowed or when the no-order feature is turned
                // off. In either case the size is forced to 0x0 as well.
                if (!allowActivity) {
                    ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                    ((VHItem) holder).btl_card_view.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                } else if (ModulesConfig.IsInstalled("feature_disable_no_order", context)) {
                    ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                    ((VHItem) holder).btl_card_view.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                } else {
                    ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                }

                ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            noOrder();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (position < getItemCount() - 1) {
                // Middle rows resolve the list entry's mid to a stored order of type S. The list
                // entry supplies amounts, dates and statuses, while the stored order supplies its
                // id, approval flag and state.
                OEDataRow order = ComboCartObject.GetOrderFromMID(context, orderlist.get(position).getString("mid"), "S");
                if (order != null) {

                    if (orderlist.get(position).getString("action_type").equals("Order")) {
                        // The stored order's id is placed straight into the where clause to fetch
                        // its lines.
                        List<OEDataRow> orderLines = new OrderItemDB(context).selectRaw(" product_uom_qty !=0 and order_id = " + order.getInt("id"));
                        ((VHItem) holder).layoutSaleOrder.setVisibility(View.VISIBLE);
                        ((VHItem) holder).layoutZeroOrder.setVisibility(View.GONE);
                        ((VHItem) holder).layoutOrder.setVisibility(View.VISIBLE);
                        ((VHItem) holder).iconsLayout.setVisibility(View.VISIBLE);
                        ((VHItem) holder).restoreDefaultColors();
                        // The shown total includes tax: amount_total 100 and tax_source 18 are
                        // displayed as 118, after roundConfig rounding.
                        double orderAmount = orderlist.get(position).getDouble("amount_total") + orderlist.get(position).getDouble("tax_source");
                        // A sale shows the amount. A return shows it in pink. A replace shows the
                        // word REPLACE in yellow instead of an amount. Any other type shows its
                        // name upper-cased, and a row without order_type shows the amount.
                        if (orderlist.get(position).hasField("order_type")) {
                            if (orderlist.get(position).getString("order_type").equalsIgnoreCase("sale")) {
                                ((VHItem) holder).tvOrderAmount.setText("" + MathHelper.roundConfig("" + orderAmount));
                            } else if (orderlist.get(position).getString("order_type").equalsIgnoreCase("return")) {
                                ((VHItem) holder).tvOrderAmount.setText("" + MathHelper.roundConfig("" + orderAmount));
                                ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.pinkProgress));
                            } else if (orderlist.get(position).getString("order_type").equalsIgnoreCase("replace")) {
                                ((VHItem) holder).tvOrderAmount.setText(orderlist.get(position).getString("order_type").toUpperCase());
                                ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.yellowProgress));
                            } else {
                                ((VHItem) holder).tvOrderAmount.setText(orderlist.get(position).getString("order_type").toUpperCase());
                            }
                        } else {
                            ((VHItem) holder).tvOrderAmount.setText("" + MathHelper.roundConfig("" + orderAmount));
                        }
                        // Only lines with a nonzero quantity are counted, and a count of zero is
                        // shown as well.
                        ((VHItem) holder).tvTotalOrderLines.setText(Integer.toString(orderLines.size()));
                        // Prefers device_time and falls back to date_order only when the entry has
                        // no device_time field. The interval from OEDate.getInterval is shown with
                        // " ago" appended.
                        if(orderlist.get(position).hasField("device_time")){
                            String str = orderlist.get(position).getLocalDateTime("device_time");
                            ((VHItem) holder).tvOrderedDate.setText(OEDate.getInterval(str) + " ago");
                        }else{
                            String str = orderlist.get(position).getLocalDateTime("date_order");
                            ((VHItem) holder).tvOrderedDate.setText(OEDate.getInterval(str) + " ago");
                        }

                        ((VHItem) holder).layoutSaleOrder.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putString("order_mid", orderlist.get(position).getString("mid"));
                                bundle.putString("type", "S");
                                bundle.putBoolean("allowAction", allowActivity);
                                (new AppScope(context)).main().startChildFragment(new ComboCartOrderDetails(), bundle, true);
                            }
                        });
                        // A cancelled order shows only the cancelled mark; the delivery, payment
                        // and confirmation badges are all hidden.
                        if(orderlist.get(position).hasField("state") && orderlist.get(position).getString("state").equalsIgnoreCase("cancel")){
                            ((VHItem) holder).cancelled.setVisibility(View.VISIBLE);
                            ((VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                            ((VHItem) holder).paid.setVisibility(View.GONE);
                            ((VHItem) holder).delivered.setVisibility(View.GONE);
                            ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                            ((VHItem) holder).confirmed.setVisibility(View.GONE);
                        }else{
                            ((VHItem) holder).cancelled.setVisibility(View.GONE);
                            // For delivery, "delivered" shows the tick icon. Any other value, or
                            // no d_status at all, shows the orange Pending Delivery layout with
                            // its text set here.
                            if(orderlist.get(position).hasField("d_status") && orderlist.get(position).getString("d_status").equalsIgnoreCase("delivered")){
                                ((VHItem) holder).delivered.setVisibility(View.VISIBLE);
                                ((VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                            }else{
                                ((VHItem) holder).deliveredLayout.setVisibility(View.VISIBLE);
                                ((VHItem) holder).delivered.setVisibility(View.GONE);
                                ((VHItem) holder).deliveredLayout.setBackgroundResource(R.drawable.ic_orange_pending_delivery);
                                ((VHItem) holder).deliveryText.setText("Pending Delivery");
                            }
                            // For payment, "paid" shows the paid icon; anything else, or a missing
                            // p_status, shows the pending-payment layout.
                            if(orderlist.get(position).hasField("p_status") && orderlist.get(position).getString("p_status").equalsIgnoreCase("paid")){
                                ((VHItem) holder).paid.setVisibility(View.VISIBLE);
                                ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                            }else{
                                ((VHItem) holder).paid.setVisibility(View.GONE);
                                ((VHItem) holder).pendingPaymentLyt.setVisibility(View.VISIBLE);
                            }
                            // For confirmation, approved wins with a blue double tick. Otherwise a
                            // stored state of sale gets a green tick, and any other state shows no
                            // mark.
                            if (order.getBoolean("approved")) {
                                ((VHItem) holder).confirmed.setVisibility(View.VISIBLE);
                                ((VHItem) holder).confirmed.setImageResource(R.drawable.blue_double_tick);
                            } else {
                                if (order.getString("state").equalsIgnoreCase("sale")) {
                                    ((VHItem) holder).confirmed.setVisibility(View.VISIBLE);
                                    ((VHItem) holder).confirmed.setImageResource(R.drawable.green_tick);
                                } else {
                                    ((VHItem) holder).confirmed.setVisibility(View.GONE);
                                }
                            }

                            // Credit retailers and return orders show no payment badge at all.
                            // This overrides the paid or pending choice just made above.
                            if ((retailerRow != null && retailerRow.hasField("payment_mode") && retailerRow.getString("payment_mode").equalsIgnoreCase("credit"))||orderlist.get(position).getString("order_type").equalsIgnoreCase("return")) {
                                ((VHItem) holder).paid.setVisibility(View.GONE);
                                ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                            }
                        }
                        // Applied after the status logic, so the module switches win over it.
                        // feature_payment hides only the pending layout, not the paid icon.
                        if(!feature_delivery){
                            ((VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                        }
                        if(!feature_payment){
                            ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                        }

                        // Card colour, first match wins. A non-empty error gives pink. Otherwise,
                        // an unsynced order with a negative order_id gives green, and an unsynced
                        // one with any other id gives yellow. A synced order gives white. In the
                        // three coloured cases the text and icons turn white so they read on the
                        // background.
                        if (orderlist.get(position).hasField("error") && !orderlist.get(position).getString("error").equalsIgnoreCase("")) {
                            ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_pink);
                            ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                            ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);
                        } else {
                            // Compared against the ordinal of UN_SYNCED, so sync_status must hold
                            // the enum's position as an integer.
                            if (orderlist.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                                if (orderlist.get(position).getInt("order_id") < 0) {
                                    ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_green);
                                    ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                                    ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);
                                } else {
                                    ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_yellow);
                                    ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                                    ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);

                                }
                            } else {
                                ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_white);
                            }
                        }
                    } else {
                        // Reached when the entry's mid has no stored order, so none of the order
                        // views are bound for this row.
                        Toast.makeText(context, "Unable to fetch Order Contact Admin", Toast.LENGTH_SHORT).show();
                    }
                } else if (orderlist.get(position).getString("action_type").equals("No Order")) {
                    ((VHItem) holder).tvZeroOrder.setText(orderlist.get(position).getString("name"));
                    ((VHItem) holder).layoutSaleOrder.setVisibility(View.VISIBLE);
                    ((VHItem) holder).layoutZeroOrder.setVisibility(View.VISIBLE);
                    ((VHItem) holder).layoutOrder.setVisibility(View.GONE);
                    ((VHItem) holder).iconsLayout.setVisibility(View.GONE);
                    ((VHItem) holder).layoutSaleOrder.setOnClickListener(null);
                    ((VHItem) holder).restoreDefaultColors();
                    // No Order rows always take their time from device_time, with no date_order
                    // fallback.
                    String str = orderlist.get(position).getLocalDateTime("device_time");
                    ((VHItem) holder).tvNoOrderDate.setText(OEDate.getInterval(str) + " ago");

                    // Same colour rule as for orders, but based on activity_error,
                    // activity_sync_status and activity_id. The icons are hidden here, so their
                    // filters are left as restoreDefaultColors set them.
                    if (orderlist.get(position).hasField("activity_error") && !orderlist.get(position).getString("activity_error").equalsIgnoreCase("")) {
                        ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_pink);
                        ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                    } else {
                        if (orderlist.get(position).getInt("activity_sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                            if (orderlist.get(position).getInt("activity_id") < 0) {
                                ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_green);
                                ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                                ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                                ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                            } else {
                                ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_yellow);
                                ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                                ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                                ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                            }
                        }else {
                            ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_white);
                        }
                    }
                }
                // Applied after both branches, so date visibility depends only on device_time's
                // value. A null or empty value hides the ordered date.
                if(orderlist.get(position).getString("device_time") == null || "".equals(orderlist.get(position).getString("device_time"))){
                    ((VHItem) holder).tvOrderedDate.setVisibility(View.GONE);
                } else {
                    ((VHItem) holder).tvOrderedDate.setVisibility(View.VISIBLE);
                }
            } else if (position == getItemCount() - 1) {

                ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                    // Opens the history page with the same arguments this screen received.
                    @Override
                    public void onClick(View v) {

                        (new AppScope(context)).main().startChildFragment(new BeatHistoryPage(), ordersBundle, true);
                    }
                });
            }
        }
        catch (Exception e) {
            // A failure while binding is printed, and the row stays only partly bound.
            e.printStackTrace();
        }
    }

    /**
     * Order rows default to 1. Position 1 gives 3 and position 0 gives 0, since position -
     * position is always 0. The last-position check runs after these, so it overrides them: with a
     * list of size 2, position 1 becomes 2 instead of 3.
     */
    @Override
    public int getItemViewType(int position) {
        int viewMode = 1;
        if (position == 1) {
            viewMode = 3;
        } else if (position == 0) {
            viewMode = position - position;
        }
        if (position == getItemCount() - 1) {
            viewMode = 2;
        }
        return viewMode;
    }

    /**
     * The count includes the placeholder entries, so with at least three entries the number of
     * order cards is size minus 3.
     */
    @Override
    public int getItemCount() {
        return orderlist.size();
    }


    /**
     * Replaces the rows and visit context in place. retailerRow, the permission flags,
     * ordersBundle and retailermid keep their constructor values.
     */
    public void setData(Context context, int retailer_id, int beatPlanId, int beatScheduleId, int territoryId,
                        double latitude, double longitude, List<OEDataRow> orderlist) {
        this.context = context;
        // When a list already exists, its contents are refilled rather than the reference
        // replaced, so the adapter keeps reading the same list object.
        if (this.orderlist != null) {
            this.orderlist.clear();
            this.orderlist.addAll(orderlist);
        } else {
            this.orderlist = orderlist;
        }
        this.retailer_id = retailer_id;
        this.beatplanid = beatPlanId;
        this.beatscheduleid = beatScheduleId;
        this.territoryid = territoryId;
        this.partner_latitude = latitude;
        this.partner_longitude = longitude;
        // Forces a full rebind, which reruns all badge and colour logic for every visible row.
        notifyDataSetChanged();
    }


    /**
     * Holds the views of one of the four layouts. Only the fields for its own view type are looked
     * up and the rest stay null, so binding code must match the type chosen by getItemViewType.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        private LinearLayout layoutTakeOrder, layoutOrder;
        private RelativeLayout relAdd;
        private LinearLayout btl_card_view;
        private TextView orderText;
        private LinearLayout layoutAdd;
        private TextView tvOrderAmount;
        private TextView tvTotalOrderLines;
        private TextView tvOrderedDate;
        private TextView tvTotalOrderLinesText;
        private TextView tvNoOrderDate;
        private TextView tvZeroOrder;
        private LinearLayout layoutZeroOrder;
        private LinearLayout layoutSaleOrder;
        private LinearLayout retailer_card_view;
        ImageView paid;
        ImageView confirmed;
        private LinearLayout pendingPaymentLyt;
        private LinearLayout iconsLayout;
        ImageView delivered;
        LinearLayout deliveredLayout;
        TextView deliveryText;
        ImageView cancelled;
        private ColorStateList defaultAmountColor, defaultLinesColor, defaultDateColor, defaultZeroColor, defaultLinesTextColor, defaultNoOrderDateColor;

        private LinearLayout layoutNoOrder;
        private TextView noOrderText;
        private TextView viewAll;

        public VHItem(View v, int viewType) {
            super(v);
            if (viewType == 0) {
                btl_card_view = v.findViewById(R.id.btl_card_view);
                orderText = v.findViewById(R.id.orderText);
                // Button captions come from LabelConfigModel, so the configured wording replaces
                // whatever the layout holds.
                orderText.setText(LabelConfigModel.SecondaryNewOrder);
                layoutAdd = v.findViewById(R.id.layoutTakeOrder);
            } else if (viewType == 1) {
                layoutOrder = v.findViewById(R.id.layoutOrder);
                tvOrderAmount = v.findViewById(R.id.tvOrderAmount);
                tvTotalOrderLines = v.findViewById(R.id.tvTotalOrderLines);
                tvOrderedDate = v.findViewById(R.id.tvOrderedDate);
                tvTotalOrderLinesText = v.findViewById(R.id.tvTotalOrderLinesText);
                tvNoOrderDate = v.findViewById(R.id.tvNoOrderDate);
                tvZeroOrder = v.findViewById(R.id.tvZeroOrder);
                layoutZeroOrder = v.findViewById(R.id.layoutZeroOrder);
                layoutSaleOrder = v.findViewById(R.id.layoutSaleOrder);
                retailer_card_view = v.findViewById(R.id.retailer_card_view);
                paid = v.findViewById(R.id.paid);
                confirmed = v.findViewById(R.id.confirmed);
                pendingPaymentLyt = v.findViewById(R.id.pendingPaymentLyt);
                iconsLayout = v.findViewById(R.id.iconsLayout);
                delivered = v.findViewById(R.id.delivered);
                deliveredLayout = v.findViewById(R.id.deliveredLayout);
                deliveryText = v.findViewById(R.id.deliveryText);
                cancelled = v.findViewById(R.id.cancelled);
                // Colours captured right after inflation are the layout's own.
                // restoreDefaultColors puts them back after a coloured card.
                defaultAmountColor = tvOrderAmount.getTextColors();
                defaultLinesColor = tvTotalOrderLines.getTextColors();
                defaultDateColor = tvOrderedDate.getTextColors();
                defaultZeroColor = tvZeroOrder.getTextColors();
                defaultLinesTextColor = tvTotalOrderLinesText.getTextColors();
                defaultNoOrderDateColor = tvNoOrderDate.getTextColors();
            } else if (viewType == 2) {
                viewAll = v.findViewById(R.id.viewAll);
            } else if (viewType == 3) {
                btl_card_view = v.findViewById(R.id.btl_card_view);
                noOrderText = v.findViewById(R.id.noOrderText);
                noOrderText.setText(LabelConfigModel.SecondaryNoOrder);

            }
        }

        /**
         * Usable only on order-card holders, where all these views exist. It clears the white tint
         * set on the paid and cancelled icons.
         */
        private void restoreDefaultColors() {
            tvOrderAmount.setTextColor(defaultAmountColor);
            tvTotalOrderLines.setTextColor(defaultLinesColor);
            tvOrderedDate.setTextColor(defaultDateColor);
            tvZeroOrder.setTextColor(defaultZeroColor);
            tvTotalOrderLinesText.setTextColor(defaultLinesTextColor);
            tvNoOrderDate.setTextColor(defaultNoOrderDateColor);
            paid.clearColorFilter();
            cancelled.clearColorFilter();
        }
    }


    /**
     * Entry point of the take-order card. It checks the optional audit rules, then today's orders
     * for this retailer, and only then reaches TakeNewOrder or the edit choice.
     */
    private void takeOrder() {
        // Mark-opening rule: every stock audit for this retailer must have a non-draft session
        // started today before an order may be placed.
        if (ModulesConfig.IsInstalled("feature_strict_mark_opening", context)) {
            try {
                String audits = RetailerAuditService.FetchStockAudits(retailer_id, territoryid, false, false, "retailer");
                // FetchStockAudits returns a string whose last character is dropped before it
                // becomes an IN list. A length of 0 or 1 means no audits, and the check passes.
                List<OEDataRow> auditRows = (audits.length() > 1) ? new AuditMasterDB(context).selectRaw("id in (" + audits.substring(0, audits.length() - 1) + ")") : new ArrayList<OEDataRow>();
                boolean mark_opening_not_done = false;
                for (OEDataRow row : auditRows) {
                    // Sessions are matched to today by the local calendar day of start_date.
                    List<OEDataRow> completedAudits = new RetailAuditSessionDB(context).selectRaw(" audit_id = " + row.getInt("id") + " and  outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '" + OEDate.getLocalDay() + "'");
                    // No session today, or any draft session, means opening is not marked. The
                    // first such audit shows the alert and ends takeOrder.
                    if (completedAudits.size() == 0)
                        mark_opening_not_done = true;
                    else if (completedAudits.size() > 0)
                        for (OEDataRow audit : completedAudits) {
                            if (audit.hasField("status") && audit.getString("status").equalsIgnoreCase("draft")) {
                                mark_opening_not_done = true;
                                break;
                            }
                        }
                    if (mark_opening_not_done) {

                        BaseFragment.ShowAlertDialog(context, "Kindly mark opening!", "Kindly mark opening in stock audit before placing " + LabelConfigModel.SecondaryNewOrder);
                        return;

                    }
                }
            } catch (Exception e) {
                // A failure inside the check is printed, and the order flow continues as if the
                // check had passed.
                e.printStackTrace();
            }
        }
        // Closing rule, the reverse of the one above: if any audit has a completed session today
        // for this retailer, no new order may be placed. Here the flag set true means a completed
        // audit was found.
        if (ModulesConfig.IsInstalled("feature_strict_audit_closing", context)) {
            try {
                String audits = RetailerAuditService.FetchStockAudits(retailer_id, territoryid, false, false, "retailer");
                List<OEDataRow> auditRows = (audits.length() > 1) ? new AuditMasterDB(context).selectRaw("id in (" + audits.substring(0, audits.length() - 1) + ")") : new ArrayList<OEDataRow>();
                boolean mark_opening_not_done = false;
                for (OEDataRow row : auditRows) {
                    List<OEDataRow> completedAudits = new RetailAuditSessionDB(context).selectRaw(" status = 'completed' and  audit_id = " + row.getInt("id") + " and  outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '" + OEDate.getLocalDay() + "'");
                    if (completedAudits.size() > 0)
                        mark_opening_not_done = true;
                    if (mark_opening_not_done) {

                        BaseFragment.ShowAlertDialog(context, "Can not place " + LabelConfigModel.SecondaryNewOrder + "!", "Cannot place " + LabelConfigModel.SecondaryNewOrder + " after completing stock audit.");
                        return;

                    }
                }
            } catch (Exception e) {
                // As above, a failure is printed and the flow goes on.
                e.printStackTrace();
            }
        }
        variantProductSelector = ModulesConfig.IsInstalled("feature_product_variants", context);

        try {
            // Today's non-cancelled orders for this retailer, matched by the local day of
            // date_order.
            List<OEDataRow> orders = new OrdersDB(context).selectRaw(" partner_id=" + retailer_id + " and state!='cancel' and strftime('%Y-%m-%d',date(date_order,'localtime')) = '" + OEDate.getLocalDay() + "'");
            comment = "Retailer";
            boolean exists = false;
            if (orders.size() > 0) {
                exists = true;
                // Exactly one order that is not delivered, confirmed or cancelled offers a choice
                // between edit and new. Two or more orders, or one that is finalised, show the
                // count and offer only a new order. For example, two orders today give "Already 2
                // ...".
                if ((orders.size() == 1) &&
                        !orders.get(0).getString("d_status").equalsIgnoreCase("delivered") &&
                        !orders.get(0).getString("state").equalsIgnoreCase("confirmed") &&
                        !orders.get(0).getString("state").equalsIgnoreCase("cancelled"))
                             EditOrtakeNewOrder(orders.get(0));
                else
                    BaseFragment.ShowCustomAlertDialog(context, LabelConfigModel.SecondaryNewOrder + " Already Taken",
                            "Already " + orders.size() + " " + LabelConfigModel.SecondaryNewOrder + " have been placed for this retailer today. To edit those " + LabelConfigModel.SecondaryNewOrder + " kindly go to the " + LabelConfigModel.SecondaryNewOrder + " screen",
                            "NEW " + LabelConfigModel.SecondaryNewOrder, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                         TakeNewOrder();
                                }
                            }, "CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

            }

            // allowActivity is checked here only when no order exists today; the dialog paths
            // above lead to TakeNewOrder without this test.
            if (!exists) {
                if (allowActivity) {
                    TakeNewOrder();
                } else
                    BaseFragment.ShowAlertDialog(context, "Not Allowed", "Cannot take orders.");

            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Asks whether to change today's open order or start another. NEW continues into TakeNewOrder;
     * EDIT hands the existing row to the edit popup in OrdersList.
     */
    public void EditOrtakeNewOrder(final OEDataRow oldorderdata) {
        BaseFragment.ShowCustomAlertDialog(context, LabelConfigModel.SecondaryNewOrder + " Already Taken",
                LabelConfigModel.SecondaryNewOrder + " has already been placed for this retailer.Do you want to edit this " + LabelConfigModel.SecondaryNewOrder + " or place new " + LabelConfigModel.SecondaryNewOrder + "?",
                true, "NEW " + LabelConfigModel.SecondaryNewOrder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TakeNewOrder();
                    }
                }, "EDIT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        OrdersList.ShowEditorderPopUp(context, oldorderdata);

                    }
                });
    }

    /**
     * With scheduled orders switched on, a visit whose beat schedule id is 0 stops here. Otherwise
     * the retailer stock check runs. Its prompt is advisory: OK goes to stock entry, while Cancel
     * still continues to ValidationCheck.
     */
    public void TakeNewOrder() {
        if (ModulesConfig.IsInstalled("feature_scheduled_orders", context) && beatscheduleid == 0)
            BaseFragment.ShowAlertDialog(context, "No Schedule!", "Kindly schedule a beat before taking order.");
        else {
            try {
                boolean validated = RetailerDB.checkRetailerStockUpdated(context, retailer_id);
                if (validated)
                    ValidationCheck();
                else {
                    BaseFragment.ShowCustomAlertDialog(context, "Update Stock", "Kindly Update Retailer Stocks Before Performing Activities", "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateRetailerStock();
                        }
                    }, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                ValidationCheck();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in the stock check or the steps it triggers directly ends here with
                // a long toast.
                Toast.makeText(context, "Failed to validate territory and distribtor - Contact Support Team.", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Chooses the supplier or distributor for the order. Business groups take priority, then the
     * territory, then a default of 0. One candidate goes straight to StartProductSelector and
     * several open the chooser popup.
     */
    private void ValidationCheck() throws Exception {

        if (ModulesConfig.IsInstalled("feature_business_groups", context)) {
            DistributorRetailerRelDB relDB = new DistributorRetailerRelDB(context);
            List<OEDataRow> distributors = relDB.selectRaw("customer_id=" + retailer_id);
            List<Integer> supplier_ids = new ArrayList<>();
            List<Integer> userBG = OEUser.current(context).getBusinessGroupList();
            // Keeps each supplier once, and only from links whose bg_id is among the user's
            // groups. For example, links (bg 1, supplier 5), (bg 1, supplier 5) and (bg 2,
            // supplier 9), with user groups [1], give [5].
            for (OEDataRow row : distributors) {
                if (row.hasField("bg_id") &&
                        userBG.contains(row.getInt("bg_id")) &&
                        row.hasField("supplier_id") && !supplier_ids.contains(row.getInt("supplier_id")))
                    supplier_ids.add(row.getInt("supplier_id"));
            }
            // No supplier stops the flow with an alert, unlike the territory path below, which
            // falls back to 0.
            if (supplier_ids.size() == 0) {
                BaseFragment.ShowAlertDialog(context, "No Supplier", "There are no suppliers mapped for your business groups");
            } else if (supplier_ids.size() == 1) {
                StartProductSelector(supplier_ids.get(0));
            } else {
                ShowDistributorSelectionPopupV2(supplier_ids);
            }
        } else if (territoryid != 0) {
            // Without business groups, the distributors come from the territory's active product
            // mappings.
            TerritoryProductDB terrdb = new TerritoryProductDB(context);
            List<Integer> distributor_ids = new ArrayList<>();
            try {

                // DISTINCT keeps each distributor once. A query failure is printed and leaves the
                // list empty.
                Cursor cursor = terrdb.RawQuery("SELECT distinct distributor_id FROM territory_product WHERE active='true' and territory_id = " + territoryid);
                if (cursor.moveToFirst())
                    do {
                        distributor_ids.add(cursor.getInt(cursor.getColumnIndex("distributor_id")));
                    } while (cursor.moveToNext());
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Zero distributors starts the selector with distributor 0, one is used directly, and
            // several open the chooser.
            if (distributor_ids.size() == 0) {
                StartProductSelector(0);
            } else if (distributor_ids.size() == 1) {
                StartProductSelector(distributor_ids.get(0));
            } else {
                ShowDistributorSelectionPopupV2(distributor_ids);
            }
        } else {
            StartProductSelector(0);
        }
    }

    /**
     * Builds the argument bundle for the product flow. It then routes the bundle through the
     * payment-mode popup or the invoice-supplier check, or straight to showProductSelector.
     */
    private void StartProductSelector(int distributorId) {

        // Read from retailerRow only while the field is still null; later calls reuse the stored
        // value.
        if (paymentMode == null && retailerRow.hasField("payment_mode"))
            paymentMode = retailerRow.getString("payment_mode");

        Bundle bundle = new Bundle();
        bundle.putInt("partner_id", retailer_id);
        bundle.putBoolean("allowOnlyReturn", allowOnlyReturn);
        bundle.putString("retailer_mid", retailermid);
        bundle.putInt("beat_plan_id", beatplanid);
        bundle.putInt("beat_schedule_id", beatscheduleid);
        bundle.putInt("territory_id", territoryid);
        bundle.putInt("distributor_id", distributorId);
        bundle.putString("comment", comment);
        bundle.putString("payment_mode", paymentMode);
        bundle.putInt("team_id", OEUser.current(context).getDefaultTeam());
        // Visit context is copied from the screen arguments. unscheduled_visit defaults to false
        // and visit_id to 0, while vc_type, checked_id and virtual_call are added only when
        // present.
        if (ordersBundle.containsKey("unscheduled_visit")) {
            bundle.putBoolean("unscheduled_visit", ordersBundle.getBoolean("unscheduled_visit"));
        } else {
            bundle.putBoolean("unscheduled_visit", false);
        }
        if (ordersBundle.containsKey("visit_id")) {
            bundle.putInt("visit_id", ordersBundle.getInt("visit_id"));

        } else {
            bundle.putInt("visit_id", 0);
        }

        if (ordersBundle.containsKey("vc_type")) {
            bundle.putString("vc_type", ordersBundle.getString("vc_type"));
        }

        if (ordersBundle.containsKey("checked_id")) {
            bundle.putBoolean("checked_id", ordersBundle.getBoolean("checked_id"));
        }

        if (ordersBundle.containsKey("virtual_call")) {
            bundle.putBoolean("virtual_call", ordersBundle.getBoolean("virtual_call"));
        }

        // For van sales, the current user's own distributor record supplies inv_supplier_id, when
        // that record has a supplier_id field.
        if (ModulesConfig.IsInstalled("role_vansales", context)) {
            try {
                List<OEDataRow> distributor = new DistributorDB(context).selectRaw("id = " + OEUser.current(context).getPartnerId());

                if (distributor.size() > 0 && distributor.get(0).hasField("supplier_id")) {
                    bundle.putInt("inv_supplier_id", distributor.get(0).getM2ORecord("supplier_id").getID());
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (ModulesConfig.IsInstalled("role_vansales", context)) {
            try {
                // The first van-sale run for this user, active and scheduled for today, must be in
                // the started state. Its mid is then passed on. A run in any other state, or no
                // run at all, stops the flow with an alert.
                List<OEDataRow> vansale = new VanSaleDB(context).selectRaw("user_id = " + OEUser.current(context).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                if (vansale.size() > 0) {
                    if (vansale.get(0).hasField("state") && vansale.get(0).getString("state").equalsIgnoreCase("started")) {
                        bundle.putString("vansale_mid", vansale.get(0).getString("mid"));
                    } else {
                        BaseFragment.ShowAlertDialog(context, "Oops!", "Cannot place order before starting / after ending your day.");
                        return;
                    }
                } else {
                    BaseFragment.ShowAlertDialog(context, "Sync Error", "Kindly perform master sync and try again or Contact Admin/support team.");
                    return;
                }

            } catch (Exception e) {
                // A failure in either van-sale lookup is printed, and the flow continues without
                // those keys.
                e.printStackTrace();
            }
        }

        // Uses contains rather than equals, so a mode such as cash_and_credit also opens the
        // popup.
        if (ModulesConfig.IsInstalled("feature_override_credit_payment_mode", context) &&
                (retailerRow.hasField("payment_mode") && retailerRow.getString("payment_mode").contains("credit"))) {
            showPaymentModePopup(bundle);
        } else {
            // With the invoice-supplier feature on, a single or chosen supplier replaces any
            // inv_supplier_id set earlier by the van-sale step.
            if (ModulesConfig.IsInstalled("feature_secondary_select_invoice_supplier", context))
                ValidateInvoiceSupplier(bundle);
            else
                showProductSelector(bundle);
        }

    }

    /**
     * Lets the user override a credit retailer's payment mode for this order only. Confirm writes
     * the choice into the bundle and continues the same routing as StartProductSelector.
     */
    private void showPaymentModePopup(Bundle bundle) {
        List<SpinnerObject> vcModeList = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popup = inflater.inflate(R.layout.payment_mode_selection_popup, null);
        Spinner spn_distributor = popup.findViewById(R.id.spn_vc_mode);
        final PopupWindow dpopup = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        try {
            // There are two fixed choices: spinner id 0 is Credit and id 1 is Cash.
            SpinnerObject token_arg = new SpinnerObject(0, "Credit");
            SpinnerObject token_arr = new SpinnerObject(1, "Cash");
            vcModeList.add(token_arg);
            vcModeList.add(token_arr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<SpinnerObject> vcadapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, vcModeList);
        spn_distributor.setAdapter(vcadapter);
        Button btn_add_distributor = popup.findViewById(R.id.confirm);
        spn_distributor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Credit maps to cash_and_credit and Cash maps to cash. These strings replace
                // payment_mode in the bundle on confirm.
                if (vcModeList.get(position).getValue().toLowerCase().equalsIgnoreCase("credit"))
                    selectedPaymentMode = "cash_and_credit";
                else
                    selectedPaymentMode = "cash";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_add_distributor.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // If the spinner has never reported a selection, the retailer's own payment_mode
                // is kept.
                if(selectedPaymentMode == null)
                    selectedPaymentMode = retailerRow.getString("payment_mode");
                bundle.putString("payment_mode", selectedPaymentMode);
                if (ModulesConfig.IsInstalled("feature_secondary_select_invoice_supplier", context))
                    ValidateInvoiceSupplier(bundle);
                else
                    showProductSelector(bundle);
                // The popup is dismissed after the next step has been started.
                dpopup.dismiss();
            }
        });
        Button btn_add_distributor_cancel = popup.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_add_distributor_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                dpopup.dismiss();
            }
        });
        // Focusable with outside touch, so a tap outside closes the popup like Cancel does.
        dpopup.setOutsideTouchable(true);
        dpopup.setFocusable(true);
        // Any dismissal, by button or by outside touch, clears the dim set below.
        dpopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(context)).main().mainframe.getForeground().setAlpha(0);
            }
        });
        final MainActivity main = (new AppScope(context)).main();
        // Dims the main frame's foreground to 220 of 255 while the popup is open.
        main.mainframe.getForeground().setAlpha(220);
        // Shown through post, so the popup is placed by a runnable queued on the drawer layout
        // rather than during this call.
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                dpopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Suppliers linked to the logged-in user's partner decide the invoice supplier. None continues
     * without one, one is set directly, and several open the chooser.
     */
    private void ValidateInvoiceSupplier(Bundle bundle) {
        try {
            List<OEDataRow> distributors = new DistributorSupplierRelDB(context).selectRaw("customer_id = " + OEUser.current(context).getPartnerId());
            if (distributors.size() > 0) {

                if (distributors.size() == 1) {
                    bundle.putInt("inv_supplier_id", distributors.get(0).getInt("supplier_id"));
                    showProductSelector(bundle);
                } else {
                    SelectInvoiceSupplier(bundle);
                }

            } else {
                showProductSelector(bundle);

            }
        } catch (Exception e) {
            // Failures are printed and the flow stops at a short toast, without opening the
            // product screen.
            e.printStackTrace();
            Toast.makeText(context, "Error Whi", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooser for the invoice supplier. Confirm stores the chosen supplier_id and bg_id in the
     * bundle and continues to showProductSelector.
     */
    private void SelectInvoiceSupplier(Bundle bundle) {
        List<SpinnerObject> spinnerObjects = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popup = inflater.inflate(R.layout.distributor_selector_popup, null);
        Spinner spn_distributor = popup.findViewById(R.id.spn_distributor);
        TextView popup_title = (TextView) popup.findViewById(R.id.popup_title);
        popup_title.setText("Select Invoice Supplier");
        PopupWindow dpopup = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        try {
            List<OEDataRow> customerSupplierRows = new ArrayList<>();
            DistributorDB terrdb = new DistributorDB(context);
            // The WHERE test on rd.active drops supplier links that have no active distributor
            // record, so the left join acts as an inner join.
            String selectSupplier = "select csr.supplier_id, rd.name,csr.bg_id from customer_supplier_rel csr "
                    + " left join res_distributor rd on rd.id = csr.supplier_id"
                    + " where rd.active='true' and  csr.customer_id = " + OEUser.current(context).getPartnerId();
            Cursor cursor = terrdb.RawQuery(selectSupplier);
            if (cursor.moveToFirst()) {
                // Spinner ids are indexes into customerSupplierRows
                int i = 0;
                do {
                    OEDataRow row = new OEDataRow();
                    row.put("supplier_id", cursor.getInt(0));
                    row.put("name", cursor.getString(1));
                    row.put("bg_id", cursor.getInt(2));
                    customerSupplierRows.add(row);
                    spinnerObjects.add(new SpinnerObject(i, cursor.getString(1)));
                    i++;
                } while (cursor.moveToNext());
                cursor.close();

            } else {
                // With no usable supplier a warning shows and the popup is never opened.
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!")
                        .show();
                cursor.close();
                return;
            }
            ArrayAdapter<SpinnerObject> spinnerAdapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, spinnerObjects);
            spn_distributor.setAdapter(spinnerAdapter);
            Button btn_add_distributor = popup.findViewById(R.id.btn_add_distributor_to_report);
            btn_add_distributor.setText("SET SUPPLIER");

            ImageView imgD = (ImageView) popup.findViewById(R.id.spn_distributor_image);
            imgD.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_distributor));
            imgD.setPadding(5, 5, 5, 5);
            btn_add_distributor.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        // The spinner id is an index into customerSupplierRows; that row supplies
                        // both supplier_id and bg_id.
                        int index = (Integer) ((SpinnerObject) spn_distributor.getSelectedItem()).getId();
                        OEDataRow row = customerSupplierRows.get(index);
                        bundle.putInt("inv_supplier_id", row.getInt("supplier_id"));
                        bundle.putInt("bg_id", row.getInt("bg_id"));
                        showProductSelector(bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Some Error Occured", Toast.LENGTH_LONG).show();
                    }

                    // Dismissed even after an error, so the user must start again from the
                    // take-order card.
                    dpopup.dismiss();
                }
            });
            Button btn_add_distributor_cancel = popup.findViewById(R.id.btn_add_distributor_to_report_cancel);
            btn_add_distributor_cancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    dpopup.dismiss();
                }
            });

            dpopup.setOutsideTouchable(true);
            dpopup.setFocusable(true);
            dpopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    (new AppScope(context)).main().mainframe.getForeground().setAlpha(0);
                }
            });
            final MainActivity main = (new AppScope(context)).main();
            main.mainframe.getForeground().setAlpha(220);
            main.mDrawerLayout.post(new Runnable() {
                public void run() {
                    dpopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Last gate before products. It may offer to set a missing retailer location first, then opens
     * the recommendation list when this retailer has stored recommendations, or the combo product
     * selector otherwise.
     */
    private void showProductSelector(Bundle bundle) {

        // Either coordinate being exactly 0 counts as unset, so latitude 12.9 with longitude 0
        // still prompts.
        if (ModulesConfig.IsInstalled("feature_edit_retailer", context) && (partner_latitude == 0 || partner_longitude == 0)) {
            BaseFragment.ShowCustomAlertDialog(context, "Retailer Location Not Set",
                    "Do you want to set the retailer location ?",
                    "YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This inner bundle carries only the retailer id and the nonzero beat
                            // ids for the location screen. On YES the order bundle built earlier
                            // is not used.
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", retailer_id);
                            if (beatplanid != 0)
                                bundle.putInt("beat_plan_id", beatplanid);

                            if (beatscheduleid != 0)
                                bundle.putInt("beat_schedule_id", beatscheduleid);

                            (new AppScope(context)).main().startChildFragment(new RetailerStage3(), bundle, true);
                        }
                    }, "NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // NO continues to the same recommendation routing as below, using the
                            // order bundle.
                            if (ModulesConfig.IsInstalled("feature_brand_recommendation", context) && !ModulesConfig.IsInstalled("feature_bypass_recommended_products", context)) {
                                try {
                                    List<OEDataRow> recommendation = new RetailerProductRecommendationDB(context).selectRaw("retailer_id = " + retailer_id);
                                    if (recommendation.size() > 0) {
                                        (new AppScope(context)).main().startChildFragment(new RetailerProductRecommendationList(), bundle, false);
                                    } else {
                                        (new AppScope(context)).main().startDetailFragment(new SecondaryComboProductSelector(), bundle);
                                    }
                                } catch (Exception e) {
                                    // Database errors are rethrown unchecked.
                                    throw new RuntimeException(e);
                                }

                            } else {
                                (new AppScope(context)).main().startDetailFragment(new SecondaryComboProductSelector(), bundle);
                            }
                        }
                    });

        } else {
            // Recommendations apply only when brand recommendation is on and bypass is off.
            if (ModulesConfig.IsInstalled("feature_brand_recommendation", context) && !ModulesConfig.IsInstalled("feature_bypass_recommended_products", context)) {
                try {
                    List<OEDataRow> recommendation = new RetailerProductRecommendationDB(context).selectRaw("retailer_id = " + retailer_id);
                    if (recommendation.size() > 0) {
                        // This path also passes the permission flags on to the recommendation
                        // list.
                        bundle.putBoolean("allowActivity", allowActivity);
                        bundle.putBoolean("allowOrder", allowOrder);
                        (new AppScope(context)).main().startChildFragment(new RetailerProductRecommendationList(), bundle, false);
                    } else {
                        (new AppScope(context)).main().startDetailFragment(new SecondaryComboProductSelector(), bundle);
                    }
                } catch (Exception e) {
                    // As in the NO path, database errors are rethrown unchecked.
                    throw new RuntimeException(e);
                }

            } else {
                (new AppScope(context)).main().startDetailFragment(new SecondaryComboProductSelector(), bundle);
            }
        }
    }

    /**
     * Opens the retailer stock entry screen with the beat, retailer and territory ids.
     * unscheduled_visit is copied from the screen arguments and defaults to false.
     */
    public void UpdateRetailerStock() {

        Bundle bundle = new Bundle();
        bundle.putInt("beat_plan_id", beatplanid);
        bundle.putInt("retailer_id", retailer_id);
        bundle.putInt("beat_schedule_id", beatscheduleid);
        bundle.putInt("territory_id", territoryid);

        if (ordersBundle.containsKey("unscheduled_visit")) {
            bundle.putBoolean("unscheduled_visit", ordersBundle.getBoolean("unscheduled_visit"));
        } else {
            bundle.putBoolean("unscheduled_visit", false);
        }

        (new AppScope(context)).main().startChildFragment(new RetailerProductStockList(), bundle, true);
    }


    /**
     * Chooser among several distributors. Confirm passes the chosen distributor id back into
     * StartProductSelector, and the flow continues from there.
     */
    public void ShowDistributorSelectionPopupV2(List<Integer> distributorIds) {
        List<SpinnerObject> spinnerObjects = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popup = inflater.inflate(R.layout.distributor_selector_popup, null);
        Spinner spn_distributor = popup.findViewById(R.id.spn_distributor);
        PopupWindow dpopup = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        try {
            DistributorDB terrdb = new DistributorDB(context);
            // List.toString gives "[3, 7]", and stripping the brackets leaves "3, 7" for the IN
            // list. Only active distributors are kept.
            Cursor cursor = terrdb.RawQuery("select id,name from res_distributor where active='true' and id IN (" + distributorIds.toString().replace("[", "").replace("]", "") + ")");
            if (cursor.moveToFirst()) {
                do {
                    // Spinner ids here are distributor ids, not indexes.
                    spinnerObjects.add(new SpinnerObject(cursor.getInt(0), cursor.getString(1)));
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                // When none of the ids is an active distributor, a warning shows and the popup is
                // not opened.
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!")
                        .show();
                cursor.close();
                return;
            }
        } catch (Exception e) {
            // A query failure is printed and the popup still opens, with an empty spinner.
            e.printStackTrace();

        }
        ArrayAdapter<SpinnerObject> spinnerAdapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, spinnerObjects);
        spn_distributor.setAdapter(spinnerAdapter);
        Button btn_add_distributor = popup.findViewById(R.id.btn_add_distributor_to_report);
        btn_add_distributor.setText("TAKE ORDER");

        ImageView imgD = (ImageView) popup.findViewById(R.id.spn_distributor_image);
        imgD.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_distributor));
        imgD.setPadding(5, 5, 5, 5);
        btn_add_distributor.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The selected item's id is the distributor id loaded above.
                    int index = (Integer) ((SpinnerObject) spn_distributor.getSelectedItem()).getId();
                    StartProductSelector(index);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Some Error Occured", Toast.LENGTH_LONG).show();
                }

                dpopup.dismiss();
            }
        });
        Button btn_add_distributor_cancel = popup.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_add_distributor_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                dpopup.dismiss();
            }
        });
        dpopup.setOutsideTouchable(true);
        dpopup.setFocusable(true);
        dpopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                (new AppScope(context)).main().mainframe.getForeground().setAlpha(0);
            }
        });
        final MainActivity main = (new AppScope(context)).main();
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                dpopup.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

            }
        });
    }


    /**
     * Entry point of the no-order card. It requires allowActivity and a beat, then the same
     * advisory stock check as ordering, before opening the no-order form.
     */
    private void noOrder() {
        if (allowActivity) {
            // Both beat ids being 0 means the retailer is not on today's beat, so the activity is
            // refused. Unlike ordering, this check does not depend on a feature switch.
            if (beatplanid == 0 && beatscheduleid == 0)
                BaseFragment.ShowAlertDialog(context, "Invalid Activity", "Cannot perform this activity for a " + LabelConfigModel.Retailer + " that is not part of todays scheduled beat.");
            else {
                try {
                    boolean validated = RetailerDB.checkRetailerStockUpdated(context, retailer_id);
                    if (validated) {
                        // The form gets the retailer, beat ids and visit context.
                        // unscheduled_visit defaults to false and visit_id to 0 when absent.
                        Bundle bundle = new Bundle();
                        bundle.putInt("retailer_id", retailer_id);
                        bundle.putString("retailer_mid", retailermid);
                        bundle.putInt("beat_plan_id", beatplanid);

                        bundle.putInt("beat_schedule_id", beatscheduleid);
                        if (ordersBundle.containsKey("unscheduled_visit")) {
                            bundle.putBoolean("unscheduled_visit", ordersBundle.getBoolean("unscheduled_visit"));
                        } else {
                            bundle.putBoolean("unscheduled_visit", false);
                        }
                        if (ordersBundle.containsKey("visit_id")) {
                            bundle.putInt("visit_id", ordersBundle.getInt("visit_id"));

                        } else {
                            bundle.putInt("visit_id", 0);
                        }
                        (new AppScope(context)).main().startDetailFragment(new BeatOrderDetails(), bundle);
                    } else {
                        // The stock prompt is advisory here too: OK goes to stock entry, while
                        // Cancel builds the same bundle and opens the no-order form anyway.
                        BaseFragment.ShowCustomAlertDialog(context, "Update Stock", "Kindly Update Retailer Stocks Before Performing Activities", "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UpdateRetailerStock();
                            }
                        }, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("retailer_id", retailer_id);
                                    bundle.putString("retailer_mid", retailermid);
                                    bundle.putInt("beat_plan_id", beatplanid);

                                    bundle.putInt("beat_schedule_id", beatscheduleid);
                                    if (ordersBundle.containsKey("unscheduled_visit")) {
                                        bundle.putBoolean("unscheduled_visit", ordersBundle.getBoolean("unscheduled_visit"));
                                    } else {
                                        bundle.putBoolean("unscheduled_visit", false);
                                    }

                                    if (ordersBundle.containsKey("visit_id")) {
                                        bundle.putInt("visit_id", ordersBundle.getInt("visit_id"));
                                    } else {
                                        bundle.putInt("visit_id", 0);
                                    }
                                    (new AppScope(context)).main().startDetailFragment(new BeatOrderDetails(), bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the stock check or form launch ends here with a long toast.
                    Toast.makeText(context, "Failed to validate territory and distribtor - Contact Support Team.", Toast.LENGTH_LONG).show();
                }
            }
        } else
            BaseFragment.ShowAlertDialog(context, "Not Allowed", "Cannot perform this activity . . .");


    }

}
