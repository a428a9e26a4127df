/*
 * Feeds a RecyclerView that shows a retailer's recent supplied orders and no-order visits, with a
 * take-order card at the top and a view-all link at the bottom, and drives the flow that starts a
 * new secondary order. Binding reads each middle row, looks up its combo-cart order and partner,
 * and sets the amount, age, status icons and a card colour taken from error and sync state.
 * Tapping the top card runs takeOrder, which passes schedule, stock, business-group and van-sale
 * checks. It may then ask for a payment mode and a location, and finally opens the product
 * selector with a bundle built from the adapter's beat, territory and visit fields. Popups dim the
 * main frame's foreground while open and reset it on dismiss.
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
import com.renroza.salesdiary.RetailerStock.RetailerProductStockList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatorders.BeatOrderDetails;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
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
 * Item count equals orderlist.size(). Position 0 and the last position are drawn as the take-order
 * card and the view-all link, so the orderlist entries at those two indexes are never shown, and
 * only indexes 1 to size-2 are bound as order rows.
 */
public class SuppliedOrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private String comment;
    /**
     * retailer_id is the retailer whose orders are listed. It is also sent as distributor_id and
     * used as supplier_id when looking up customers to supply. A value of 0 in beatplanid or
     * beatscheduleid is treated below as no beat plan or schedule.
     */
    private int retailer_id, beatplanid, beatscheduleid, territoryid;
    private double partner_latitude, partner_longitude;
    private List<OEDataRow> orderlist;
    String retailermid;
    /**
     * selectedPaymentMode holds the choice from the payment-mode popup and paymentMode the
     * retailer's default. Both are fields, so once set they carry over to every later order
     * started through this adapter instance.
     */
    String selectedPaymentMode,paymentMode;
    boolean allowOnlyReturn,allowOrder,allowActivity,variantProductSelector;
    Bundle bundle,ordersBundle;
    /**
     * View types returned by getItemViewType; the VHItem constructor looks up its views by the
     * same numbers 0, 1 and 2.
     */
    private final int VIEW_AK_TAKE_ORDER = 0;
    private final int VIEW_ACTION_ITEM = 1;
    private final int VIEW_ACTION_BUTTON =2;
   /**
    * Row for the retailer_id retailer, loaded once in the constructor and left null if that lookup
    * throws. It supplies the fallback payment mode and the credit check used while binding.
    */
   OEDataRow retailerRow;
    boolean feature_payment;
    boolean feature_delivery;
    /**
     * The list is stored by reference, so later replacements through setData change the caller's
     * list object.
     */
    public SuppliedOrdersAdapter(Context context, int retailer_id, String retailermid, int beatplanid, int beatscheduleid,
                                 int territoryid, double partner_latitude, double partner_longitude, List<OEDataRow> orderlist,
                                 Bundle ordersBundle, boolean allowOrder, boolean allowActivity,boolean allowOnlyReturn) {
        this.context = context;
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territoryid = territoryid;
        this.partner_latitude = partner_latitude;
        this.partner_longitude = partner_longitude;
        this.orderlist = orderlist;
        this.ordersBundle = ordersBundle;
        this.allowActivity = allowActivity;
        this.allowOrder = allowOrder;
        this.allowOnlyReturn = allowOnlyReturn;
        this.retailermid = retailermid;

        // A failed lookup is only logged so the adapter can still be built; retailerRow then stays
        // null.
        try {
            retailerRow = new RetailerDB(context).select(retailer_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Module flags are read once here, so binding keeps the values they had when the adapter
        // was created.
        feature_payment = ModulesConfig.IsInstalled("feature_sale_payment",context);
        feature_delivery = ModulesConfig.IsInstalled("feature_order_delivery",context);
        // For a negative retailer id the caller's allowActivity is replaced: activities are
        // allowed only when the offline-retailer module is installed.
        if(retailer_id < 0){
            if(ModulesConfig.IsInstalled("feature_create_offline_retailer",context)){
                this.allowActivity=true;

            }else {
                this.allowActivity=false;

            }
        }

    }

    /**
     * Chooses the layout by view type. Any type other than 0 and 2 gets the order card, and VHItem
     * then looks up the views for that type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_AK_TAKE_ORDER)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_supply_order, parent, false);
       else  if (viewType == VIEW_ACTION_BUTTON)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_supplied_order, parent, false);

        return new VHItem(view, viewType);
    }

    /**
     * Binds one of three row kinds by position. Every exception is caught and logged, so a failure
     * part-way through leaves a recycled holder still showing some of the previous row's content.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            // When ordering or activities are not allowed, the card is hidden and given 0 by 0
            // RelativeLayout params so it takes no space. The click listener is attached either
            // way.
            if (position == 0) {
                if(allowActivity && allowOrder){
                    ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                }else{
                    ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                    ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0,0));

                }
                ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                           takeOrder();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

             }
             else if(position < getItemCount()-1) {
                 // Looks up the combo-cart order by this row's mid with type "S". A found order is
                 // bound only when action_type is "Order"; any other action type shows the toast
                 // below. The "No Order" layout is used only when no combo-cart order matches.
                 OEDataRow data=ComboCartObject.GetOrderFromMID(context,orderlist.get(position).getString("mid"),"S");
                  if (data!=null) {

                     if (orderlist.get(position).getString("action_type").equals("Order")) {
                         ((VHItem) holder).layoutSaleOrder.setVisibility(View.VISIBLE);
                         ((VHItem) holder).layoutZeroOrder.setVisibility(View.GONE);
                         ((VHItem) holder).layoutOrder.setVisibility(View.VISIBLE);
                         ((VHItem) holder).iconsLayout.setVisibility(View.VISIBLE);
                         ((VHItem) holder).restoreTextColors();
                         // The amount shown is amount_total plus tax_source. For example, 100.0
                         // and 18.0 give 118.0, which MathHelper.roundConfig then formats.
                         double orderamount = orderlist.get(position).getDouble("amount_total") + orderlist.get(position).getDouble("tax_source");
                         // order_type picks the text. "sale" shows the amount, "return" shows the
                         // amount in pink, "replace" shows REPLACE in yellow, and any other type
                         // shows its own name in upper case. Rows without the field show the
                         // amount.
                         if(orderlist.get(position).hasField("order_type")){
                             if(orderlist.get(position).getString("order_type").equalsIgnoreCase("sale")) {
                                 ((VHItem) holder).tvOrderAmount.setText("" + MathHelper.roundConfig(""+orderamount));
                             } else if(orderlist.get(position).getString("order_type").equalsIgnoreCase("return")){
                                 ((VHItem) holder).tvOrderAmount.setText("" + MathHelper.roundConfig(""+orderamount));
                                 ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.pinkProgress));
                             } else if(orderlist.get(position).getString("order_type").equalsIgnoreCase("replace")){
                                 ((VHItem) holder).tvOrderAmount.setText(orderlist.get(position).getString("order_type").toUpperCase());
                                 ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.yellowProgress));

                             } else {
                                 ((VHItem) holder).tvOrderAmount.setText(orderlist.get(position).getString("order_type").toUpperCase());

                             }
                         }
                         else {
                             ((VHItem) holder).tvOrderAmount.setText("" + MathHelper.roundConfig(""+orderamount));

                         }

                         // The partner name comes from the retailer table through the combo-cart
                         // order's partner_id, not from the list row. A missing retailer shows the
                         // retailer label plus " missing".
                         if (data.hasField("partner_id")) {
                             OEDataRow partner = new RetailerDB(context).select(data.getM2ORecord("partner_id").getID());
                             if (partner!=null){
                                 String partnername=partner.getString("name");
                                 // Names longer than 20 characters are cut to their first 19. A
                                 // 25-character name shows 19 characters; a 20-character name is
                                 // kept whole.
                                 if(partnername.length()>20)
                                 {
                                     partnername = partnername.substring(0, 19);
                                 }
                                 ((VHItem) holder).partnerName.setText(partnername);
                             }
                             else
                                 ((VHItem) holder).partnerName.setText(LabelConfigModel.Retailer+" missing");

                         }
                         // device_time is preferred for the "ago" text. date_order is used only
                         // when the row has no device_time field.
                         if(orderlist.get(position).hasField("device_time")){
                             String orderdate = orderlist.get(position).getLocalDateTime("device_time");
                             ((VHItem) holder).tvOrderedDate.setText(OEDate.getInterval(orderdate) + " ago");
                         }


                         else {
                             String orderdate = orderlist.get(position).getLocalDateTime("date_order");
                             ((VHItem) holder).tvOrderedDate.setText(OEDate.getInterval(orderdate) + " ago");
                         }
                         ((VHItem) holder).layoutSaleOrder.setOnClickListener(new SingleClickListener() {
                             @Override
                             public void onClicked(View view) {
                                 Bundle bundle = new Bundle();
                                 bundle.putString("order_mid", orderlist.get(position).getString("mid"));
                                 bundle.putString("type", "S");
                                 bundle.putBoolean("allowAction", allowActivity);
                                 AppScope scope = new AppScope(context);
                                 scope.main().startChildFragment(new ComboCartOrderDetails(), bundle, true);

                             }
                         });
                        // A cancelled order shows only the cancelled icon. Every other status icon
                        // is hidden, and the delivery, payment and approval checks are skipped.
                        if(orderlist.get(position).hasField("state") && orderlist.get(position).getString("state").equalsIgnoreCase("cancel")){
                                 ((VHItem) holder).cancelled.setVisibility(View.VISIBLE);
                                 ((VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                                 ((VHItem) holder).paid.setVisibility(View.GONE);
                                 ((VHItem) holder).delivered.setVisibility(View.GONE);
                                 ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                                 ((VHItem) holder).confirmed.setVisibility(View.GONE);

                        } else {
                             ((VHItem) holder).cancelled.setVisibility(View.GONE);
                            // A missing d_status, or any value other than "delivered", counts as
                            // pending delivery and shows the orange pending marker.
                            if(orderlist.get(position).hasField("d_status") && orderlist.get(position).getString("d_status").equalsIgnoreCase("delivered")){
                                ((VHItem) holder).delivered.setVisibility(View.VISIBLE);
                                ((VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                            }else {
                                ((VHItem) holder).deliveredLayout.setVisibility(View.VISIBLE);
                                ((VHItem) holder).delivered.setVisibility(View.GONE);
                                ((VHItem) holder).deliveredLayout.setBackgroundResource(R.drawable.ic_orange_pending_delivery);
                                ((VHItem) holder).deliveryText.setText("Pending Delivery");

                            }
                            // Only p_status "paid" shows the paid icon; anything else shows the
                            // pending-payment marker.
                            if(orderlist.get(position).hasField("p_status") && orderlist.get(position).getString("p_status").equalsIgnoreCase("paid")){
                                ((VHItem) holder).paid.setVisibility(View.VISIBLE);
                                ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                            }else {
                                ((VHItem) holder).paid.setVisibility(View.GONE);
                                ((VHItem) holder).pendingPaymentLyt.setVisibility(View.VISIBLE);
                            }
                             // Approval is read from the combo-cart order, not the list row.
                             // approved shows a blue double tick; otherwise state "sale" shows a
                             // green tick; otherwise no icon is shown.
                             if(data.getBoolean("approved")){
                                 ((VHItem) holder).confirmed.setVisibility(View.VISIBLE);
                                 ((VHItem) holder).confirmed.setImageResource(R.drawable.blue_double_tick);
                             } else  if(data.getString("state").equalsIgnoreCase("sale")){
                                 ((VHItem) holder).confirmed.setVisibility(View.VISIBLE);
                                 ((VHItem) holder).confirmed.setImageResource(R.drawable.green_tick);

                             } else {
                                 ((VHItem) holder).confirmed.setVisibility(View.GONE);
                             }
                             // && binds tighter than ||, so the payment icons are hidden either
                             // for a retailer whose payment_mode is credit or for any return
                             // order. For example, a cash retailer with a return order hides them,
                             // and so does a credit retailer with a sale order.
                             if(retailerRow!=null  && retailerRow.hasField("payment_mode")  && retailerRow.getString("payment_mode").equalsIgnoreCase("credit") || orderlist.get(position).getString("order_type").equalsIgnoreCase("return")){
                                 ((VHItem) holder).paid.setVisibility(View.GONE);
                                 ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                             }

                         }
                         // The module checks run last, so they override the visibility set above,
                         // cancelled orders included.
                         if(!feature_delivery){
                             ((VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                         }
                         if(!feature_payment){
                             ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                         }
                         // Card colour priority: a non-empty error makes the card pink. Otherwise
                         // an unsynced row is yellow when order_id is zero or more and green when
                         // it is negative, and a synced row is white. The coloured cases switch
                         // the text to white and tint the paid and cancelled icons.
                         if (orderlist.get(position).hasField("error") && !orderlist.get(position).getString("error").equalsIgnoreCase("")) {
                             ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_pink);
                             ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                             ((VHItem) holder).partnerName.setTextColor(context.getResources().getColor(R.color.white));
                             ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                             ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                             ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                             ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                             ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);


                         } else {

                             if (orderlist.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                                 if (orderlist.get(position).getInt("order_id") >= 0) {
                                     ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_yellow);
                                     ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                     ((VHItem) holder).partnerName.setTextColor(context.getResources().getColor(R.color.white));
                                     ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                     ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                     ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                                     ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                                     ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);
                                 }else{
                                     ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_green);
                                     ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                     ((VHItem) holder).partnerName.setTextColor(context.getResources().getColor(R.color.white));
                                     ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                     ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                     ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                                     ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                                     ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);
                                 }
                             } else {
                                    ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_white);
                             }


                         }

                     }
                     else{
          // Reached when a combo-cart order exists but the row's action_type is not "Order". The
          // holder's views keep whatever they showed before.
          Toast.makeText(context,"Unable to fetch Order Contact Admin",Toast.LENGTH_SHORT).show();
                     }
                 }
                 else if(orderlist.get(position).getString("action_type").equals("No Order")) {
                     ((VHItem) holder).tvZeroOrder.setText(orderlist.get(position).getString("name"));
                     ((VHItem) holder).layoutSaleOrder.setVisibility(View.VISIBLE);
                     ((VHItem) holder).layoutZeroOrder.setVisibility(View.VISIBLE);
                     ((VHItem) holder).layoutOrder.setVisibility(View.GONE);
                     ((VHItem) holder).iconsLayout.setVisibility(View.GONE);
                     ((VHItem) holder).layoutSaleOrder.setOnClickListener(null);

                     // The click listener was cleared just above so a recycled holder does not
                     // keep opening an earlier order. The age text comes from device_time.
                     String actionDate = orderlist.get(position).getLocalDateTime("device_time");
                     ((VHItem) holder).tvNoOrderDate.setText(OEDate.getInterval(actionDate) + " ago");

                     // Same colour rules as for orders, but read from activity_error,
                     // activity_sync_status and activity_id. Here only the synced white case
                     // restores the default text colours.
                     if (orderlist.get(position).hasField("activity_error") && !orderlist.get(position).getString("activity_error").equalsIgnoreCase("")) {
                         ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_pink);
                         ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                         ((VHItem) holder).partnerName.setTextColor(context.getResources().getColor(R.color.white));
                         ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                         ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                         ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));

                     }else{
                         if (orderlist.get(position).getInt("activity_sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                             if (orderlist.get(position).getInt("activity_id") >= 0) {
                                 ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_yellow);
                                 ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                 ((VHItem) holder).partnerName.setTextColor(context.getResources().getColor(R.color.white));
                                 ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                 ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                 ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));

                             }else {
                                 ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_green);
                                 ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                 ((VHItem) holder).partnerName.setTextColor(context.getResources().getColor(R.color.white));
                                 ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                 ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                 ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                             }
                         } else {
                             ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_white);
                             ((VHItem) holder).restoreTextColors();
                         }
                     }
                 }
            // Runs for both order and no-order rows. A row whose device_time is null or empty
            // hides tvOrderedDate, so a date filled from date_order above is not shown.
            if (orderlist.get(position).getString("device_time") == null || orderlist.get(position).getString("device_time").equals(""))  {
                ((VHItem) holder).tvOrderedDate.setVisibility(View.GONE);
            } else {
                ((VHItem) holder).tvOrderedDate.setVisibility(View.VISIBLE);
            }

            }
            else if (position == getItemCount() - 1) {
                ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The view-all link opens the beat history page with the same ordersBundle
                        // the adapter was built with.
                        AppScope scope = new AppScope(context);
                        scope.main().startChildFragment(new BeatHistoryPage(), ordersBundle, true);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Position 0 is checked first, so a one-item list shows only the take-order card. A two-item
     * list shows the card and the view-all link with no order rows.
     */
    @Override
    public int getItemViewType(int position) {
        // First row is the take-order card, last row the "view all" link
        if (position == 0)
            return VIEW_AK_TAKE_ORDER;
       if (position == getItemCount()-1)
           return VIEW_ACTION_BUTTON;


          return VIEW_ACTION_ITEM;

    }

    @Override
    public int getItemCount() {
        // This includes the header and footer positions, since both are counted from the list
        // size.
        return orderlist.size();
    }

    /**
     * Replaces the shown rows and beat fields, then redraws every row. When a list is already
     * held, its contents are replaced in place, so the incoming list must be a different object:
     * clear() runs first, and passing the held list itself would leave it empty. ordersBundle,
     * retailermid, retailerRow and the permission flags keep their constructor values.
     */
    public void setData(Context context, int retailer_id, int beatplanid, int beatscheduleid, int territoryid,
                        double partner_latitude, double partner_longitude, List<OEDataRow> orderlist) {
        this.context = context;
        if (this.orderlist != null) {
            this.orderlist.clear();
            this.orderlist.addAll(orderlist);
        } else
            this.orderlist = orderlist;
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territoryid = territoryid;
        this.partner_latitude = partner_latitude;
        this.partner_longitude = partner_longitude;
        notifyDataSetChanged();
    }

    /**
     * Entry point of the take-order card. It reads the variant module flag into a field, sets
     * comment to "Retailer" for the product-selector bundle, and continues only when allowActivity
     * is true. Any exception is logged and the flow stops.
     */
    private void takeOrder() {
        variantProductSelector=ModulesConfig.IsInstalled("feature_product_variants", context);
        try {
            new OrdersDB(context);
            comment = "Retailer";
            if (allowActivity) {
                TakeNewOrder();
            } else {
                BaseFragment.ShowAlertDialog(context, "Not Allowed", "Cannot take orders.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers a choice when the retailer already has an order. NEW runs the full TakeNewOrder
     * checks; EDIT passes the existing order row to the edit popup in OrdersList.
     */
    public void EditOrtakeNewOrder(OEDataRow oldorderdata){

        BaseFragment.ShowCustomAlertDialog(context, LabelConfigModel.SecondaryNewOrder+ " Already Taken", LabelConfigModel.SecondaryNewOrder + " has already been placed for this retailer." +
                        "Do you want to edit this "+LabelConfigModel.SecondaryNewOrder+ " or place new "+LabelConfigModel.SecondaryNewOrder+"?", true,
                "NEW "+LabelConfigModel.SecondaryNewOrder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TakeNewOrder();
                    }
                }, "EDIT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        OrdersList.ShowEditorderPopUp(context,oldorderdata);
                    }
                });

    }

    /**
     * With the scheduled-orders module installed, a beatscheduleid of 0 stops here with an alert
     * before any stock or customer check.
     */
    public void TakeNewOrder(){
        if(ModulesConfig.IsInstalled("feature_scheduled_orders", context)){
            if(beatscheduleid == 0){
                BaseFragment.ShowAlertDialog(context, "No Schedule!", "Kindly schedule a beat before taking order.");
                return;
            }
        }
        try {
            // The retailer's stock must be marked as updated. If it is not, OK opens the stock
            // screen instead of ordering, and Cancel goes on to ValidationCheck anyway.
            if (RetailerDB.checkRetailerStockUpdated(context, retailer_id)) {
                ValidationCheck();
            } else {
                BaseFragment.ShowCustomAlertDialog(context, "Update Stock", "Kindly Update Retailer Stocks Before Performing Activities", "Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateRetailerStock();
                    }
                }, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            ValidationCheck();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions from the stock check or ValidationCheck land here. Those raised inside
            // the Cancel handler are caught there instead.
            Toast.makeText(context, "Failed to validate territory and distribtor - Contact Support Team.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the customers this retailer supplies within the user's business groups. A relation is
     * kept when its supplier_id equals retailer_id, its bg_id is in the user's group list, and it
     * has a customer_id. Without the business-group module this method does nothing.
     */
    private void ValidationCheck() throws  Exception{
        if (ModulesConfig.IsInstalled("feature_business_groups", context)) {
            List<OEDataRow> dists = new DistributorRetailerRelDB(context).selectRaw("supplier_id =" + retailer_id );
            List<Integer> partners = new ArrayList<>();
            List<Integer> bgrpids = OEUser.current(context).getBusinessGroupList();
            for(OEDataRow drrel : dists){
                if(drrel.hasField("bg_id") && bgrpids.contains(drrel.getInt("bg_id"))){
                    if(drrel.hasField("customer_id")){
                        // Duplicates are skipped so each customer appears once. Relations with
                        // customer_ids 7, 7 and 9 give [7, 9], which opens the selection popup;
                        // only 7 would go straight to the product selector.
                        if(!partners.contains(drrel.getInt("customer_id"))){
                            partners.add(drrel.getInt("customer_id"));
                        }
                    }
                }
            }

            // Zero customers shows an alert; exactly one customer skips the popup.
            if (partners.size() == 0) {
                BaseFragment.ShowAlertDialog(context, "No Customers to Supply", "There are no Customers mapped for your business groups");
            } else  if (partners.size() == 1) {
                StartProductSelector(partners.get(0));
            }

            else{
                ShowDistributorSelectionPopupV2(partners);
            }
        }
    }

    /**
     * Builds the product-selector bundle for one chosen customer, then applies the van-sale and
     * payment-mode steps. partner_id is the chosen customer and distributor_id is this adapter's
     * retailer. The visit flags default to false and 0 when ordersBundle lacks them, while
     * vc_type, checked_id and virtual_call are copied only when present.
     */
    private  void  StartProductSelector(int partner_id)throws Exception
    {
        // paymentMode is loaded from the adapter's retailer, not the chosen customer, and only
        // while it is still null, so the first value found is reused for later orders.
        if((paymentMode == null ) && retailerRow.hasField("payment_mode")){
            paymentMode = retailerRow.getString("payment_mode");
        }
        // The chosen customer's row supplies retailer_mid and the credit check below.
        OEDataRow drow = new RetailerDB(context).select(partner_id);
        Bundle bundle = new Bundle();
        bundle.putInt("partner_id", partner_id);
        bundle.putBoolean("allowOnlyReturn",allowOnlyReturn);
        bundle.putString("retailer_mid", drow.getString("mid"));
        bundle.putInt("beat_plan_id", beatplanid);
        bundle.putInt("beat_schedule_id", beatscheduleid);
        bundle.putInt("territory_id", territoryid);
        bundle.putInt("distributor_id", retailer_id);
        bundle.putString("comment", comment);
        bundle.putString("payment_mode", paymentMode);
        bundle.putInt("team_id", OEUser.current(context).getDefaultTeam());

        if (ordersBundle.containsKey("unscheduled_visit"))
            bundle.putBoolean("unscheduled_visit", ordersBundle.getBoolean("unscheduled_visit"));
        else
            bundle.putBoolean("unscheduled_visit", false);
        if (ordersBundle.containsKey("visit_id")) {
            bundle.putInt("visit_id", ordersBundle.getInt("visit_id"));
        } else {
            bundle.putInt("visit_id", 0);
        }
        if (ordersBundle.containsKey("vc_type")) {
            bundle.putString("vc_type",ordersBundle.getString("vc_type"));
        }
        if (ordersBundle.containsKey("checked_id")) {
            bundle.putBoolean("checked_id",ordersBundle.getBoolean("checked_id"));
        }
        if (ordersBundle.containsKey("virtual_call")) {
            bundle.putBoolean("virtual_call",ordersBundle.getBoolean("virtual_call"));
        }

        // Under the van-sales role, the user's first active van sale scheduled for today must
        // exist and have state "started", and its mid goes into the bundle. If it is missing or
        // not started, an alert stops the flow. An exception here is only logged, and the order
        // goes on without vansale_mid.
        if (ModulesConfig.IsInstalled("role_vansales", context)) {
            try {
                List<OEDataRow> vansales = new VanSaleDB(context).selectRaw("user_id = " + OEUser.current(context).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                if (vansales.size() > 0) {
                    if (vansales.get(0).hasField("state") && vansales.get(0).getString("state").equalsIgnoreCase("started")) {
                        bundle.putString("vansale_mid", vansales.get(0).getString("mid"));
                    } else {
                        BaseFragment.ShowAlertDialog(context, "Oops!", "Cannot place order before starting / after ending your day.");
                        return;
                    }
                } else {
                    BaseFragment.ShowAlertDialog(context, "Sync Error", "Kindly perform master sync and try again or Contact Admin/support team.");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // contains("credit") matches any payment_mode with that word in it, such as
        // "cash_and_credit". With the override module installed, such customers pick a mode first;
        // all others go straight on.
        if(ModulesConfig.IsInstalled("feature_override_credit_payment_mode",context) && drow.hasField("payment_mode") && drow.getString("payment_mode").contains("credit")){
            showPaymentModePopup(bundle);
        }else{
            showProductSelector(bundle);

        }
    }
    /**
     * Shows a Credit/Cash choice in a centred popup. Credit maps to "cash_and_credit" and Cash to
     * "cash". Done writes the mode into the same bundle and continues to showProductSelector.
     */
    private void showPaymentModePopup(Bundle bundle){
        final List<SpinnerObject> vcModeList = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.payment_mode_selection_popup, null);
        final Spinner spinner = (Spinner) popUpView.findViewById(R.id.spn_vc_mode);
        final PopupWindow popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        try{
            vcModeList.add(new SpinnerObject(0,"Credit"));
            vcModeList.add(new SpinnerObject(1,"Cash"));
        }catch (Exception e){
            e.printStackTrace();
        }
        spinner.setAdapter(new ArrayAdapter(context, R.layout.spinner_item_newui, vcModeList));
        Button btnDone = (Button) popUpView.findViewById(R.id.confirm);
        // Android spinners report their initial selection once laid out, so selectedPaymentMode is
        // normally set to "cash_and_credit" even if the user never touches the spinner.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(vcModeList.get(i).getValue().toLowerCase().equalsIgnoreCase("credit")){
                    selectedPaymentMode = "cash_and_credit";
                }else{
                    selectedPaymentMode = "cash";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        btnDone.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Falls back to the retailer's own payment_mode only when no selection has ever
                // been reported. Because it is a field, a value from an earlier popup is kept
                // instead.
                if(selectedPaymentMode == null){
                    selectedPaymentMode = retailerRow.getString("payment_mode");
                }
                bundle.putString("payment_mode", selectedPaymentMode);
                showProductSelector(bundle);
                popupWindow.dismiss();
            }
        });
        Button btnClose = (Button) popUpView.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btnClose.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // The dimming is undone on dismiss, which covers Done, Close and an outside touch alike.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        final MainActivity main = new AppScope(context).main();
        // A foreground alpha of 220 out of 255 darkens the screen behind the popup. Showing the
        // popup is posted to the drawer layout, so it runs on a later UI-thread pass rather than
        // during the current click.
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * With the retailer-edit module installed, a latitude or longitude of exactly 0 counts as no
     * location set. YES opens the retailer location screen for retailer_id without opening the
     * product selector. NO, like the normal path, opens the product selector with the prepared
     * bundle.
     */
    private void showProductSelector(final Bundle bundle){
        if(ModulesConfig.IsInstalled("feature_edit_retailer",context) && (partner_latitude == 0 || partner_longitude == 0)) {
            BaseFragment.ShowCustomAlertDialog(context, "Retailer Location Not Set","Do you want to set the retailer location ?", "YES",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This local bundle shadows the parameter. The beat ids are added only
                            // when they are non-zero.
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", retailer_id);
                            if (beatplanid != 0)
                                bundle.putInt("beat_plan_id", beatplanid);
                            if (beatscheduleid != 0)
                                bundle.putInt("beat_schedule_id", beatscheduleid);
                            AppScope uiScope = new AppScope(context);
                            uiScope.main().startChildFragment(new RetailerStage3(), bundle, true);
                        }
                    }, "NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AppScope(context).main().startDetailFragment(new SecondaryComboProductSelector(), bundle);
                        }
                    });
        } else {
            new AppScope(context).main().startDetailFragment(new SecondaryComboProductSelector(), bundle);

        }
    }

    /**
     * Opens the retailer stock list for this retailer with the beat, schedule and territory ids.
     * unscheduled_visit is copied from ordersBundle and defaults to false.
     */
    public void UpdateRetailerStock(){
        Bundle bundle = new Bundle();
        bundle.putInt("beat_plan_id", beatplanid);
        bundle.putInt("retailer_id", retailer_id);
        bundle.putInt("beat_schedule_id", beatscheduleid);
        bundle.putInt("territory_id", territoryid);
        if (ordersBundle.containsKey("unscheduled_visit"))
            bundle.putBoolean("unscheduled_visit", ordersBundle.getBoolean("unscheduled_visit"));
        else
            bundle.putBoolean("unscheduled_visit", false);
        AppScope mScope = new AppScope(context);
        mScope.main().startChildFragment(new RetailerProductStockList(), bundle, true);
    }

    /**
     * Lets the user pick one of several customers to supply. The ids are joined into an SQL IN
     * list by trimming the brackets from the list's text form, so [7, 9] becomes "7, 9". Only
     * active retailers with those ids are offered.
     */
    public void ShowDistributorSelectionPopupV2(List<Integer> partner_list) {


        final List<SpinnerObject> distributors = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.distributor_selector_popup, null);
        final Spinner spn_distributor = (Spinner) popUpView.findViewById(R.id.spn_distributor);
        TextView popup_title = (TextView) popUpView.findViewById(R.id.popup_title);
        TextView partnerType = (TextView) popUpView.findViewById(R.id.partnerType);
        popup_title.setText("Select " + LabelConfigModel.Retailer);
        partnerType.setText(LabelConfigModel.Retailer);
        final PopupWindow popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        try{
            Cursor drCursor = new RetailerDB(context).RawQuery("select id,name from res_retailer where active='true' and id IN ("+partner_list.toString().replace("[", "").replace("]", "")+")");
            // An empty result shows a warning and returns before the popup is shown. If the query
            // throws, the error is only logged and the popup opens with whatever was collected.
            if (drCursor.moveToFirst()) {
                do {
                    distributors.add(new SpinnerObject(drCursor.getInt(0), drCursor.getString(1)));
                } while (drCursor.moveToNext());
                drCursor.close();
            } else {
                drCursor.close();
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setTitleText("Oops!!").setContentText("Failed to find distributors. Contact support team !!").show();
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        spn_distributor.setAdapter(new ArrayAdapter(context, R.layout.spinner_item_newui, distributors));
        Button btn_add_distributor_to_report = (Button) popUpView.findViewById(R.id.btn_add_distributor_to_report);
        btn_add_distributor_to_report.setText("TAKE ORDER");
        ImageView spn_distributor_image = (ImageView) popUpView.findViewById(R.id.spn_distributor_image);
        spn_distributor_image.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_distributor));
        spn_distributor_image.setPadding(5, 5, 5, 5);
        btn_add_distributor_to_report.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try{
                    // Picking an entry calls StartProductSelector for that id, with getId()
                    // narrowed to int. With nothing selected, the null item makes the call throw
                    // and the toast is shown. The popup is dismissed whether or not the call
                    // succeeds.
                    StartProductSelector((int) ((SpinnerObject) spn_distributor.getSelectedItem()).getId());

                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(context,"Some Error Occured",Toast.LENGTH_LONG).show();
                }
                popupWindow.dismiss();
            }
        });

        Button btn_add_distributor_to_report_cancel = (Button) popUpView.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_add_distributor_to_report_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });


        // The dismiss listener clears the dimming however the popup closes.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        final MainActivity main = new AppScope(context).main();
        // Same dimming and posted show as in the payment-mode popup.
        main.mainframe.getForeground().setAlpha(220);
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Records a no-order visit. It needs allowActivity and at least one of beatplanid and
     * beatscheduleid to be non-zero. With stock updated it opens BeatOrderDetails directly;
     * otherwise OK opens the stock screen and Cancel opens BeatOrderDetails with the same bundle.
     */
    private void noOrder(){
        if (allowActivity) {
            // Both ids being 0 is treated as a retailer outside today's beat; one non-zero id is
            // enough to go on.
            if (beatplanid == 0 && beatscheduleid == 0) {
                BaseFragment.ShowAlertDialog(context, "Invalid Activity", "Cannot perform this activity for a " + LabelConfigModel.Retailer + " that is not part of todays scheduled beat.");
            } else {
                try {
                    if (RetailerDB.checkRetailerStockUpdated(context, retailer_id)) {

                        Bundle bundle = new Bundle();
                        bundle.putInt("retailer_id", retailer_id);
                        bundle.putString("retailer_mid", retailermid);
                        bundle.putInt("beat_plan_id", beatplanid);
                        bundle.putInt("beat_schedule_id", beatscheduleid);

                        if (ordersBundle.containsKey("unscheduled_visit"))
                            bundle.putBoolean("unscheduled_visit", ordersBundle.getBoolean("unscheduled_visit"));
                        else
                            bundle.putBoolean("unscheduled_visit", false);
                        if (ordersBundle.containsKey("visit_id")) {
                            bundle.putInt("visit_id", ordersBundle.getInt("visit_id"));
                        } else {
                            bundle.putInt("visit_id", 0);
                        }
                        AppScope scope = new AppScope(context);
                        scope.main().startDetailFragment(new BeatOrderDetails(), bundle);
                    } else {

                        BaseFragment.ShowCustomAlertDialog(context, "Update Stock", "Kindly Update Retailer Stocks Before Performing Activities", "Ok",
                                new DialogInterface.OnClickListener() {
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

                                            if (ordersBundle.containsKey("unscheduled_visit"))
                                                bundle.putBoolean("unscheduled_visit", ordersBundle.getBoolean("unscheduled_visit"));
                                            else
                                                bundle.putBoolean("unscheduled_visit", false);
                                            if (ordersBundle.containsKey("visit_id")) {
                                                bundle.putInt("visit_id", ordersBundle.getInt("visit_id"));
                                            } else {
                                                bundle.putInt("visit_id", 0);
                                            }
                                            AppScope scope = new AppScope(context);
                                            scope.main().startDetailFragment(new BeatOrderDetails(), bundle);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures of the stock check land here. Errors in the Cancel handler are
                    // logged there instead.
                    Toast.makeText(context, "Failed to validate territory and distribtor - Contact Support Team.", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            BaseFragment.ShowAlertDialog(context, "Not Allowed", "Cannot perform this activity . . .");
        }


    }

    /**
     * Holds the views for one row kind. Only the fields for its view type are looked up and the
     * rest stay null, so each bind branch must touch only its own kind's fields.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        private  LinearLayout layoutNoOrder, layoutTakeOrder;
        private RelativeLayout relAdd;
        private LinearLayout btl_card_view;
        private TextView orderText;
        private LinearLayout layoutAdd;
        private LinearLayout layoutOrder;
        private TextView tvOrderAmount, partnerName, tvOrderedDate,tvNoOrderDate, tvZeroOrder;
        private LinearLayout layoutZeroOrder,layoutSaleOrder, retailer_card_view;
        ImageView paid,confirmed;
        private LinearLayout pendingPaymentLyt;
        private LinearLayout iconsLayout;
        ImageView delivered;
        LinearLayout deliveredLayout;
        TextView deliveryText;
        ImageView cancelled;
        private TextView viewAll,noOrderText;
        private ColorStateList[] defaultTextColors;

        /**
         * viewType follows the adapter's constants: 0 is the take-order card, 1 an order row, 2
         * the view-all link.
         */
        public VHItem(View itemView, int viewType) {
            super(itemView);

            if (viewType == 0) {
                btl_card_view = itemView.findViewById(R.id.btl_card_view);
                orderText = (TextView)  itemView.findViewById(R.id.orderText);
                layoutAdd = itemView.findViewById(R.id.layoutTakeOrder);


            } else if (viewType == 1) {
                layoutOrder = itemView.findViewById(R.id.layoutOrder);
                tvOrderAmount = itemView.findViewById(R.id.tvOrderAmount);
                partnerName=itemView.findViewById(R.id.partnerName);
                tvOrderedDate = itemView.findViewById(R.id.tvOrderedDate);
                tvNoOrderDate=itemView.findViewById(R.id.tvNoOrderDate);
                tvZeroOrder = itemView.findViewById(R.id.tvZeroOrder);
                layoutZeroOrder = itemView.findViewById(R.id.layoutZeroOrder);
                layoutSaleOrder = itemView.findViewById(R.id.layoutSaleOrder);
                retailer_card_view = itemView.findViewById(R.id.retailer_card_view);
                paid = itemView.findViewById(R.id.paid);
                confirmed=itemView.findViewById(R.id.confirmed);
                pendingPaymentLyt = itemView.findViewById(R.id.pendingPaymentLyt);
                iconsLayout=itemView.findViewById(R.id.iconsLayout);
                delivered=itemView.findViewById(R.id.delivered);
                deliveredLayout=itemView.findViewById(R.id.deliveredLayout);
                deliveryText=itemView.findViewById(R.id.deliveryText);
                cancelled=itemView.findViewById(R.id.cancelled);
                // Default colours are captured once, in the same order as the array in
                // restoreTextColors. The two orders must stay aligned, or colours would be swapped
                // between views.
                defaultTextColors = new ColorStateList[]{tvOrderAmount.getTextColors(), partnerName.getTextColors(), tvOrderedDate.getTextColors(),
                        tvZeroOrder.getTextColors(), tvNoOrderDate.getTextColors()};

             } else if(viewType == 2){
                viewAll = itemView.findViewById(R.id.viewAll);
            }
            else if (viewType==3){
                btl_card_view = itemView.findViewById(R.id.btl_card_view);
                noOrderText = (TextView)  itemView.findViewById(R.id.noOrderText);
                noOrderText.setText(LabelConfigModel.SecondaryNoOrder);
            }

        }

        /**
         * Valid only for order-row holders, since other kinds leave these views and
         * defaultTextColors null. It restores the layout's text colours and removes the white tint
         * from the paid and cancelled icons.
         */
        private void restoreTextColors() {
            TextView[] views = {tvOrderAmount, partnerName, tvOrderedDate, tvZeroOrder, tvNoOrderDate};
            for (int i = 0; i < views.length; i++)
                views[i].setTextColor(defaultTextColors[i]);
            paid.clearColorFilter();
            cancelled.clearColorFilter();
        }
    }
}
