/*
 * Drives a RecyclerView of primary orders for one distributor or retailer, and holds the static
 * entry points that start a primary order. The list shows a take-order card at position 0 and a
 * no-order card at position 1. Order or no-order history cards from the backing list fill the
 * middle, and a view-all link comes last. Tapping the take-order card picks the supplier to order
 * from, using business-group mappings and a selection popup when there are several, then calls
 * takePrimaryOrder or takeDirectDealerOrder. Those methods check the geo tag, fill a Bundle with
 * beat, visit, van sale and territory data, and open PrimaryComboProductSelector, asking for a
 * territory first when several apply.
 */
package com.renroza.salesdiary.distributor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrderDetails;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.combo_cart.PrimaryComboProductSelector;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersList;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrimaryOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When false, the take-order and no-order cards are hidden and collapsed, whatever the feature
     * flags say.
     */
    private final Boolean allowActivity;
    /**
     * Both order entry methods recompute this on every call. It is true only when the
     * product-variants feature is installed and the van sale pre-order feature is not. It is
     * static, so it holds the value from the most recent order start.
     */
    static boolean variantProductSelector = false;
    /**
     * Only "retailer" or "distributor" produce the take-order card at position 0; with any other
     * value onCreateViewHolder inflates the order card layout there. It also chooses which
     * supplier lookup runs when the card is tapped.
     */
    String calling_from;
    private Context context;
    /**
     * The backing rows. Order cards read indexes 2 through size-1 by adapter position, so the rows
     * at indexes 0 and 1 are never shown as cards. The extra view-all row comes from getItemCount
     * adding one.
     */
    private List<OEDataRow> orderlist;
    private int activity_id, beatplanid, beatscheduleid, territory_id;
    /**
     * Static, and written by every constructor and setData call, so the latest adapter's
     * distributor applies to every instance. It also applies to takePrimaryOrder, which reads it
     * when business groups are installed.
     */
    private static int distributor_id;
    /**
     * Static so that the static order entry methods can copy it into each Bundle they build. They
     * therefore carry the visit of the most recently constructed adapter.
     */
    private static int visit_id;
    /**
     * Loaded once in the constructor from distributor_id, and stays null if that lookup throws.
     * Order binding reads its payment_mode to hide payment indicators for credit customers.
     */
    private OEDataRow distributorRow;
    /**
     * Feature flags read once at construction. When a flag is off, binding hides the
     * pending-payment or delivery layout on every order card, after the status logic has run.
     */
    private  boolean feature_payment,feature_delivery;

    /**
     * Filled only when position 0 binds with calling_from "distributor" and activity allowed.
     * Until then both are 0, which the geo-tag checks in the click handler and the popup treat as
     * a missing location.
     */
    double  dist_lat,dist_long;
    /**
     * Holds the mid passed to the constructor. The take-order paths use it as the customer for
     * non-grouped orders, and the no-order card passes it on.
     */
    String retailer_mid;

    /**
     * Returns whether ordering may go on for the distributor with this mid. With the geo-tag
     * feature installed, a latitude or longitude of exactly 0 counts as unset: the method returns
     * false and shows an alert. The alert's button opens DistributorEditMain for that record, or
     * only shows a toast when the edit feature is missing. Without the feature it returns true.
     * Lookup errors propagate to the caller.
     */
    public static boolean checkGeoTaged(Context context, String distributor_mid) throws Exception {
        boolean allowed =true;
        DistributorDB db =new DistributorDB(context);
        final OEDataRow distributorRow = db.select(distributor_mid);
        if (ModulesConfig.IsInstalled("feature_geo_tag_distributor",context)) {

            if(distributorRow.getDouble("partner_latitude") == 0 || distributorRow.getDouble("partner_longitude") == 0){
                allowed =false;
                BaseFragment.ShowAlertDialog(context, "Location not set.", "Kindly update location to place order.",new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                        // The edit permission is checked when the alert button is pressed, not
                        // when the alert is built.
                        if (ModulesConfig.IsInstalled("feature_edit_distributor", context)) {
                            sweetAlertDialog.dismissWithAnimation();
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", distributorRow.getInt("id"));
                            bundle.putBoolean("edit", true);
                            new AppScope(context).main().startChildFragment(new DistributorEditMain(), bundle, true);
                        } else {
                            sweetAlertDialog.dismissWithAnimation();
                            Toast.makeText(context,"Edit permission denied. Contact Support team.",Toast.LENGTH_SHORT).show();

                        }

                    }
                });
            }
         }

        // The alert is asynchronous, so this result reflects only the coordinate check, not what
        // the user does in the alert.
        return allowed;
    }

    /**
     * Convenience overload with no sale date, so takePrimaryOrder falls back to today's van sale,
     * and with beat plan and schedule ids of 0.
     */
    public static void takePrimaryOrder(Context context, String distributor_mid) throws Exception{
        takePrimaryOrder(context,distributor_mid,"",0,0);
    }

    /**
     * Starts a primary order from a supplier on behalf of a retailer: distributor_mid names the
     * supplier and retailer_mid the customer. Unlike takePrimaryOrder it does no van sale lookup,
     * and it marks calling_from as "retailer" in the Bundle. Nothing opens when the supplier's
     * geo-tag check fails.
     */
    public static void takeDirectDealerOrder(Context context, String distributor_mid,String retailer_mid,int beatplanid,int  beatscheduleid) throws Exception {

        variantProductSelector = ModulesConfig.IsInstalled("feature_primary_product_variants",context) && !ModulesConfig.IsInstalled("feature_vansale_preorder",context);
        ModulesConfig.IsInstalled("feature_primary_quick_cart",context);
        if (checkGeoTaged(context,distributor_mid)) {
            Bundle bundle = new Bundle();
            bundle.putString("comment", "Order");
            DistributorDB db = new DistributorDB(context);
            // The distributor_id placed in the Bundle is this supplier's row id, not the adapter's
            // static distributor_id.
            final OEDataRow distributorRow = db.select(distributor_mid);
            bundle.putInt("beat_plan_id", beatplanid);
            bundle.putInt("beat_schedule_id", beatscheduleid);
            bundle.putString("customer_mid",retailer_mid);
            bundle.putInt("distributor_id", distributorRow.getInt("id"));
            bundle.putString("calling_from","retailer");
            bundle.putInt("visit_id",visit_id);

            // The supplier's territories decide the next step. Exactly one is used directly,
            // several open a picker dialog, and null or an empty list opens the selector without a
            // territory_id.
            List<SpinnerObject> underlying_distributors = ResTerritoryDB.getDistributorTerritories(context, distributorRow.getInt("id"));

            if (underlying_distributors != null && underlying_distributors.size() == 1) {
                // SpinnerObject ids from this lookup are cast straight to Integer here, while the
                // picker path parses the id's string form instead.
                bundle.putInt("territory_id", (Integer) underlying_distributors.get(0).getId());
                bundle.putString("type", "P");

                new AppScope(context).main().startDetailFragment(new PrimaryComboProductSelector(), bundle);

            } else {

                if (underlying_distributors != null && underlying_distributors.size() > 1) {
                    // Inflated with a null parent because the AlertDialog supplies the window. The
                    // OK handler captures the Bundle built above and finishes it only when the
                    // user confirms.
                    final View v = LayoutInflater.from(context).inflate(R.layout.territory_selection_dialog, null);
                    AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
                    alertadd.setView(v);
                    final AlertDialog alertDialog = alertadd.create();
                    final Spinner territory_spn = (Spinner) v.findViewById(R.id.territory_spn);
                    ArrayAdapter<SpinnerObject> adapter=new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_custom_layout, underlying_distributors);
                    territory_spn.setAdapter(adapter);
                    Button ok = (Button) v.findViewById(R.id.btn_yes);
                    Button cancel = (Button) v.findViewById(R.id.btn_no);

                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Reads whichever territory is selected at the moment OK is pressed.
                            bundle.putInt("territory_id", Integer.parseInt(((SpinnerObject) territory_spn.getSelectedItem()).getId().toString()));
                            bundle.putString("type", "P");
                            bundle.putInt("visit_id",visit_id);

                            new AppScope(context).main().startDetailFragment(new PrimaryComboProductSelector(), bundle);
                            alertDialog.dismiss();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel closes the picker without opening the selector, so no order
                            // is started.
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                    // Set after show() so the dialog's own sizing does not override it; the picker
                    // spans the full screen width.
                    alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Taps outside the picker do not close it; only OK or Cancel do.
                    alertDialog.setCanceledOnTouchOutside(false);
                } else {
                    // No territory is known on this path, so territory_id is left out of the
                    // Bundle.
                    bundle.putString("type", "P");
                    bundle.putInt("visit_id",visit_id);
                    new AppScope(context).main().startDetailFragment(new PrimaryComboProductSelector(), bundle);

                }
            }
        }

    }

    /**
     * Starts a primary order for the distributor with distributor_mid, optionally for a saleDate
     * matched against van sale schedule dates (empty means today). After the geo-tag check it
     * fills the Bundle and links an active van sale for that day unless a rule blocks ordering. It
     * then resolves the territory the same way as takeDirectDealerOrder.
     */
    public static void takePrimaryOrder(Context context, String distributor_mid,String saleDate, int beatplanid, int beatscheduleid) throws Exception {
        variantProductSelector = ModulesConfig.IsInstalled("feature_primary_product_variants",context) && !ModulesConfig.IsInstalled("feature_vansale_preorder",context);
        ModulesConfig.IsInstalled("feature_primary_quick_cart",context);
        if (checkGeoTaged(context,distributor_mid)) {

            Bundle bundle = new Bundle();
            bundle.putInt("beat_plan_id",beatplanid);
            bundle.putInt("beat_schedule_id",beatscheduleid);

            // With business groups, the customer is the adapter's static distributor_id row and
            // the ordering distributor is the one named by distributor_mid. Without them,
            // distributor_mid is itself the customer and the sale date travels in the Bundle.
            if (ModulesConfig.IsInstalled("feature_business_groups",
                    context)) {
                DistributorDB distributorDB = new DistributorDB(context);
                OEDataRow retailRow = distributorDB.select(distributor_mid);
                final OEDataRow distributorRow = distributorDB.select(distributor_id);

                // customer_mid is left out when the static distributor_id finds no row.
                if (distributorRow != null)
                    bundle.putString("customer_mid", distributorRow.getString("mid"));

                bundle.putString("comment", "Order");
                bundle.putInt("distributor_id", retailRow.getInt("id"));

            }else {
                bundle.putString("customer_mid", distributor_mid);
                bundle.putString("comment", "Order");
                bundle.putString("primarysale_date", saleDate);
            }
            bundle.putInt("visit_id",visit_id);

            try {
                // An empty saleDate selects today: "" gives OEDate.getLocalDay(), while any other
                // string is used unchanged in the query.
                String day = saleDate.equalsIgnoreCase("") ? OEDate.getLocalDay():saleDate;
                // Matches the current user's active van sales whose schedule_date, cut to its
                // year-month-day part by strftime, equals day. Only the first result is used
                // below.
                String query ="user_id =" + OEUser.current(context).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + day + "'";
                List<OEDataRow> vansale = new VanSaleDB(context).selectRaw(query);
                if ( vansale.size() > 0) {

                    // Both values are parsed with OEDate.androidDayFormat so they can be compared
                    // with Date.after.
                    Date scheduledDate = OEDate.convertToDate(vansale.get(0).getString("schedule_date"), OEDate.androidDayFormat);
                    Date currentDate =  OEDate.convertToDate(OEDate.getLocalDay(), OEDate.androidDayFormat);

                    // Ordering is blocked when three things hold: the van sale is scheduled for
                    // OEDate.getDay(), the post-carryover feature is installed, and the van sale
                    // is still in draft. The user must set the carryover first. The early return
                    // leaves the method without opening the selector.
                    if (OEDate.getDay().equals(vansale.get(0).getString("schedule_date")) && ModulesConfig.IsInstalled("feature_post_carryover_primary",context)
                            && vansale.get(0).getString("state").equalsIgnoreCase("draft")){
                        BaseFragment.ShowAlertDialog(context, "Set " + LabelConfigModel.VansaleCarryOver, "Kindly set " + LabelConfigModel.VansaleCarryOver + " before placing order !!");
                        return;
                    }else if(scheduledDate.after(currentDate) && !ModulesConfig.IsInstalled("feature_vansale_preorder",context)){
                        BaseFragment.ShowAlertDialog(context, "Oops!!", "Cannot place load requests for the future !!");
                        return;
                    }
                    // Reached only when neither rule blocked; this links the order to the van
                    // sale.
                    bundle.putString("vansale_mid",vansale.get(0).getString("mid"));

                } else {

                    // A missing van sale is not treated as an error: the order goes on without
                    // vansale_mid, and only a debug log records the user and day.
                    String some_details = "User " + OEUser.current(context).getUserId() + " on " + day;
                    Log.d("Vansale not found","Vansale id not found for " + some_details);
                }
            } catch ( Exception e) {
                // Any exception in the van sale step only shows a toast and a stack trace, and the
                // order still goes on without vansale_mid.
                Toast.makeText(context, "Error mapping Vansale.", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

            // From here the flow mirrors takeDirectDealerOrder. The territories of the distributor
            // named by distributor_mid decide between direct navigation, a picker, or no
            // territory.
            DistributorDB db = new DistributorDB(context);
            final OEDataRow distributorRow = db.select(distributor_mid);
            List<SpinnerObject> underlying_distributors = ResTerritoryDB.getDistributorTerritories(context, distributorRow.getInt("id"));

            if (underlying_distributors != null && underlying_distributors.size() == 1) {
                bundle.putInt("territory_id", (Integer) underlying_distributors.get(0).getId());
                bundle.putString("type", "P");
                // visit_id was already put before the van sale step; putting it again writes the
                // same static value.
                bundle.putInt("visit_id",visit_id);

                new AppScope(context).main().startDetailFragment(new PrimaryComboProductSelector(), bundle);

            } else {

                if (underlying_distributors != null && underlying_distributors.size() > 1) {
                    final View v = LayoutInflater.from(context).inflate(R.layout.territory_selection_dialog, null);
                    AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
                    alertadd.setView(v);
                    final AlertDialog alertDialog = alertadd.create();
                    final Spinner territory_spn = (Spinner) v.findViewById(R.id.territory_spn);
                    ArrayAdapter<SpinnerObject> adapter=new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_custom_layout, underlying_distributors);
                    territory_spn.setAdapter(adapter);
                    Button ok = (Button) v.findViewById(R.id.btn_yes);
                    Button cancel = (Button) v.findViewById(R.id.btn_no);

                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            bundle.putInt("territory_id", Integer.parseInt(((SpinnerObject) territory_spn.getSelectedItem()).getId().toString()));
                            bundle.putString("type", "P");
                            bundle.putInt("visit_id",visit_id);

                            new AppScope(context).main().startDetailFragment(new PrimaryComboProductSelector(), bundle);
                            alertDialog.dismiss();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.show();
                    alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    alertDialog.setCanceledOnTouchOutside(false);
                } else {
                    bundle.putString("type", "P");
                    bundle.putInt("visit_id",visit_id);
                    new AppScope(context).main().startDetailFragment(new PrimaryComboProductSelector(), bundle);

                }
            }
        }

    }

    /**
     * One holder class serves all four layouts. Only the fields of the layout matching its view
     * type are looked up; the rest stay null.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        private TextView tvAfter;
        private ImageView ivActivityImage;
        private TextView tvAfterVisibility;
        private TextView tvBefore;
        private TextView tvActivityType;

        private CardView shelf_card_view;
        private ImageView ivAfterImage;

        private LinearLayout layoutTakeOrder;
        private LinearLayout layoutAfter;
        private LinearLayout layoutAdd;

        private LinearLayout layoutOrder;
        private TextView tvOrderAmount;
        private TextView tvTotalOrderLines;
        private TextView tvOrderedDate;

        private LinearLayout layoutNoOrder;
        private TextView tvTotalOrderLinesText;
        private TextView tvNoOrderDate;
        private LinearLayout layoutSaleOrder;
        private LinearLayout layoutZeroOrder;
        private TextView tvNew;
        private TextView tvZeroOrder;
        private TextView viewAll;
        private LinearLayout btl_card_view;
        private TextView orderText;
        private TextView tvNoOrder;
        private TextView tvAfterDate;
        private LinearLayout retailer_card_view;
        private TextView tvBeforeVisibility;
        private TextView tvBeforeDate;
        ImageView  paid,delivered,cancelled;
        LinearLayout pendingPaymentLyt;
        LinearLayout iconsLayout,deliveredLayout;
        TextView deliveryText;
        ImageView confirmed;
        /**
         * The text colours of the six card text views as inflated, kept so that a recycled holder
         * can be reset after an error or unsynced row painted them white.
         */
        private ColorStateList[] defaultTextColors;


        /**
         * The type checks mirror onCreateViewHolder, so each branch looks up ids that exist in the
         * inflated layout. Type 3 reuses btl_card_view for the no-order card. Type 0 binds nothing
         * when calling_from is neither "retailer" nor "distributor".
         */
        public VHItem(View itemView , int type) {
            super(itemView);
            if (type == 0 && (calling_from.equals("retailer") || calling_from.equals("distributor"))) {

                btl_card_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
                orderText = itemView.findViewById(R.id.orderText);

                return;
            }else if (type == 1) {

                layoutOrder = (LinearLayout) itemView.findViewById(R.id.layoutOrder);
                tvOrderAmount = (TextView) itemView.findViewById(R.id.tvOrderAmount);

                tvTotalOrderLines = (TextView) itemView.findViewById(R.id.tvTotalOrderLines);
                tvOrderedDate = (TextView) itemView.findViewById(R.id.tvOrderedDate);

                tvTotalOrderLinesText = (TextView) itemView.findViewById(R.id.tvTotalOrderLinesText);
                tvNoOrderDate = (TextView) itemView.findViewById(R.id.tvNoOrderDate);
                tvZeroOrder = (TextView) itemView.findViewById(R.id.tvZeroOrder);
                layoutZeroOrder = (LinearLayout) itemView.findViewById(R.id.layoutZeroOrder);
                layoutSaleOrder = (LinearLayout) itemView.findViewById(R.id.layoutSaleOrder);
                retailer_card_view = (LinearLayout) itemView.findViewById(R.id.retailer_card_view);

                paid = itemView.findViewById(R.id.paid);
                delivered= itemView.findViewById(R.id.delivered);
                cancelled=itemView.findViewById(R.id.cancelled);
                pendingPaymentLyt=itemView.findViewById(R.id.pendingPaymentLyt);
                iconsLayout=itemView.findViewById(R.id.iconsLayout);
                delivered=itemView.findViewById(R.id.delivered);
                deliveredLayout=itemView.findViewById(R.id.deliveredLayout);
                deliveryText=itemView.findViewById(R.id.deliveryText);
                cancelled=itemView.findViewById(R.id.cancelled);
                confirmed =itemView.findViewById(R.id.confirmed);
                // Captured right after the lookups, before any binding has changed the colours, so
                // they come from the layout.
                defaultTextColors = new ColorStateList[]{tvOrderAmount.getTextColors(), tvTotalOrderLines.getTextColors(), tvOrderedDate.getTextColors(),
                        tvZeroOrder.getTextColors(), tvTotalOrderLinesText.getTextColors(), tvNoOrderDate.getTextColors()};
                return;
            }else if (type == 3) {

                btl_card_view = (LinearLayout) itemView.findViewById(R.id.btl_card_view);
                tvNoOrder = itemView.findViewById(R.id.noOrderText);
                return;
            }else if (type == 2) {
                viewAll= (TextView) itemView.findViewById(R.id.viewAll);
                return;
            }

        }

        /**
         * Called at the start of each order bind because holders are reused. Without it, a
         * white-text row from the error, green or yellow branch would pass its colours to the next
         * row bound to this holder, since the shadow_white branch sets no colours itself.
         */
        private void restoreTextColors() {
            TextView[] views = {tvOrderAmount, tvTotalOrderLines, tvOrderedDate, tvZeroOrder, tvTotalOrderLinesText, tvNoOrderDate};
            for (int i = 0; i < views.length; i++)
                views[i].setTextColor(defaultTextColors[i]);
            // Icon tints set with setColorFilter on coloured rows are cleared the same way.
            paid.clearColorFilter();
            delivered.clearColorFilter();
            cancelled.clearColorFilter();
        }
    }

    /**
     * mid becomes retailer_mid. The distributor row and both feature flags are read once here, so
     * later changes to them take effect only in a new adapter.
     */
    public PrimaryOrderAdapter(Context context, List<OEDataRow> orderlist, int distributor_id, String mid, int activity_id, int beatplanid, int beatscheduleid, int territory_id, String calling_from, Boolean allowActivity, int visit_id) {
        this.context = context;
        this.orderlist = orderlist;
        this.distributor_id = distributor_id;
        this.activity_id = activity_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territory_id = territory_id;
        this.calling_from = calling_from;
        this.allowActivity = allowActivity;
        this.retailer_mid = mid;
        this.visit_id = visit_id;
        try {
            // A failed lookup is only printed, leaving distributorRow null; order binding checks
            // for null before using it.
            distributorRow = new DistributorDB(context).select(distributor_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.feature_payment = ModulesConfig.IsInstalled("feature_primary_order_payment", context);
        this.feature_delivery = ModulesConfig.IsInstalled("feature_primary_order_delivery",context);
    }

    /**
     * Maps view types to layouts. Type 0 with a retailer or distributor caller is the take-order
     * card, 3 the no-order card and 2 the view-all link. Everything else, including 0 for other
     * callers, gets the order card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;
        if (viewType == 0 && (calling_from.equals("retailer") || calling_from.equals("distributor"))) {

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_take_order, parent, false);

        } else if (viewType == 3) {

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_no_order, parent, false);

        } else if (viewType == 2) {

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_all, parent, false);

        } else {

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_order, parent, false);
        }

        // The view type is passed on so the holder looks up only the ids of the layout just
        // inflated.
        return new PrimaryOrderAdapter.VHItem(v, viewType);
    }

    /**
     * Branches on position rather than view type, in the same order getItemViewType uses: 0
     * take-order, 1 no-order, middle positions orderlist rows, last view-all. Each branch casts to
     * VHItem and relies on the matching fields having been looked up.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (position == 0 && (calling_from.equals("retailer") || calling_from.equals("distributor"))) {
            if (allowActivity) {
                // Caches the distributor's coordinates for the geo-tag check in the click handler
                // and the supplier popup. A lookup failure leaves the previous values, which are 0
                // if never set.
                if (calling_from.equalsIgnoreCase("distributor")) {

                    try {
                        DistributorDB distributorDB = new DistributorDB(context);
                        OEDataRow row = distributorDB.select(distributor_id);
                        dist_lat=row.getDouble("partner_latitude");
                        dist_long=row.getDouble("partner_longitude");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                 }
                // Without the take-PO feature the card is hidden and given zero-size RecyclerView
                // layout params so the row leaves no gap. The click listener below is attached
                // either way.
                if (ModulesConfig.IsInstalled("feature_take_po", context)) {
                    ((PrimaryOrderAdapter.VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                    ((PrimaryOrderAdapter.VHItem) holder).orderText.setText(LabelConfigModel.PrimaryPlaceOrder);
                } else {
                    ((PrimaryOrderAdapter.VHItem) holder).btl_card_view.setVisibility(View.GONE);
                    ((PrimaryOrderAdapter.VHItem) holder).btl_card_view.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                }

            } else {
                ((PrimaryOrderAdapter.VHItem) holder).btl_card_view.setVisibility(View.GONE);
                ((PrimaryOrderAdapter.VHItem) holder).btl_card_view.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }

            ((PrimaryOrderAdapter.VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // With business groups installed, the distributor path picks the supplier
                        // through business-group mappings; otherwise it orders straight from
                        // retailer_mid.
                        if (calling_from.equalsIgnoreCase("distributor")) {

                            if (ModulesConfig.IsInstalled("feature_business_groups",
                                    context)) {
                                DistributorDB distributorDB = new DistributorDB(context);
                                final OEDataRow distributorRow = distributorDB.select(distributor_id);

                                if (distributorRow != null) {



                                    // Collects the distinct supplier ids mapped to this customer
                                    // whose bg_id is one of the current user's business groups.
                                    // Rows missing bg_id or supplier_id are skipped. Example:
                                    // groups [3, 5] with rows (bg 3, supplier 10), (bg 5, supplier
                                    // 10) and (bg 7, supplier 12) give [10], which takes the
                                    // single-supplier path.
                                    DistributorSupplierRelDB distributorSupplierMapDB = new DistributorSupplierRelDB(context);
                                    String query = "customer_id=" + distributor_id;
                                    List<OEDataRow> mapList = distributorSupplierMapDB.selectRaw(query);
                                    List<Integer> supplierList = new ArrayList<>();
                                    List<Integer> bgList = OEUser.current(context).getBusinessGroupList();

                                    for (OEDataRow row : mapList) {
                                        if (row.hasField("bg_id")) {
                                            if (bgList.contains(row.getInt("bg_id"))) {
                                                if (row.hasField("supplier_id")) {
                                                    if (!supplierList.contains(row.getInt("supplier_id"))) {
                                                        supplierList.add(row.getInt("supplier_id"));
                                                    }

                                                }
                                            }
                                        }
                                    }


                                    // No supplier shows an alert and one goes straight to
                                    // ordering. Several open ShowDistributorSelectionPopupV2 so
                                    // the user can choose.
                                    if(supplierList.size()== 0){
                                        BaseFragment.ShowAlertDialog(context,"No Supplier","There are no suppliers mapped for your business groups");

                                    }else if (supplierList.size() == 1) {
                                        DistributorDB db = new DistributorDB(context);
                                        OEDataRow row = db.select(supplierList.get(0).intValue());
                                        if (row != null) {

                                            String supplier_mid = row.getString("mid");
                                            // This geo check uses the coordinates of the adapter's
                                            // distributor cached during binding, not the
                                            // supplier's. A 0 in either opens the editor for
                                            // distributor_id. takePrimaryOrder then checks the
                                            // supplier's own tag again.
                                            if (ModulesConfig.IsInstalled("feature_geo_tag_distributor",context)) {
                                                if(dist_lat != 0 && dist_long !=0){
                                                    takePrimaryOrder(context,supplier_mid,"",beatplanid,beatscheduleid);
                                                }else{
                                                    BaseFragment.ShowAlertDialog(context, "Location not set.", "Kindly update location to place order.",new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                                                            sweetAlertDialog.dismissWithAnimation();
                                                            Bundle bundle = new Bundle();
                                                            bundle.putInt("id", distributor_id);
                                                            bundle.putBoolean("edit", true);
                                                            new AppScope(context).main().startChildFragment(new DistributorEditMain(), bundle, true);

                                                        }
                                                    });
                                                }

                                            }else{
                                                takePrimaryOrder(context,supplier_mid,"",beatplanid,beatscheduleid);
                                            }
                                        }
                                        else {
                                            Toast.makeText(context, "Error fetching the supplier, Kindly contact support team.", Toast.LENGTH_SHORT).show();

                                        }


                                    } else {
                                        ShowDistributorSelectionPopupV2(supplierList);
                                    }


                                } else {
                                    Toast.makeText(context, "Error fetching retailer record. Kindly contact support team.", Toast.LENGTH_SHORT).show();

                                }

                            }else{
                                // Without business groups, the constructor's mid is passed as the
                                // distributor to order for.
                                takePrimaryOrder(context,retailer_mid,"",beatplanid,beatscheduleid);
                            }

                        } else if (calling_from.equalsIgnoreCase("retailer")) {

                            // With supplier selection on, retailer orders go through
                            // DistributorRetailerRelDB mappings and takeDirectDealerOrder. When
                            // business groups are off in that case, no branch runs and the tap
                            // does nothing.
                            if(ModulesConfig.IsInstalled("feature_select_supplier_po",context)) {

                                if (ModulesConfig.IsInstalled("feature_business_groups",
                                        context)) {
                                    RetailerDB retailerDB = new RetailerDB(context);
                                    OEDataRow retailRow = retailerDB.select(retailer_mid);

                                    if (retailRow != null) {


                                        DistributorRetailerRelDB retailerSupplierMapDB = new DistributorRetailerRelDB(context);
                                        // Mappings are keyed by the retailer's row id, found from
                                        // retailer_mid. The same business-group filter and
                                        // de-duplication as the distributor path build the
                                        // supplier list.
                                        String query = "customer_id=" + retailRow.getInt("id");
                                        List<OEDataRow> mapList = retailerSupplierMapDB.selectRaw(query);
                                        List<Integer> supplierList = new ArrayList<>();
                                        List<Integer> bgList = OEUser.current(context).getBusinessGroupList();

                                        for (OEDataRow row : mapList) {
                                            if (row.hasField("bg_id")) {
                                                if (bgList.contains(row.getInt("bg_id"))) {
                                                    if (row.hasField("supplier_id")) {
                                                        if (!supplierList.contains(row.getInt("supplier_id"))) {
                                                            supplierList.add(row.getInt("supplier_id"));
                                                        }

                                                    }
                                                }
                                            }
                                        }


                                        if (supplierList.size() == 0) {
                                            BaseFragment.ShowAlertDialog(context, "No Supplier", "There are no suppliers mapped for your business groups");

                                        } else if (supplierList.size() == 1) {
                                            DistributorDB db = new DistributorDB(context);
                                            OEDataRow row = db.select(supplierList.get(0).intValue());
                                            if (row != null) {

                                                String supplier_mid = row.getString("mid");
                                                takeDirectDealerOrder(context, supplier_mid, retailer_mid, beatplanid, beatscheduleid);
                                            } else {
                                                Toast.makeText(context, "Error fetching the supplier, Kindly contact support team.", Toast.LENGTH_SHORT).show();

                                            }


                                        } else {
                                            // The popup reads calling_from when confirmed, so this
                                            // choice also ends in takeDirectDealerOrder.
                                            ShowDistributorSelectionPopupV2(supplierList);
                                        }


                                    } else {
                                        Toast.makeText(context, "Error fetching retailer record. Kindly contact support team.", Toast.LENGTH_SHORT).show();

                                    }


                                }
                            }else{
                                takePrimaryOrder(context,retailer_mid,"",beatplanid,beatscheduleid);
                            }
                        }else{
                            takePrimaryOrder(context,retailer_mid,"",beatplanid,beatscheduleid);
                        }
                    } catch (Exception e) {
                        // Exceptions from the lookups or the order methods are only printed; this
                        // handler gives the user no feedback for them.
                        e.printStackTrace();
                    }
                }
            });

        } else if (position == 1) {

            // The no-order card shows under the same caller and activity conditions as the
            // take-order card, but without a feature flag.
            if (allowActivity && (calling_from.equals("retailer") || calling_from.equals("distributor"))) {
                ((PrimaryOrderAdapter.VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                ((PrimaryOrderAdapter.VHItem) holder).tvNoOrder.setText(LabelConfigModel.PrimaryNoOrder);
            } else {
                ((PrimaryOrderAdapter.VHItem) holder).btl_card_view.setVisibility(View.GONE);
                ((PrimaryOrderAdapter.VHItem) holder).btl_card_view.setLayoutParams(new RecyclerView.LayoutParams(0, 0));

            }

            ((PrimaryOrderAdapter.VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens BeatOrderDetails in no-order mode. The adapter's distributor_id goes
                    // under the retailer_id key, alongside retailer_mid and the beat and visit
                    // ids.
                    Bundle bundle = new Bundle();
                    bundle.putInt("retailer_id", distributor_id);
                    bundle.putString("retailer_mid", retailer_mid);
                    bundle.putInt("beat_plan_id", beatplanid);
                    bundle.putInt("beat_schedule_id", beatscheduleid);
                    bundle.putString("calling_no_order_from","Primary Order");
                    bundle.putString("calling_from",calling_from);
                    bundle.putInt("visit_id",visit_id);
                    new AppScope(context).main().startDetailFragment(new BeatOrderDetails(), bundle);
                }
            });

        } else if (position < getItemCount() - 1) {
            // Everything here runs inside one try, so a failure part way through leaves the card
            // partly bound and is only logged.
            try {
                ((PrimaryOrderAdapter.VHItem) holder).restoreTextColors();

                // Looks up the cart record for this row's mid as a type "P" order. A found cart
                // with action_type "Primary Order" binds an order card, and a found cart with any
                // other action type shows a toast. When no cart is found, the row falls through to
                // the no-order check.
                OEDataRow cartTable=ComboCartObject.GetOrderFromMID(context, orderlist.get(position).getString("mid"), "P");
                if (cartTable!=null) {
                    if (orderlist.get(position).getString("action_type").equals("Primary Order")){

                        // Counts the cart's lines with a non-zero quantity; three items of which
                        // one has quantity 0 give 2. A count of 0 matches neither branch below, so
                        // the line-count text keeps whatever was there before.
                        int orderLineCount= new PrimaryOrderItemsDB(context).selectRaw(" product_uom_qty !=0 and order_id = " + cartTable.getInt("id")).size();
                        ((PrimaryOrderAdapter.VHItem) holder).layoutSaleOrder.setVisibility(View.VISIBLE);
                        ((PrimaryOrderAdapter.VHItem) holder).layoutZeroOrder.setVisibility(View.GONE);
                        ((PrimaryOrderAdapter.VHItem) holder).layoutOrder.setVisibility(View.VISIBLE);
                        ((PrimaryOrderAdapter.VHItem) holder).iconsLayout.setVisibility(View.VISIBLE);
                        ((PrimaryOrderAdapter.VHItem) holder).tvOrderAmount.setText(orderlist.get(position).getString("amount_total"));

                        if (orderLineCount == 1) {
                            ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLines.setText(Integer.toString(orderLineCount));

                        } else if (orderLineCount > 1) {

                            ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLines.setText(Integer.toString(orderLineCount));

                        }

                        // The elapsed interval since device_time is shown with an "ago" suffix.
                        // When device_time is null or empty, the date view is hidden after
                        // binding.
                        String taken_date =orderlist.get(position).getLocalDateTime("device_time");
                        ((PrimaryOrderAdapter.VHItem) holder).tvOrderedDate.setText(OEDate.getInterval(taken_date) + " ago");

                        ((PrimaryOrderAdapter.VHItem) holder).layoutSaleOrder.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View view) {
                                // The listener reads orderlist at click time using the bound
                                // position, and opens ComboCartOrderDetails for that order's mid.
                                Bundle bundle = new Bundle();
                                bundle.putString("order_mid", orderlist.get(position).getString("mid"));
                                bundle.putString("type", "P");
                                new AppScope(context).main().startChildFragment(new ComboCartOrderDetails(), bundle, true);

                            }
                        });

                        // A cancelled order shows only the cancelled icon and hides the delivery,
                        // payment and confirmation indicators.
                        if (orderlist.get(position).hasField("state") && orderlist.get(position).getString("state").equalsIgnoreCase("cancel")) {
                            ((PrimaryOrderAdapter.VHItem) holder).cancelled.setVisibility(View.VISIBLE);
                            ((PrimaryOrderAdapter.VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                            ((PrimaryOrderAdapter.VHItem) holder).paid.setVisibility(View.GONE);
                            ((PrimaryOrderAdapter.VHItem) holder).delivered.setVisibility(View.GONE);
                            ((PrimaryOrderAdapter.VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                            ((PrimaryOrderAdapter.VHItem) holder).confirmed.setVisibility(View.GONE);

                        } else {

                            ((PrimaryOrderAdapter.VHItem) holder).cancelled.setVisibility(View.GONE);

                            // Otherwise a d_status of "delivered" shows the delivered icon;
                            // anything else shows an orange pending-delivery badge. A missing
                            // d_status field counts as pending.
                            if(orderlist.get(position).hasField("d_status") && orderlist.get(position).getString("d_status").equalsIgnoreCase("delivered")) {
                                ((PrimaryOrderAdapter.VHItem) holder).delivered.setVisibility(View.VISIBLE);
                                ((PrimaryOrderAdapter.VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                                }
                            else{
                                ((PrimaryOrderAdapter.VHItem) holder).deliveredLayout.setVisibility(View.VISIBLE);
                                ((PrimaryOrderAdapter.VHItem) holder).delivered.setVisibility(View.GONE);
                                ((PrimaryOrderAdapter.VHItem) holder).deliveredLayout.setBackgroundResource(R.drawable.ic_orange_pending_delivery);
                                ((PrimaryOrderAdapter.VHItem) holder).deliveryText.setText("Pending Delivery");
                                }

                            // Payment follows the same rule with a p_status of "paid"; a missing
                            // field counts as pending.
                            if (orderlist.get(position).hasField("p_status") && orderlist.get(position).getString("p_status").equalsIgnoreCase("paid")) {
                                ((PrimaryOrderAdapter.VHItem) holder).paid.setVisibility(View.VISIBLE);
                                ((PrimaryOrderAdapter.VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);

                            }
                            else{
                                ((PrimaryOrderAdapter.VHItem) holder).paid.setVisibility(View.GONE);
                                ((PrimaryOrderAdapter.VHItem) holder).pendingPaymentLyt.setVisibility(View.VISIBLE);

                             }
                            // An approved cart shows the blue double tick, and an unapproved cart
                            // in state "sale" the single green tick. Any other state hides the
                            // confirmation icon.
                            if(cartTable.getBoolean("approved")){
                                ((PrimaryOrderAdapter.VHItem) holder).confirmed.setVisibility(View.VISIBLE);
                                ((PrimaryOrderAdapter.VHItem) holder).confirmed.setImageResource(R.drawable.blue_double_tick);

                            }
                            else if(cartTable.getString("state").equalsIgnoreCase("sale")){
                                ((PrimaryOrderAdapter.VHItem) holder).confirmed.setVisibility(View.VISIBLE);
                                ((PrimaryOrderAdapter.VHItem) holder).confirmed.setImageResource(R.drawable.green_tick);
                            }
                            else{
                                ((PrimaryOrderAdapter.VHItem) holder).confirmed.setVisibility(View.GONE);
                               }

                            // Credit customers get no paid or pending indicator, which overrides
                            // the payment result above. This needs the row loaded in the
                            // constructor.
                            if (distributorRow!=null && distributorRow.hasField("payment_mode") && distributorRow.getString("payment_mode").equalsIgnoreCase("credit")) {
                                ((PrimaryOrderAdapter.VHItem) holder).paid.setVisibility(View.GONE);
                                ((PrimaryOrderAdapter.VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                            }
                        }

                        // The feature checks run last, so they override every status decision
                        // above, including for cancelled orders.
                        if(!feature_delivery){
                            ((VHItem) holder).deliveredLayout.setVisibility(View.GONE);
                        }
                        if(!feature_payment){
                            ((VHItem) holder).pendingPaymentLyt.setVisibility(View.GONE);
                        }

                        // The card colour shows sync state. A non-empty error gives pink.
                        // Otherwise an unsynced row is green when its order_id is negative and
                        // yellow when not, and synced rows are white with the default colours from
                        // restoreTextColors.
                        if (orderlist.get(position).hasField("error") && !orderlist.get(position).getString("error").equalsIgnoreCase("")) {

                            ((PrimaryOrderAdapter.VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_pink);
                            ((PrimaryOrderAdapter.VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                            ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                            ((PrimaryOrderAdapter.VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                            ((PrimaryOrderAdapter.VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                            ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                            ((PrimaryOrderAdapter.VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                            ((VHItem) holder).delivered.setColorFilter(Color.WHITE);
                            ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);

                        } else {

                            // Compares against the ordinal of UN_SYNCED, so the stored sync_status
                            // follows the enum's declaration order.
                            if (orderlist.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                                if (orderlist.get(position).getInt("order_id") < 0) {
                                    ((PrimaryOrderAdapter.VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_green);
                                    ((PrimaryOrderAdapter.VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                    ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                                    ((PrimaryOrderAdapter.VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                    ((PrimaryOrderAdapter.VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                    ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                                    ((PrimaryOrderAdapter.VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));

                                    ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                                    ((VHItem) holder).delivered.setColorFilter(Color.WHITE);
                                    ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);

                                } else {

                                    ((PrimaryOrderAdapter.VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_yellow);
                                    ((PrimaryOrderAdapter.VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                    ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                                    ((PrimaryOrderAdapter.VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                    ((PrimaryOrderAdapter.VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                    ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                                    ((PrimaryOrderAdapter.VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                                    ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                                    ((VHItem) holder).delivered.setColorFilter(Color.WHITE);
                                    ((VHItem) holder).cancelled.setColorFilter(Color.WHITE);

                                }

                            } else {

                                ((PrimaryOrderAdapter.VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_white);
                            }

                        }
                    } else {
                        Toast.makeText(context, "Unable to fetch Order Contact Admin", Toast.LENGTH_SHORT).show();
                    }
                } else if (orderlist.get(position).getString("action_type").equals("Primary No Order")){

                    ((PrimaryOrderAdapter.VHItem) holder).tvZeroOrder.setText(orderlist.get(position).getString("name"));
                    ((PrimaryOrderAdapter.VHItem) holder).layoutSaleOrder.setVisibility(View.VISIBLE);
                    ((PrimaryOrderAdapter.VHItem) holder).layoutZeroOrder.setVisibility(View.VISIBLE);
                    ((PrimaryOrderAdapter.VHItem) holder).layoutOrder.setVisibility(View.GONE);
                    ((PrimaryOrderAdapter.VHItem) holder).layoutSaleOrder.setOnClickListener(null);

                    // A no-order row, set up just above, hides the amount block, shows the row's
                    // name and clears any click listener left by a recycled order card. Its time
                    // comes from device_time, as for an order.
                    String taken_date = orderlist.get(position).getLocalDateTime("device_time");
                    ((PrimaryOrderAdapter.VHItem) holder).tvNoOrderDate.setText(OEDate.getInterval(taken_date) + " ago");

                    ((PrimaryOrderAdapter.VHItem) holder).iconsLayout.setVisibility(View.GONE);

                    // No-order rows use activity_error, activity_sync_status and activity_id with
                    // the same pink, green, yellow and white scheme as orders. Icon tints are left
                    // alone because the icons are hidden.
                    if (orderlist.get(position).hasField("activity_error") && !orderlist.get(position).getString("activity_error").equalsIgnoreCase("")) {
                        ((PrimaryOrderAdapter.VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_pink);

                        ((PrimaryOrderAdapter.VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                        ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                        ((PrimaryOrderAdapter.VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                        ((PrimaryOrderAdapter.VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                        ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                        ((PrimaryOrderAdapter.VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));

                    } else {

                        if (orderlist.get(position).getInt("activity_sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                            if (orderlist.get(position).getInt("activity_id") < 0) {
                                ((PrimaryOrderAdapter.VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_green);
                                ((PrimaryOrderAdapter.VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                                ((PrimaryOrderAdapter.VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                ((PrimaryOrderAdapter.VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                                ((PrimaryOrderAdapter.VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));

                            } else {

                                ((PrimaryOrderAdapter.VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_yellow);
                                ((PrimaryOrderAdapter.VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                                ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                                ((PrimaryOrderAdapter.VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                                ((PrimaryOrderAdapter.VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                                ((PrimaryOrderAdapter.VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                                ((PrimaryOrderAdapter.VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                            }

                        } else {

                            ((PrimaryOrderAdapter.VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_white);
                        }


                    }
                }

                // Runs for both row kinds. A null or empty device_time hides the date view;
                // otherwise the view is shown again, so a recycled holder does not stay hidden.
                if (orderlist.get(position).getString("device_time")==null || orderlist.get(position).getString("device_time").isEmpty()) {
                    ((PrimaryOrderAdapter.VHItem) holder).tvOrderedDate.setVisibility(View.GONE);
                } else {
                    ((PrimaryOrderAdapter.VHItem) holder).tvOrderedDate.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Primary Order Adapter",e.toString());
            }


        } else if (position == getItemCount() - 1) {

            ((PrimaryOrderAdapter.VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full PrimaryOrdersList for the adapter's distributor.
                    Bundle bundle = new Bundle();
                    bundle.putInt("distributor_id", distributor_id);
                    new AppScope(context).main().startChildFragment(new PrimaryOrdersList(), bundle, false);
                }
            });
        }

    }

    /**
     * Example with four rows: getItemCount is 5, so positions 0 to 4 get types 0, 3, 1, 1, 2. The
     * last-position check is applied last and wins. With an empty list the single position 0 gets
     * type 2, and with one row position 1 gets 2 rather than 3.
     */
    @Override
    public int getItemViewType(int position) {

        int viewType = 1;

        if (position == 1) {
            viewType = 3;
        } else
            viewType = (position == 0) ? 0 : 1;

        return (position == getItemCount() - 1) ? 2 : viewType;
    }

    /**
     * One more than the list size, to make room for the view-all row. The take-order and no-order
     * cards occupy the slots of list indexes 0 and 1.
     */
    @Override
    public int getItemCount() {
        return orderlist.size() + 1;
    }


    /**
     * Lets the user pick one of several suppliers by id, then starts the order as a
     * single-supplier tap would. A retailer caller goes to takeDirectDealerOrder; any other caller
     * gets the geo check on cached coordinates followed by takePrimaryOrder.
     */
    public void ShowDistributorSelectionPopupV2(List<Integer> supplierList) {
        List<SpinnerObject> distributor_details = new ArrayList<SpinnerObject>();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.distributor_selector_popup, null);

        final Spinner spn_distributor = (Spinner) popupView.findViewById(R.id.spn_distributor);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        try {

            DistributorDB db = new DistributorDB(context);
            // Builds the IN list from List.toString with the brackets removed: [12, 15] becomes
            // "12, 15". Only active distributors among those ids are listed.
            String distributorListQry="select id,name from res_distributor where active='true' and id IN (" + supplierList.toString().replace("[", "").replace("]", "") + ")";

            Cursor cursor = db.RawQuery(distributorListQry);
            // When nothing matches, a warning is shown and the method returns before the popup is
            // shown. Both branches close the cursor.
            if (cursor.moveToFirst()) {
                do {
                    distributor_details.add(new SpinnerObject(cursor.getInt(0), cursor.getString(1)));
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setTitleText("Oops!!")
                        .setContentText("Failed to find distributors. Contact support team !!").show();
                return;
            }


        } catch (Exception e) {
            // A failed query is only printed and the popup still opens, with whatever entries were
            // read before the failure.
            e.printStackTrace();
        }
        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, distributor_details);
        spn_distributor.setAdapter(adapter);
        Button btn_add_to_report = (Button) popupView.findViewById(R.id.btn_add_distributor_to_report);
        btn_add_to_report.setText("TAKE ORDER");
        ImageView imgion=(ImageView)popupView.findViewById(R.id.spn_distributor_image);
        imgion.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_distributor));
        imgion.setPadding(5,5,5,5);
        btn_add_to_report.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {

                try {
                    DistributorDB db = new DistributorDB(context);
                    // Entries from the query above are built from cursor.getInt, so their ids are
                    // Integers and this cast holds.
                    OEDataRow row = db.select(((Integer) ((SpinnerObject) spn_distributor.getSelectedItem()).getId()).intValue());
                    if (row != null) {

                        String supplier_mid = row.getString("mid");

                        if(calling_from.equalsIgnoreCase("retailer")) {
                            takeDirectDealerOrder(context, supplier_mid, retailer_mid, beatplanid, beatscheduleid);

                        }else{

                            if (ModulesConfig.IsInstalled("feature_geo_tag_distributor",context)) {
                                if(dist_lat != 0 && dist_long !=0){
                                    takePrimaryOrder(context,supplier_mid,"",beatplanid,beatscheduleid);
                                }else{
                                    BaseFragment.ShowAlertDialog(context, "Location not set.", "Kindly update location to place order.",new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                                            sweetAlertDialog.dismissWithAnimation();
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("id", distributor_id);
                                            bundle.putBoolean("edit", true);
                                            new AppScope(context).main().startChildFragment(new DistributorEditMain(), bundle, true);

                                        }
                                    });
                                }

                            }else{
                                takePrimaryOrder(context,supplier_mid,"",beatplanid,beatscheduleid);
                            }

                        }

                    } else {
                        Toast.makeText(context, "Error fetching the supplier, Kindly contact support team.", Toast.LENGTH_SHORT).show();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Some Error Occured", Toast.LENGTH_LONG).show();

                }
                // Dismissed whether ordering started, failed or showed an alert.
                popupWindow.dismiss();

            }
        });

        Button btn_cancel = (Button) popupView.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                popupWindow.dismiss();
            }
        });

        // Outside touches and focus let the user dismiss the popup by tapping around it or with
        // the back key.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Removes the dimming set before showing, however the popup is closed.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Sets alpha 220 of 255 on the main frame's foreground drawable; the dismiss listener
        // resets it to 0.
        final MainActivity main = new AppScope(context).main();
        // dim the screen behind the popup
        main.mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout's queue so it runs after the current UI work,
        // with the drawer layout as the anchor.
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }


    /**
     * Replaces the rows and ids, then redraws everything. An existing list is cleared and refilled
     * in place, so the list object given to the constructor is modified. allowActivity,
     * retailer_mid, visit_id, distributorRow and the feature flags keep their constructor values.
     */
    public void setData(Context context, List<OEDataRow> orderlist, int distributor_id, int activity_id, int beatplanid, int beatscheduleid, int territory_id, String calling_from) {
        this.context = context;
        if (this.orderlist != null) {
            this.orderlist.clear();
            this.orderlist.addAll(orderlist);
        } else {
            this.orderlist = orderlist;
        }
        // Writes the static field, which changes it for every instance and for the static order
        // methods.
        this.distributor_id = distributor_id;
        this.activity_id = activity_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territory_id = territory_id;
        this.calling_from = calling_from;
        // A full refresh, since the row count and every position may have changed.
        this.notifyDataSetChanged();
    }

}
