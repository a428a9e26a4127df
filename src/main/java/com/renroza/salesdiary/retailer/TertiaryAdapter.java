/*
 * Builds a retailer's order strip: a header card that starts a new order, one card per stored
 * order, and a final view-all row. getItemViewType maps positions to row types, onCreateViewHolder
 * picks a layout per type, and VHItem looks up only that layout's views, so binding touches only
 * the views its row type holds. Taps launch child fragments through AppScope, with argument
 * bundles built from the adapter's retailer, territory and visit fields. Before a new order opens,
 * optional stock-audit rules are checked against today's local audit sessions. setData swaps the
 * rows and ids in place and refreshes the whole list.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.AuditMasterDB;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerAudit.RetailerAuditService;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.combo_cart.TertiaryComboProductSelector;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public class TertiaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<OEDataRow> orderlist;
    /**
     * A retailer_id of 0 or below means the retailer is not synced yet, which makes the new-order
     * tap show an alert instead of opening the selector.
     */
    private int retailer_id, activity_id, beatplanid,beatscheduleid, territory_id;
    /**
     * Only the value "retailer" turns position 0 into the new-order header; for any other value
     * that position gets the order card layout.
     */
    String calling_from;
    private final Boolean allowActivity;
    /**
     * Passed unchanged to the history screen by the view-all row; when it is null, that row shows
     * a not-synced alert instead.
     */
    Bundle bundle;
    /**
     * Forwarded to the product selector as visit_id; it stays 0 unless the bundle given to the
     * constructor holds that key.
     */
    int visitID= 0;
    public TertiaryAdapter(Context context, List<OEDataRow> orderlist, int retailer_id,
                           int activity_id, int beatplanid,int beatscheduleid, int territory_id, String calling_from,
                           Boolean allowActivity, Bundle bundle) {
        this.context = context;
        this.orderlist = orderlist;
        this.retailer_id = retailer_id;
        this.activity_id = activity_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territory_id = territory_id;
        this.calling_from = calling_from;
        this.allowActivity = allowActivity;
        this.bundle = bundle;
        // Only the constructor reads visit_id from the bundle, so setData does not change visitID.
        if(bundle!=null && bundle.containsKey("visit_id")){
            visitID = bundle.getInt("visit_id");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=null;

        // The header layout is used only for type 0 with a "retailer" caller, and type 2 gets the
        // view-all layout. Every other case gets the order card, including type 0 for other
        // callers. The view type is passed on to VHItem so it looks up the views of the inflated
        // layout.
        if(viewType == 0 && calling_from.equals("retailer")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_take_order, parent, false);
        }
        else if(viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_all, parent, false);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_order, parent, false);
        }
        return new VHItem(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)  {

        // For retailer callers, position 0 is the new-order header. Its card shows, labelled "Take
        // TO", only when activity is allowed and the take-order feature module is installed.
        // Otherwise it is hidden and given 0 by 0 layout params, so it also takes no space in its
        // parent.
        if(position == 0 && calling_from.equals("retailer")) {

            if(allowActivity){
                if(ModulesConfig.IsInstalled("feature_take_to",context)){
                    ((VHItem) holder).btl_card_view.setVisibility(View.VISIBLE);
                    ((VHItem) holder).orderText.setText("Take TO");
                }
                else{
                    ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                    ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
                }
            }
            else {
                ((VHItem) holder).btl_card_view.setVisibility(View.GONE);
                ((VHItem) holder).btl_card_view.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }

            ((VHItem) holder).btl_card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // An unsynced retailer cannot start an order, and the tap stops after the
                        // alert.
                        if(retailer_id<=0){
                            BaseFragment.ShowAlertDialog(context,
                                    "Not Synced",
                                    "Kindly sync the retailer before adding a BTL Activity . . . ");
                            return;
                        }

                        // Opening rule: for each stock audit that applies to this retailer and
                        // territory, today's sessions at this outlet are loaded. Having no
                        // session, or any session in draft status, means opening is not marked,
                        // and the order is refused with an alert.
                        if(ModulesConfig.IsInstalled("feature_strict_mark_opening",context)) {
                            try {
                                boolean mark_opening = false;
                                String auditIds = RetailerAuditService.FetchStockAudits(retailer_id, territory_id, false, false, "retailer");
                                List<OEDataRow> auArray = new ArrayList<>();
                                // Only a result longer than one character is used. Its final
                                // character is dropped before the rest goes into the "id in (...)"
                                // filter, so a four-character result keeps its first three.
                                if(auditIds.length()>1)
                                {
                                    String str = "id in ("+auditIds.substring(0, auditIds.length()-1)+")";
                                    auArray = new AuditMasterDB(context).selectRaw(str);
                                    for (OEDataRow au : auArray) {
                                        // Sessions match on audit id, outlet, and start_date
                                        // turned into a local calendar day equal to today's local
                                        // day. A session whose local start day is yesterday is not
                                        // counted.
                                        List<OEDataRow> auSessions = new RetailAuditSessionDB(context).selectRaw(" audit_id = " + au.getInt("id") +
                                                " and  outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '" + OEDate.getLocalDay() + "'");
                                        // mark_opening is never reset between audits, but the
                                        // check after each audit returns as soon as it is set, so
                                        // the first audit that fails decides.
                                        if(auSessions.size()==0)
                                            mark_opening = true;
                                        else if(auSessions.size()>0) {
                                            for (OEDataRow aus : auSessions) {
                                                if (aus.hasField("status") && aus.getString("status").equalsIgnoreCase("draft")) {
                                                    mark_opening = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (mark_opening) {
                                            BaseFragment.ShowAlertDialog(context,
                                                    "Kindly mark Opening!",
                                                    "Kindly mark opening in stock audit before placing " + LabelConfigModel.TertiaryNewOrder);
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // An exception in this rule is printed and the flow goes on to the
                                // next rule, so a failing lookup does not block the order by
                                // itself.
                                e.printStackTrace();
                            }
                        }

                        // Closing rule: if any applicable audit already has a session completed
                        // today at this outlet, no new order may be placed.
                        if(ModulesConfig.IsInstalled("feature_strict_audit_closing",context)) {
                            try {
                                boolean mark_closing = false;
                                String auditIds = RetailerAuditService.FetchStockAudits(retailer_id, territory_id, false, false, "retailer");
                                List<OEDataRow> auArray = new ArrayList<>();
                                if(auditIds.length()>1)
                                {
                                    String str = "id in ("+auditIds.substring(0, auditIds.length()-1)+")";
                                    auArray = new AuditMasterDB(context).selectRaw(str);
                                    for (OEDataRow au : auArray) {
                                        // The status filter is part of the query here, so any
                                        // returned row at all means a completed audit today.
                                        List<OEDataRow> auSessions = new RetailAuditSessionDB(context).selectRaw(" status = 'completed' and  audit_id = " + au.getInt("id") +
                                                " and  outlet_id = " + retailer_id + " and strftime('%Y-%m-%d',date(start_date,'localtime')) = '" + OEDate.getLocalDay() + "'" );
                                        if(auSessions.size()>0)
                                        {
                                            mark_closing = true;
                                            if(mark_closing){
                                                BaseFragment.ShowAlertDialog(context,
                                                        "Can not place "+LabelConfigModel.TertiaryNewOrder+"!",
                                                        "Cannot place "+LabelConfigModel.TertiaryNewOrder+" after completing stock audit.");
                                                return;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The retailer row supplies its mid for the selector. Order type "T" and
                        // the user's default team are sent along with the partner, territory and
                        // visit ids.
                        OEDataRow partner = new RetailerDB(context).select(retailer_id);

                        Bundle b = new Bundle();

                        b.putInt("partner_id", retailer_id);
                        b.putString("retailer_mid", partner.getString("mid"));
                        b.putInt("territory_id", territory_id);

                        b.putString("comment", "Retailer");
                        b.putString("type", "T");
                        b.putInt("team_id", OEUser.current(context).getDefaultTeam());
                        b.putInt("visit_id", visitID);
                        // Opens the product selector as a child fragment. An exception anywhere
                        // above is printed, and in that case nothing opens.
                        new AppScope(context).main().startChildFragment(new TertiaryComboProductSelector(), b, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        else if(position < getItemCount()-1) {

            // Middle positions are order cards, and position k reads orderlist.get(k). The order
            // is looked up again by its mid with type "t" so its lines with a non-zero quantity
            // can be counted.
            try {
                String order_mid = orderlist.get(position).getString("mid");
                OEDataRow order = ComboCartObject.GetOrderFromMID(context, order_mid, "t");

                // When no order matches the mid, the card's visibility, texts, colors and click
                // handler keep what the reused holder last had; only the date visibility below is
                // still set.
                if (order != null) {
                    int line_count = new TertiaryOrderItemsDB(context).selectRaw(" product_uom_qty !=0 and order_id = " + order.getInt("id")).size();

                    ((VHItem) holder).layoutSaleOrder.setVisibility(View.VISIBLE);
                    ((VHItem) holder).layoutZeroOrder.setVisibility(View.GONE);
                    ((VHItem) holder).layoutOrder.setVisibility(View.VISIBLE);
                    ((VHItem) holder).tvOrderAmount.setText(orderlist.get(position).getString("amount_total"));

                    // A count of 0 leaves the lines text as it was; a count of 1 or more shows the
                    // number.
                    if (line_count == 1)
                        ((VHItem) holder).tvTotalOrderLines.setText(Integer.toString(line_count));
                    else if (line_count > 1)
                        ((VHItem) holder).tvTotalOrderLines.setText(Integer.toString(line_count));

                    // The local creation time is shown as an interval from now followed by " ago".
                    String order_created = orderlist.get(position).getLocalDateTime("device_time");

                    ((VHItem) holder).tvOrderedDate.setText(OEDate.getInterval(order_created) + " ago");


                    ((VHItem) holder).layoutSaleOrder.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) {

                            // position is final and captured, so the details screen gets the mid
                            // of the row bound here, with order type "T".
                            Bundle b = new Bundle();

                            b.putString("type", "T");
                            b.putString("order_mid", orderlist.get(position).getString("mid"));

                            new AppScope(context).main().startChildFragment(new ComboCartOrderDetails(), b, true);

                        }
                    });

                    ((VHItem) holder).delivered.setVisibility(View.GONE);
                    ((VHItem) holder).paid.setVisibility(View.GONE);
                    ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_white);

                    // Background priority: a non-empty error turns the card pink. Otherwise an
                    // unsynced order is green when its order_id is negative and yellow when it is
                    // zero or above, and any other order stays white. Colored cards set all six
                    // texts and both icons to white.
                    if((orderlist.get(position).hasField("error")) &&
                            !(orderlist.get(position).getString("error").equalsIgnoreCase("")) ){
                        ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_pink);
                        ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                        ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                        ((VHItem) holder).delivered.setColorFilter(Color.WHITE);
                    }

                    else if (orderlist.get(position).getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        // A negative order_id gives the green card; zero or above gives the yellow
                        // one. Both use the same white text and icons.
                        if (orderlist.get(position).getInt("order_id") < 0) {
                            ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_green);
                            ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                            ((VHItem) holder).delivered.setColorFilter(Color.WHITE);
                        } else {
                            ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_yellow);
                            ((VHItem) holder).tvOrderAmount.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvTotalOrderLines.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvOrderedDate.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvZeroOrder.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvTotalOrderLinesText.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).tvNoOrderDate.setTextColor(context.getResources().getColor(R.color.white));
                            ((VHItem) holder).paid.setColorFilter(Color.WHITE);
                            ((VHItem) holder).delivered.setColorFilter(Color.WHITE);
                        }
                    }
                    else {
                        ((VHItem) holder).retailer_card_view.setBackgroundResource(R.drawable.shadow_white);
                        ((VHItem) holder).restoreTextColors();
                    }
                }

                // The date line is hidden when device_time is null or empty, whether or not the
                // order was found above.
                if (orderlist.get(position).getString("device_time") == null || "".equals(orderlist.get(position).getString("device_time")))
                    ((VHItem) holder).tvOrderedDate.setVisibility(View.GONE);
                else
                    ((VHItem) holder).tvOrderedDate.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(position == getItemCount() - 1) {
                ((VHItem) holder).viewAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The stored bundle goes to the history screen exactly as given to the
                    // constructor.
                    if(bundle != null) {
                        new AppScope(context).main().startChildFragment(new BeatHistoryPage(), bundle, true);
                    }
                    else
                    {
                        BaseFragment.ShowAlertDialog(context,
                                "Not Synced",
                                "Kindly sync the retailer before Tertiary Order . . . ");
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is checked first, so with an empty list position 0 is the view-all
        // row, not the header. With three orders there are four items: 0 is type 0, 1 and 2 are
        // type 1, and 3 is type 2.
        if(position == getItemCount() - 1)
            return 2;
        if (position == 0)
            return 0;
        return 1;
    }

    @Override
    public int getItemCount() {
        return orderlist.size() +1;// extra row for "View all"
    }

    /**
     * Holds the views for one of three layouts. Only the fields of the layout chosen by the view
     * type are looked up, and the rest stay null.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        private LinearLayout layoutTakeOrder;
        private LinearLayout layoutOrder;
        private TextView tvOrderAmount;
        private TextView tvTotalOrderLines;
        private TextView tvOrderedDate;
        private LinearLayout layoutNoOrder;
        private TextView tvNoOrder;
        private TextView tvNoOrderDate;
        private TextView tvZeroOrder;
        private LinearLayout layoutZeroOrder;
        private LinearLayout layoutSaleOrder;
        private LinearLayout retailer_card_view;
        private CardView shelf_card_view;
        private RelativeLayout relAdd;
        private LinearLayout layoutAdd;
        private TextView orderText;

        ImageView paid,delivered;
        private LinearLayout btl_card_view;

        private TextView viewAll;

        private LinearLayout layoutAfter;
        private TextView tvBefore, tvAfter;
        private ImageView ivAfterImage,ivActivityImage;
        private TextView tvBeforeDate,tvAfterDate, tvBeforeVisibility,tvAfterVisibility;
        private TextView tvActivityType, tvNew;

        private TextView tvTotalOrderLinesText;

        /**
         * Text colors of the six order texts, captured right after inflation and before any
         * binding recolors them. Their order must match the view array in restoreTextColors.
         */
        private ColorStateList[] defaultTextColors;

        /**
         * The second argument is the view type from onCreateViewHolder, not an adapter position.
         * Type 0 with a "retailer" caller looks up the header views, 1 the order card views, and 2
         * the view-all link.
         */
        public VHItem(View view, int position) {
            super(view);
            Typeface openSanSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface openSanReg = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface openSanBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
            if (position  == 0 && calling_from.equals("retailer")) {
                btl_card_view = (LinearLayout)view.findViewById(R.id.btl_card_view);
                layoutAdd = (LinearLayout) view.findViewById(R.id.layoutTakeOrder);
                orderText = (TextView)view.findViewById(R.id.orderText);

            } else if (position == 1) {
                layoutOrder = (LinearLayout) view.findViewById(R.id.layoutOrder);
                tvOrderAmount = (TextView) view.findViewById(R.id.tvOrderAmount);
                tvTotalOrderLines = (TextView) view.findViewById(R.id.tvTotalOrderLines);
                tvOrderedDate = (TextView) view.findViewById(R.id.tvOrderedDate);
                tvTotalOrderLinesText=view.findViewById(R.id.tvTotalOrderLinesText);
                tvNoOrderDate = (TextView) view.findViewById(R.id.tvNoOrderDate);
                tvZeroOrder = (TextView) view.findViewById(R.id.tvZeroOrder);
                layoutZeroOrder = (LinearLayout) view.findViewById(R.id.layoutZeroOrder);
                layoutSaleOrder = (LinearLayout) view.findViewById(R.id.layoutSaleOrder);
                retailer_card_view = (LinearLayout) view.findViewById(R.id.retailer_card_view);

                paid = (ImageView) view.findViewById(R.id.paid);
                delivered = (ImageView) view.findViewById(R.id.delivered);
                // Captured here because a reused holder may already show white text by the time it
                // is bound to a white card.
                defaultTextColors = new ColorStateList[]{tvOrderAmount.getTextColors(), tvTotalOrderLines.getTextColors(), tvOrderedDate.getTextColors(),
                        tvZeroOrder.getTextColors(), tvTotalOrderLinesText.getTextColors(), tvNoOrderDate.getTextColors()};
            } else if(position == 2) {
                viewAll = (TextView) view.findViewById(R.id.viewAll);
            }


        }

        /**
         * Holders are reused across rows, so a white card must put back the default colors.
         * Without this, white text left by a pink, green or yellow row would stay on the white
         * background. It works only on order card holders, where defaultTextColors is set.
         */
        private void restoreTextColors() {
            TextView[] views = {tvOrderAmount, tvTotalOrderLines, tvOrderedDate, tvZeroOrder, tvTotalOrderLinesText, tvNoOrderDate};
            for (int i = 0; i < views.length; i++)
                views[i].setTextColor(defaultTextColors[i]);
        }
    }

    /**
     * Replaces the rows and ids and rebinds every item. An existing list object is kept and
     * refilled, so other references to it see the new rows, while allowActivity, bundle and
     * visitID keep their constructor values.
     */
    public void setData(Context context, List<OEDataRow> orderlist, int retailer_id, int activity_id, int beatplanid,int beatscheduleid, int territory_id, String calling_from) {
        this.context = context;
        if (this.orderlist != null) {
            this.orderlist.clear();

            this.orderlist.addAll(orderlist);
        } else {
            this.orderlist = orderlist;
        }
        this.retailer_id = retailer_id;
        this.activity_id = activity_id;
        this.beatplanid = beatplanid;
        this.beatscheduleid = beatscheduleid;
        this.territory_id = territory_id;
        this.calling_from = calling_from;
        // The whole list is refreshed because the header, card and view-all positions all depend
        // on the list size.
        notifyDataSetChanged();
    }

}
