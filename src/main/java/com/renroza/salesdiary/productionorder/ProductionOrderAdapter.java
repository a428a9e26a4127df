/*
 * Shows a retailer's orders in a RecyclerView: the first three positions and the last are fixed
 * action rows (new order, quote, no order, trailing row), and the rows between are order cards.
 * Tapping a card opens its details, and the action rows start a chain of checks: today's orders,
 * beat schedule, retailer stock, distributor choice, van sale and retailer location. The chain
 * ends by opening a product-selector fragment. Click handlers set the shared fields poNumber,
 * parentOrderID, mode and comment. StartProductSelector reads them later, so they must be set
 * before the chain starts.
 */
package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrderDetails;
import com.renroza.salesdiary.combo_cart.POComboProductSelector;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersList;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerStage3;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

/**
 * getItemViewType maps positions to view types, so orderlist must hold placeholder rows at
 * positions 0, 1, 2 and the last position. Only the rows in between are read as orders.
 */
public class ProductionOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backs every position, placeholder rows included. setData refills this same list instance
     * when one already exists.
     */
    private List<OEDataRow> orderlist;

    private int retailer_id;
    private int beatplanid;
    private int beatscheduleid;
    private int territoryid;
    private double partner_latitude;
    private double partner_longitude;
    private Context context;
    /**
     * Gates every action button and the flows they start. When false, the action rows are hidden
     * and the flows show a "Not Allowed" alert.
     */
    boolean allowActivity;
    String retailermid;
    /**
     * Passed to the product selector as "poNumber". It is empty for a plain new order or quote,
     * and holds the card's invoice_no when adding to an existing order.
     */
    private String poNumber = "";
    /**
     * Passed to the product selector as "parent_id". It is empty, or the id of the order card
     * whose add button was tapped.
     */
    private String parentOrderID  = "";
    String calledFrom;
    /**
     * Set to "Retailer" by takeOrder and takeQuote, then passed on as "comment".
     */
    private String comment;
    int visit_id;

    boolean variantProductSelector;
    /**
     * "quote" makes StartProductSelector open POComboProductSelector; any other value opens
     * SecondaryComboProductSelector. takeOrder resets it to "" and takeQuote sets "quote".
     */
    String mode = "";

    Bundle bundle;

    /**
     * One holder class serves every view type. Only the views of the type passed in are looked up
     * and the rest stay null, so binding code must touch only the fields that match the holder's
     * type.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        private TextView orderValue, tvDate, orderAmount, expiryDate, claimStatus;
        private ColorStateList orderValueColors;
        private CardView po_card_view;
        LinearLayout cardDetails, deliveredLayout;
        private TextView deliveryText;
        private LinearLayout addPOrder;

        private LinearLayout noOrder, takeOrder;
        private TextView viewAll, takeOrderText, noOrderText;

        public VHItem(View v, int item) {
            super(v);

            // Loaded from assets each time a holder is built, whatever its type. It is applied
            // only to order cards.
            Typeface tfTwo = Typeface.createFromAsset(context.getAssets(),  "fonts/OpenSans-Bold.ttf");

            if (item == 4) {
                orderValue = v.findViewById(R.id.orderValue);
                // Saved so that binding can restore the layout's own colors. A recycled holder
                // that last showed a cancelled order would otherwise keep the pink tint.
                orderValueColors = orderValue.getTextColors();
                tvDate = v.findViewById(R.id.tvDate);
                expiryDate = v.findViewById(R.id.expiryDate);
                orderAmount = v.findViewById(R.id.orderAmount);
                claimStatus = v.findViewById(R.id.claimStatus);
                po_card_view = v.findViewById(R.id.po_card_view);
                cardDetails = v.findViewById(R.id.cardDetails);
                deliveryText = v.findViewById(R.id.deliveryText);
                addPOrder = v.findViewById(R.id.addPOrder);
                deliveredLayout = v.findViewById(R.id.deliveredLayout);

                orderValue.setTypeface(tfTwo);
                tvDate.setTypeface(tfTwo);
                expiryDate.setTypeface(tfTwo);

            } else if (item == 2) {
                viewAll = v.findViewById(R.id.viewAll);
            } else if (item == 3) {
                // Types 3, 0 and 1 use different layouts that share the id btl_card_view. Type 3
                // keeps it as noOrder, and types 0 and 1 keep it as takeOrder.
                noOrder = v.findViewById(R.id.btl_card_view);
                noOrderText = v.findViewById(R.id.noOrderText);
            } else if (item == 0) {
                takeOrder = v.findViewById(R.id.btl_card_view);
                takeOrderText = v.findViewById(R.id.orderText);
            } else if (item == 1) {
                takeOrder = v.findViewById(R.id.btl_card_view);
                takeOrderText = v.findViewById(R.id.orderText);
            }
        }
    }


    public ProductionOrderAdapter(Context context, int retailer_id, String retailermid, int beatplanid, int beatscheduleid,
                                  int territoryid, double partner_latitude, double partner_longitude, List<OEDataRow> orderlists,
                                  boolean allowActivity, String calledFrom, int visit_id) {
        this.context = context;
        this.retailer_id = retailer_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territoryid = territoryid;
        this.partner_latitude = partner_latitude;
        this.partner_longitude = partner_longitude;
        this.orderlist = orderlists;
        this.allowActivity = allowActivity;
        this.retailermid = retailermid;
        this.calledFrom = calledFrom;
        this.visit_id = visit_id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        if (i == 4) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_production_orders, viewGroup, false);
        } else if (i == 3) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_no_order, viewGroup, false);
        } else if (i == 0 || i == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_take_order, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_all, viewGroup, false);
        }
        return new ProductionOrderAdapter.VHItem(view, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            if (getItemViewType(position) ==   4) {
                final OEDataRow one = orderlist.get(position);

                // Label precedence is "po" first, then "invoice_no", then "New". A row with po
                // "17" shows "PO: 17", and a row with only invoice_no "S005" shows "S005".
                String order_no = one.hasField("po") ? "PO: " + one.getString("po") : one.hasField("invoice_no") ? one.getString("invoice_no") : "New";
                ((VHItem) holder).orderAmount.setText("Value : "+ MainActivity.currency_symbol + MathHelper.roundConfig(one.getString("amount_total")));
                ((VHItem) holder).orderValue.setText(order_no);

                // A cancelled state replaces the number label with "Cancelled" in pink. Otherwise
                // the saved colors are put back.
                if(one.hasField("state") && one.getString("state").equalsIgnoreCase("cancel")) {
                    ((VHItem) holder).orderValue.setText("Cancelled");
                    ((VHItem) holder).orderValue.setTextColor(context.getResources().getColor(R.color.pinkProgress));
                } else {
                    ((VHItem) holder).orderValue.setTextColor(((VHItem) holder).orderValueColors);
                }

                if(one.hasField("date_order")) ((VHItem) holder).tvDate.setText(OEDate.getDisplayDay(one.getString("date_order")));
                // The date-only validity value gets a midnight time part, so it matches the
                // date-time form passed for date_order.
                if(one.hasField("validity_date"))  ((VHItem) holder).expiryDate.setText(OEDate.getDisplayDay(one.getString("validity_date")+" 00:00:00"));

                // Child orders of this card that are in 'sale' state with d_status 'dispatched'
                // are counted as pending. This runs one query per bind.
                List<OEDataRow> pendingOrderList = new OrdersDB(context).selectRaw("parent_id = " + one.getInt("id") + " and state='sale' and d_status = 'dispatched'");

                // The layout is made visible in both branches. Only the background and text
                // differ, e.g. two matching children show "Pending (2)".
                if (pendingOrderList.size()>0) {
                    ((VHItem) holder).deliveredLayout.setVisibility(View.VISIBLE);
                    ((VHItem) holder).deliveredLayout.setBackgroundResource(R.drawable.ic_orange_pending_delivery);
                    ((VHItem) holder).deliveryText.setText("Pending ("+pendingOrderList.size() +")");

                } else {
                    ((VHItem) holder).deliveredLayout.setVisibility(View.VISIBLE);
                    ((VHItem) holder).deliveredLayout.setBackgroundResource(R.drawable.ic_blue_pending_payment);
                    ((VHItem) holder).deliveryText.setText("No Pending");
                }

                ((VHItem) holder).po_card_view.setOnClickListener(new View.OnClickListener() {
                    // The mid is read from orderlist when the click happens, using the position
                    // captured at bind time.
                    @Override
                    public void onClick(View v) {

                        Bundle bundle = new Bundle();
                        bundle.putString("order_mid", orderlist.get(position).getString("mid"));
                        bundle.putInt("schedule_id", beatscheduleid);
                        bundle.putInt("beat_plan_id", beatplanid);
                        bundle.putBoolean("allowAction", allowActivity);
                        bundle.putInt("visit_id", visit_id);
                        new AppScope(context).main().startChildFragment(new ProductionOrderDetails(), bundle, true);
                    }
                });

                // The add-to-order button needs both allowActivity and the purchase-order-sale
                // feature. It seeds poNumber and parentOrderID from this card before entering the
                // take-order flow.
                if(allowActivity && ModulesConfig.IsInstalled("feature_enable_purchase_order_sale", context)) {
                    ((VHItem) holder).addPOrder.setVisibility(View.VISIBLE);

                    ((VHItem) holder).addPOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            poNumber = orderlist.get(position).getString("invoice_no");
                            parentOrderID = orderlist.get(position).getString("id");

                            // The two fields set above stay set after this call, until the
                            // new-order or quote button clears them.
                            takeOrder();
                        }
                    });


                } else {
                    ((VHItem) holder).addPOrder.setVisibility(View.GONE);
                    ((VHItem) holder).addPOrder.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));

                }

            } else if(getItemViewType(position) == 3){
                ((VHItem) holder).noOrderText.setText(LabelConfigModel.SecondaryNoOrder);
                // The no-order row is hidden when actions are not allowed or when module_spr is
                // installed. Otherwise a tap runs noOrder.
                if(!allowActivity || ModulesConfig.IsInstalled("module_spr", context)){
                    ((VHItem) holder).noOrder.setVisibility(View.GONE);
                    ((VHItem) holder).noOrder.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));

                } else {
                    ((VHItem) holder).noOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            noOrder();
                        }
                    });
                }
            } else if(getItemViewType(position) == 0){
                ((VHItem) holder).takeOrderText.setText(LabelConfigModel.SecondaryNewOrder);
                // The new-order row needs module_spr absent and the quote row at position 1 needs
                // it installed, so at most one of the two is usable. A tap clears the parent-order
                // fields first, so the order is not linked to a card.
                if(allowActivity && !ModulesConfig.IsInstalled("module_spr", context)) {
                    ((VHItem) holder).takeOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            poNumber = "";
                            parentOrderID = "";
                            takeOrder();
                        }
                    });
                } else {
                    ((VHItem) holder).takeOrder.setVisibility(View.GONE);
                    ((VHItem) holder).takeOrder.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));

                }
            } else if(getItemViewType(position) == 1){
                ((VHItem) holder).takeOrderText.setText("Raise " + LabelConfigModel.Quote);
                // The quote row opens the same flow as a new order but with mode "quote".
                // takeQuote clears the parent-order fields itself.
                if(allowActivity && ModulesConfig.IsInstalled("module_spr", context)) {
                    ((VHItem) holder).takeOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            takeQuote();
                        }
                    });
                } else {
                    ((VHItem) holder).takeOrder.setVisibility(View.GONE);
                    ((VHItem) holder).takeOrder.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));

                }
            } else {
                ((VHItem) holder).viewAll.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception during binding is only logged, so the holder can be left partly bound.
            e.printStackTrace();
        }
    }


    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (position == getItemCount() - 1) {
            viewType = 2;
        } else if (position == 0) {
            viewType = 0;
        } else if (position == 1) {
            viewType = 1;
        } else if (position == 2) {
            viewType = 3;
        } else {
            viewType = 4;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return orderlist.size();
    }

    /**
     * Replaces the list and the beat, territory and location fields, then redraws everything.
     * allowActivity, retailermid, calledFrom and visit_id keep their constructor values.
     */
    public void setData(Context context, int retailer_id, int beat_plan_id, int beat_schedule_id, int territory_id,
                        double partner_latitude, double partner_longitude, List<OEDataRow> orderData) {

        this.context = context;
        if(this.orderlist!=null) {
            this.orderlist.clear();
            this.orderlist.addAll(orderData);
        } else {
            this.orderlist = orderData;
        }

        this.retailer_id = retailer_id;
        this.beatplanid = beat_plan_id;
        this.beatscheduleid = beat_schedule_id;
        this.territoryid = territory_id;
        this.partner_latitude = partner_latitude;
        this.partner_longitude = partner_longitude;

        notifyDataSetChanged();
    }


    /**
     * Checks the retailer's orders dated today before starting a new one. With none, it goes
     * straight to TakeNewOrder, or shows an alert when actions are not allowed.
     */
    private void takeOrder() {
        mode = "";
        variantProductSelector = ModulesConfig.IsInstalled("feature_product_variants", context);
        try {
            boolean next = false;
            // The date part of date_order is compared with OEDate.getDay(), so only today's orders
            // for this partner are returned.
            List<OEDataRow> pendingorders_today = new OrdersDB(context).selectRaw(" partner_id=" + this.retailer_id + " and strftime('%Y-%m-%d',date_order) = '" + OEDate.getDay()+"'");
            comment = "Retailer";
            if (pendingorders_today.size() > 0) {

                // Editing is offered only when there is exactly one order today and it is neither
                // delivered nor in 'sale' or 'cancel' state. Any other non-empty result, such as
                // two open orders, shows the count and offers only a new order.
                if(pendingorders_today.size()==1 && !pendingorders_today.get(0).getString("d_status").equalsIgnoreCase("delivered") && !pendingorders_today.get(0).getString("state").equalsIgnoreCase("sale") &&
                        !pendingorders_today.get(0).getString("state").equalsIgnoreCase("cancel")){
                    EditOrtakeNewOrder(pendingorders_today.get(0));

                }else{
                    BaseFragment.ShowCustomAlertDialog(context, "Order Already Taken", "Already " + pendingorders_today.size() + " orders have been placed for this retailer today. To edit those orders kindly go to the orders screen", "NEW ORDER", new DialogInterface.OnClickListener() {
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
                // Any order found today ends the method here, whichever dialog was shown.
                next = true;
            }
            if (!next) {
                if (allowActivity)
                    TakeNewOrder();
                else
                    BaseFragment.ShowAlertDialog(context, "Not Allowed", "Cannot take orders.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the same new-order chain as takeOrder but skips the today's-orders check. It sets
     * mode to "quote" so the quote selector opens at the end.
     */
    private void takeQuote() {
        variantProductSelector = ModulesConfig.IsInstalled("feature_product_variants", context);
        try {
            comment = "Retailer";
            mode = "quote";
            poNumber = "";
            parentOrderID = "";
            if (allowActivity)
                TakeNewOrder();
            else
                BaseFragment.ShowAlertDialog(context, "Not Allowed", "Cannot take orders.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers NEW ORDER, which continues to TakeNewOrder, or EDIT, which hands the existing row to
     * OrdersList's edit popup. Both buttons dismiss the dialog first.
     */
    public void EditOrtakeNewOrder(final OEDataRow oldorderdata) {
        BaseFragment.ShowCustomAlertDialog(context, "Order Already Taken", "An orders has already been placed for this retailer.Do you want to edit this orders or place new order?", true, "NEW ORDER", new DialogInterface.OnClickListener() {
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
     * Runs the schedule and stock checks before distributor resolution. Every path that gets past
     * them ends in ValidationCheck.
     */
    public void TakeNewOrder() {
        if (ModulesConfig.IsInstalled("feature_scheduled_orders", context)) {
            // With scheduled orders enabled, a schedule id of 0 means no beat is scheduled, and
            // the order is refused.
            if (beatscheduleid == 0) {
                BaseFragment.ShowAlertDialog(context, "No Schedule!", "Kindly schedule a beat before taking order.");
                return;
            }
        }
        try {
            // When stock is not up to date, "Ok" sends the user to the stock list without taking
            // the order. "Cancel" still continues to ValidationCheck.
            if (RetailerDB.checkRetailerStockUpdated(context, retailer_id)) {
                ValidationCheck();
            } else {
                BaseFragment.ShowCustomAlertDialog(context, "Update Stock", "Kindly Update Retailer Stocks Before Performing Activities", "Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UpdateRetailerStock();
                            }
                        }, "Cancel",new DialogInterface.OnClickListener() {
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
            // Exceptions from the stock check or ValidationCheck end here with a toast.
            Toast.makeText(context, "Failed to validate territory and distribtor - Contact Support Team.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens BeatOrderDetails to record a visit without an order. This needs allowActivity and at
     * least one of the beat plan and beat schedule ids to be non-zero.
     */
    private void noOrder() {
        if (allowActivity) {
            if (beatplanid == 0 && beatscheduleid == 0) {
                BaseFragment.ShowAlertDialog(context, "Feedback Invalid", "Kindly Goto to Beat Schedule Retailer Page To Give  feedback . . . ");
            } else {

                try {
                    if (RetailerDB.checkRetailerStockUpdated(context, retailer_id)) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("retailer_id", retailer_id);
                        bundle.putString("retailer_mid", retailermid);
                        bundle.putInt("beat_plan_id", beatplanid);
                        bundle.putInt("beat_schedule_id", beatscheduleid);
                        // Uses the same bundle keys as the Cancel branch below, so both routes
                        // open the no-order screen with identical arguments.
                        new AppScope(context).main().startDetailFragment(new BeatOrderDetails(), bundle);
                    } else {
                        BaseFragment.ShowCustomAlertDialog(context, "Update Stock", "Kindly Update Retailer Stocks Before Performing Activities", "Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UpdateRetailerStock();
                                    }
                                }, "Cancel",new DialogInterface.OnClickListener() {
                                    // As in TakeNewOrder, declining the stock update still opens
                                    // the no-order screen.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("retailer_id", retailer_id);
                                            bundle.putString("retailer_mid", retailermid);
                                            bundle.putInt("beat_plan_id", beatplanid);
                                            bundle.putInt("beat_schedule_id", beatscheduleid);
                                            new AppScope(context).main().startDetailFragment(new BeatOrderDetails(), bundle);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Failed to validate territory and distribtor - Contact Support Team.", Toast.LENGTH_LONG).show();
                }
            }
        } else
            BaseFragment.ShowAlertDialog(context, "Not Allowed", "Cannot take Order");

    }

    /**
     * Collects candidate distributor ids from one of three sources, checked in this order:
     * business-group supplier links, territory product rows, then distributors in the retailer's
     * territory. One id opens the selector directly, and several open the distributor popup.
     */
    private void ValidationCheck() throws Exception {
        List<Integer> DistributorIds = new ArrayList<>();
        if (ModulesConfig.IsInstalled("feature_business_groups", context)) {

            // Business groups take the supplier_id of each relation row whose customer_id is this
            // retailer.
            List<OEDataRow> supdata = new DistributorRetailerRelDB(context).selectRaw("customer_id=" + this.retailer_id);
            if (supdata.size() > 0) {
                for (OEDataRow one : supdata) {
                    if (one.hasField("supplier_id"))
                        DistributorIds.add(one.getInt("supplier_id"));
                }
            }
            // Only this branch stops when no supplier is found. The other two branches continue
            // with distributor 0.
            if (DistributorIds.size() == 0) {
                BaseFragment.ShowAlertDialog(context, "No Supplier", "There are no suppliers mapped for your business groups");
            } else {
                if (DistributorIds.size() == 1) {
                    StartProductSelector(DistributorIds.get(0));
                } else {
                    ShowDistributorSelectionPopupV2(DistributorIds);
                }
            }
        } else if (this.territoryid != 0 && ModulesConfig.IsInstalled("module_territory_product", context)) {

            TerritoryProductDB territoryProductDB = new TerritoryProductDB(context);
            try {
                // DISTINCT keeps each distributor once even when it supplies many active products
                // in the territory.
                Cursor territoryProductRes = territoryProductDB.RawQuery("SELECT distinct distributor_id FROM territory_product WHERE active='true' and territory_id = " + this.territoryid);

                if (territoryProductRes.moveToFirst()) {
                    do {
                        DistributorIds.add(territoryProductRes.getInt(territoryProductRes.getColumnIndex("distributor_id")));
                    } while (territoryProductRes.moveToNext());
                }
                territoryProductRes.close();
            } catch (Exception sqlE) {
                sqlE.printStackTrace();
            }

            if (DistributorIds.size() == 0) {
                // With no distributor found, the product selector opens with distributor id 0.
                StartProductSelector(0);
            } else {
                if (DistributorIds.size() == 1) {
                    StartProductSelector(DistributorIds.get(0));

                } else {
                    ShowDistributorSelectionPopupV2(DistributorIds);
                }
            }
        } else {
            // The fallback lists distributors whose territory_id equals the retailer's territory,
            // which is 0 when none is set.
            List<OEDataRow> terdata = new DistributorDB(context).selectRaw("territory_id = " + this.territoryid);
            if (terdata.size() > 0) {
                for (OEDataRow one : terdata) {
                    if (one.hasField("id"))
                        DistributorIds.add(one.getInt("id"));
                }
            }
            if (DistributorIds.size() == 0) {

                StartProductSelector(0);
            } else {
                if (DistributorIds.size() == 1) {
                    StartProductSelector(DistributorIds.get(0));
                } else {
                    ShowDistributorSelectionPopupV2(DistributorIds);
                }

            }
        }
    }

    /**
     * Packs the retailer, beat, order-link and team data into one bundle. A van-sales role adds
     * the van sale's mid and can stop the flow, and a missing retailer location prompts before the
     * selector named by mode opens.
     */
    private void StartProductSelector(int distributor_id) {
        Bundle bundle = new Bundle();
        bundle.putInt("partner_id", this.retailer_id);
        bundle.putString("retailer_mid", this.retailermid);
        bundle.putInt("beat_plan_id", this.beatplanid);
        bundle.putInt("beat_schedule_id", this.beatscheduleid);
        bundle.putInt("territory_id", this.territoryid);
        bundle.putInt("distributor_id", distributor_id);
        bundle.putString("comment", comment);
        bundle.putString("called_from", calledFrom);
        bundle.putString("poNumber", poNumber);
        bundle.putString("parent_id", parentOrderID);
        bundle.putInt("visit_id", visit_id);
        bundle.putInt("team_id", OEUser.current(context).getDefaultTeam());

        if (ModulesConfig.IsInstalled("role_vansales", context)) {
            try {
                // Looks for this user's active van sale scheduled for today's local date.
                List<OEDataRow> vansalesdata = new VanSaleDB(context).selectRaw("user_id = " + OEUser.current(context).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                if (vansalesdata.size() > 0) {
                    // Only the first matching van sale is checked. It must be in 'started' state;
                    // otherwise the day has not begun or has ended, and the order is refused.
                    if(vansalesdata.get(0).hasField("state") && vansalesdata.get(0).getString("state").equalsIgnoreCase("started")) {
                        bundle.putString("vansale_mid", vansalesdata.get(0).getString("mid"));
                    } else {
                        BaseFragment.ShowAlertDialog(context, "Error", "Cannot place order before starting / after ending your day.");
                        return;
                    }
                } else {
                    BaseFragment.ShowAlertDialog(context, "Error", "Vansale not found");
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        // A latitude or longitude of exactly 0 counts as no location set.
        if (partner_latitude == 0 || partner_longitude == 0) {
            BaseFragment.ShowCustomAlertDialog(context, "Retailer Location Not Set", "Do you want to set the retailer location ?", "YES",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // YES opens the retailer edit screen with the retailer id and does not
                            // continue the order. The beat ids are added only when non-zero.
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", retailer_id);
                            if (beatplanid != 0)
                                bundle.putInt("beat_plan_id", beatplanid);
                            if (beatscheduleid != 0)
                                bundle.putInt("beat_schedule_id", beatscheduleid);
                            new AppScope(context).main().startChildFragment(new RetailerStage3(), bundle, true);

                        }
                    }, "NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // NO continues with the bundle built above, the same as when the
                            // location is set.
                            if (mode.equalsIgnoreCase("quote"))
                                new AppScope(context).main().startDetailFragment(new POComboProductSelector(), bundle);
                            else
                                new AppScope(context).main().startDetailFragment(new SecondaryComboProductSelector(), bundle);
                        }
                    });

        } else {
            if (mode.equalsIgnoreCase("quote"))
                new AppScope(context).main().startDetailFragment(new POComboProductSelector(), bundle);
            else
                new AppScope(context).main().startDetailFragment(new SecondaryComboProductSelector(), bundle);
        }
    }

    /**
     * Opens the retailer stock list for this retailer, beat and territory. The order or no-order
     * flow that led here is not resumed.
     */
    public void UpdateRetailerStock() {
        Bundle bundle = new Bundle();
        bundle.putInt("beat_plan_id", beatplanid);
        bundle.putInt("retailer_id", retailer_id);
        bundle.putInt("beat_schedule_id", beatscheduleid);
        bundle.putInt("territory_id", territoryid);
        new AppScope(context).main().startChildFragment(new RetailerProductStockList(), bundle, true);
    }

    /**
     * Shows a centered popup with a spinner of distributors so the user can pick one. TAKE ORDER
     * passes the chosen id to StartProductSelector.
     */
    public void ShowDistributorSelectionPopupV2(List<Integer> Distributorids) {
        List<SpinnerObject> distributorslist = new ArrayList<>();
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.distributor_selector_popup, null);
        final Spinner spn_distributor = customView.findViewById(R.id.spn_distributor);

        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        try {
            DistributorDB distributorDB = new DistributorDB(context);
            // List.toString gives "[3, 7]", and stripping the brackets leaves "3, 7" for the IN
            // clause. Only active distributors among these ids are listed.
            Cursor distributorCursor = distributorDB.RawQuery("select id,name from res_distributor where active='true' and id IN (" + Distributorids.toString().replace("[", "").replace("]", "") + ")");
            if (distributorCursor.moveToFirst()) {
                do {
                    distributorslist.add(new SpinnerObject(distributorCursor.getInt(0), distributorCursor.getString(1)));

                } while (distributorCursor.moveToNext());
                distributorCursor.close();

            } else {
                // When no active distributor matches, a warning is shown and no popup opens.
                distributorCursor.close();
                new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setTitleText("Oops!!").setContentText("Failed to find distributors. Contact support team !!").show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, distributorslist);

        spn_distributor.setAdapter(adapter);

        Button btn_set_no_order = customView.findViewById(R.id.btn_add_distributor_to_report);
        btn_set_no_order.setText("TAKE ORDER");

        ImageView image = customView.findViewById(R.id.spn_distributor_image);
        image.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_distributor));
        image.setPadding(5, 5, 5, 5);

        btn_set_no_order.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The selected SpinnerObject's id is the distributor id read from the query.
                    // An exception here is caught and reported with a toast.
                    StartProductSelector((Integer) ((SpinnerObject) spn_distributor.getSelectedItem()).getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Some Error Occured", Toast.LENGTH_LONG).show();
                }

                // The popup closes after the take-order attempt, whether or not it succeeded.
                popupWindow.dismiss();
            }
        });
        Button btn_set_no_order_cancel = customView.findViewById(R.id.btn_add_distributor_to_report_cancel);
        btn_set_no_order_cancel.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });
        // Touches outside the popup and the back key can dismiss it. Either way the dismiss
        // listener runs.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the dim overlay set below, whichever way the popup closed.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });

        final MainActivity main = new AppScope(context).main();
        // Dims the main frame with its foreground at alpha 220 of 255 while the popup is open.
        main.mainframe.getForeground().setAlpha(220);

        // Showing is posted to the drawer layout's queue, so it runs after the current work
        // instead of inside this call.
        main.mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

}
