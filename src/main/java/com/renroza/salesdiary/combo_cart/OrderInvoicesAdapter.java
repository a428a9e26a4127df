/*
 * Binds order rows to cards in a RecyclerView, and every position uses the same layout
 * (order_list_item) and the same holder (VHItem). onBindViewHolder fills the card header from the
 * row's own fields. It colours the card by error and sync state, and sets tag icons from the
 * state, d_status and p_status strings. Line items and payments are not read during binding:
 * tapping the More/Less button calls ShowProducts and then ShowPayments, which query local tables
 * by the row's id and append views into the holder's prodslist. A second tap removes those views
 * again.
 */
package com.renroza.salesdiary.combo_cart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.AccountInvoiceLinesDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.util.List;

public class OrderInvoicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Created on the first payment row in ShowPayments and reused for every later payment row;
     * ShowProducts asks the context for an inflater on each line instead.
     */
    LayoutInflater inflater;
    Bundle bundle;
    /**
     * Reset to the current user on every ShowPayments call; its user id decides which payments are
     * labelled SELF.
     */
    OEUser userdata = null;
    List<OEDataRow> orderlist;
    /**
     * Opened the first time a payment belongs to a user other than the current one, then reused
     * for all later lookups.
     */
    ResUsersDB usersdb = null;
    /**
     * The list is kept by reference, so getItemCount and binding read whatever the caller's list
     * holds at the time RecyclerView asks for it.
     */
    public OrderInvoicesAdapter(Context context,List<OEDataRow> orderlist_,Bundle bundle_) {


        this.orderlist = orderlist_;
        this.context = context;
        bundle=bundle_;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        // Any exception below is caught at the end and only printed, so binding stops at the
        // failing step while the steps before it keep their effect on the holder.
        try {
            // The row and holder are captured by the click listener, so a tap acts on the row that
            // was bound last to this holder.
            final OEDataRow row = orderlist.get(pos);

            String name = row.getString("name");
            ((VHItem)holder).name.setText(name);
            // Colour priority: an error_status containing "error" wins over sync state; otherwise
            // an unsynced row is green when its id is negative and yellow when positive, and a
            // synced row is white.
            if (row.getString("error_status").contains("error")) {
                ((VHItem)holder).layoutcardview.setBackgroundColor(ContextCompat
                        .getColor(context, R.color.android_orange_dark));
            } else {

                if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                    //unsynced created records
                    if (row.getInt("id") < 0) {
                        ((VHItem)holder).layoutcardview.setBackgroundColor(ContextCompat
                                .getColor(context, R.color.android_green));
                    }
                    //unsynced modified records
                    else {
                        ((VHItem)holder).layoutcardview.setBackgroundColor(ContextCompat
                                .getColor(context, R.color.android_yellow));
                    }
                }
                //synced records
                else {
                    ((VHItem)holder).layoutcardview.setBackgroundColor(ContextCompat
                            .getColor(context, R.color.white));
                }
            }
            // Rounded to two decimal places by MathHelper and prefixed with MainActivity's
            // currency symbol.
            BigDecimal total = MathHelper.round(row.getFloat("amount_total"),2);
            ((VHItem)holder).ordervalue.setText(MainActivity.currency_symbol + total);

            try{
                if(row.hasField("vansale_id")) {
                    // The delivery date is the schedule_date of the related vansale record,
                    // converted from androidDayFormat to androidDisplayDayFormat; any failure
                    // while reading or converting it shows N/A instead, and a row without a
                    // vansale_id field hides the line.
                    String schedule_date = OEDate.convertToDisplayDate(
                            OEM2ORecord.CheckMany2OneFieldData(row, "vansale_id", "schedule_date"),
                            OEDate.androidDayFormat, OEDate.androidDisplayDayFormat);

                    ((VHItem) holder).order_distributor_name.setText("Delivery Date : " + schedule_date);
                }else {
                    ((VHItem) holder).order_distributor_name.setVisibility(View.GONE);
                }
            }catch(Exception e){
                e.printStackTrace();
                ((VHItem)holder).order_distributor_name.setText("Delivery Date : "+"N/A");
            }
            try{
                // Beat text is set only when the row has a beat_id field; failures are printed and
                // leave the view unchanged.
                if(row.hasField("beat_id")) {

                    ((VHItem) holder).order_beat_name.setText(OEM2ORecord.CheckMany2OneFieldData(row, "beat_id"));

                }
            }catch(Exception e){
                e.printStackTrace();
            }
            ((VHItem)holder).prodslist.removeAllViews();
            ((VHItem)holder).prodholder.setVisibility(View.GONE);
            ((VHItem)holder).orderDate.setText(OEDate.getDisplayDateTime(row.getLocalDateTime("date_order")));
            ((VHItem)holder).viewdetailButton.setText("More");

            ((VHItem)holder).viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);

            ((VHItem)holder).viewdetailButton.setTextColor(context.getResources().getColor(R.color.lightgrey));
            ((VHItem)holder).viewdetailholder.setVisibility(View.VISIBLE);
            // A cancelled order reveals the cancel tag and hides the delivery and payment tags.
            // The confirm view is set only for orders that are not cancelled.
            if(row.getString("state").equalsIgnoreCase("cancel")){
                ((VHItem)holder).cancelTag.setVisibility(View.VISIBLE);
                ((VHItem)holder).deliveryTag.setVisibility(View.GONE);
                ((VHItem)holder).paymentTag.setVisibility(View.GONE);
            }else{
                ((VHItem)holder).cancelTag.setVisibility(View.GONE);

                // Each status check is case-sensitive. A delivered d_status shows the approve
                // icon, dispatched shows the dispatched icon, and any other value hides the
                // delivery tag.
                if(row.getString("d_status").equals("delivered")) {
                    ((VHItem) holder).deliveryTag.setImageDrawable(context.getDrawable(R.drawable.ic_approve));
                    ((VHItem) holder).deliveryTag.setVisibility(View.VISIBLE);
                }else if(row.getString("d_status").equals("dispatched")){
                    ((VHItem) holder).deliveryTag.setImageDrawable(context.getDrawable(R.drawable.ic_dispatched));
                    ((VHItem) holder).deliveryTag.setVisibility(View.VISIBLE);
                } else{
                    ((VHItem) holder).deliveryTag.setVisibility(View.GONE);
                }
                // Only an exact "paid" p_status shows the payment tag.
                if(row.getString("p_status").equals("paid")){
                    ((VHItem)holder).paymentTag.setVisibility(View.VISIBLE);
                }else{
                    ((VHItem)holder).paymentTag.setVisibility(View.GONE);
                }

                ((VHItem)holder).confirmOrder.setVisibility(View.GONE);
            }
            ((VHItem)holder).viewdetailButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // The child count of prodslist acts as the expanded flag: empty means
                    // collapsed. Binding always clears prodslist, so every card starts collapsed
                    // after a rebind.
                    if(((VHItem)holder).prodslist.getChildCount() < 1) {
                        // Products are added before payments, so the payment section follows the
                        // line items in the same container; both queries use the row id, which is
                        // negative for rows created locally.
                        ShowProducts(context, row.getInt("id"), ((VHItem)holder).prodslist);
                        ShowPayments(context,row.getInt("id"), ((VHItem)holder).prodslist);
                        ((VHItem)holder).viewdetailholder.setVisibility(View.VISIBLE);
                        ((VHItem)holder).viewdetailButton.setText("Less");
                        ((VHItem)holder).viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up_arrow, 0, 0, 0);
                        ((VHItem)holder).prodholder.setVisibility(View.VISIBLE);
                    } else{
                        ((VHItem)holder).prodslist.removeAllViews();
                        ((VHItem)holder).viewdetailholder.setVisibility(View.VISIBLE);

                        ((VHItem)holder).viewdetailButton.setText("More");
                        ((VHItem)holder).viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
                        ((VHItem)holder).viewdetailButton.setTextColor(Color.parseColor("#90a4ae"));
                        ((VHItem)holder).prodholder.setVisibility(View.GONE);

                    }

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One card per row in orderlist.
        return orderlist.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Every position reports type 1, so all holders come from one shared pool and are
        // interchangeable.
        return 1;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches item views itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_list_item, viewGroup, false);
        return new VHItem(v, viewType);
    }

    /**
     * Looks up every card view once when the holder is built, so binding only sets values on the
     * cached references.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        TextView name, ordervalue,viewDetail,viewdetailButton,orderDate,order_distributor_name,order_beat_name;
        LinearLayout listitem_top_layout,viewdetailholder;
        LinearLayout prodslist, prodholder;
        LinearLayout layoutcardview;
        ImageView deliveryTag,paymentTag,cancelTag,confirmOrder;

        public VHItem(View itemView, int viewType) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.orderitem_retailername);
            deliveryTag = (ImageView) itemView.findViewById(R.id.delivery_tag);
            paymentTag = (ImageView) itemView.findViewById(R.id.payment_tag);
            cancelTag = (ImageView) itemView.findViewById(R.id.cancel_tag);
            confirmOrder = (ImageView) itemView.findViewById(R.id.confirm_order);
            listitem_top_layout = (LinearLayout) itemView.findViewById(R.id.listitem_top_layout);

            viewDetail = (TextView) itemView.findViewById(R.id.view_detail);
            // view_detail is hidden as soon as the holder is built, and binding never shows it.
            viewDetail.setVisibility(View.GONE);
            // prodslist receives the rows added by ShowProducts and ShowPayments; prodholder is
            // the container shown and hidden together with them.
            prodslist = (LinearLayout) itemView.findViewById(R.id.orderitems_productslist);
            prodholder = (LinearLayout) itemView.findViewById(R.id.contentholder_card);

            viewdetailholder = (LinearLayout) itemView.findViewById(R.id.viewdetail_button_holder);
            viewdetailButton = (TextView) itemView.findViewById(R.id.viewdetail_button);
            // This is the view whose background carries the error and sync colour.
            layoutcardview = (LinearLayout) itemView.findViewById(R.id.listitem_contentlayout);

            ordervalue = (TextView) itemView.findViewById(R.id.orderitem_ordervalue);
            orderDate= (TextView) itemView.findViewById(R.id.order_date);
            order_distributor_name=(TextView) itemView.findViewById(R.id.order_distributor_name);
            order_beat_name=(TextView) itemView.findViewById(R.id.order_beat_name);
        }
    }

    /**
     * Appends a bold Payment Details title and one row per payment whose order_id equals ord_id
     * and whose cd is 'Cr'; nothing is added when no payment matches. Any failure is printed and
     * logged, and the rows added before it stay in place.
     */
    public void ShowPayments(Context context, Integer ord_id, LinearLayout prodslist) {

        try {
            userdata = OEUser.current(context);
            SaleOrderPaymentDB orderpaymentDB = new SaleOrderPaymentDB(context);
            String whereCalause = "order_id = ? and cd = 'Cr'";
            String[] whereArgs = new String[1];
            // The id is bound as a text parameter, so for example -7 is passed as "-7".
            whereArgs[0] = ord_id + "";
                List<OEDataRow> payment_list = orderpaymentDB.select(whereCalause,  whereArgs);
                if (payment_list.size() > 0) {
                    TextView prod_list_title = new TextView(context);
                    prod_list_title.setText("Payment Details");
                    prod_list_title.setPadding(5, 10, 5, 10);
                    prod_list_title.setGravity(Gravity.LEFT);
                    prod_list_title.setTextSize(14);
                    prod_list_title.setTypeface(null, Typeface.BOLD);
                    prodslist.addView(prod_list_title);
                    for (OEDataRow oeRow : payment_list) {

                        if (inflater == null) {
                            inflater = (LayoutInflater) context
                                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        }
                        // Inflated with a null parent, so the root layout params from the XML are
                        // not applied and prodslist gives the view default params when it is
                        // added.
                        LinearLayout line_itemumll = (LinearLayout) inflater.inflate(R.layout.product_list_item, null);
                        LinearLayout heading_layout = (LinearLayout)line_itemumll.findViewById(R.id.heading_layout);
                        // Payment rows reuse the product item layout with both heading sections
                        // hidden.
                        heading_layout.setVisibility(View.GONE);
                        RelativeLayout heading_relative_layout = (RelativeLayout) line_itemumll.findViewById(R.id.details_heading);
                        heading_relative_layout.setVisibility(View.GONE);
                        // Same colour rules as the card: an error first, then a negative unsynced
                        // id as green, a positive unsynced id as yellow, and synced as white.
                        if (oeRow.getString("error_status").contains("error"))
                            line_itemumll.setBackgroundColor(ContextCompat.getColor(context, R.color.android_orange_dark));
                        else {
                            if (oeRow.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                                //unsynced created records
                                if (oeRow.getInt("id") < 0) {
                                    line_itemumll.setBackgroundColor(ContextCompat.getColor(context, R.color.android_green));
                                }
                                //unsynced modified records
                                else {
                                    line_itemumll.setBackgroundColor(ContextCompat.getColor(context, R.color.android_yellow));
                                }

                            }
                            //synced records
                            else {
                                line_itemumll.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                            }
                        }
                        TextView code = (TextView) line_itemumll.findViewById(R.id.productitem_code);
                        try {
                            // The paying user's label is SELF for the current user, user_name from
                            // the local users table for anyone else, OTHER when that lookup
                            // returns null, and U/A when any step throws.
                            int user_id= oeRow.getM2ORecord("user_id").getID();
                            String name="";if(user_id==userdata.getUserId()){
                                name="SELF";
                            }else{
                                if(usersdb==null){
                                    usersdb=new ResUsersDB(context);
                                }
                                OEDataRow userrow = null;
                                userrow = usersdb.select(user_id);
                                if(userrow != null){
                                    name =userrow.getString("user_name");
                                }else{
                                    name = "OTHER";
                                }}

                            code.setText(name);
                        } catch (Exception e) {
                            code.setText("U/A");
                        }
                        TextView up = (TextView) line_itemumll.findViewById(R.id.productitem_up);
                        // The product layout's columns are reused: the unit price column is
                        // hidden, the quantity column shows payment_type and the value column
                        // shows the rounded amount.
                        up.setVisibility(View.GONE);
                        TextView qty = (TextView) line_itemumll.findViewById(R.id.productitem_qty);
                        qty.setText(oeRow.getString("payment_type"));
                        TextView value = (TextView) line_itemumll.findViewById(R.id.productitem_value);
                        value.setText(MathHelper.roundFloat(oeRow.getFloat("amount")) +"");


                        prodslist.addView(line_itemumll);

                    }

                }

        } catch (Exception e) {
        e.printStackTrace();
        // The exception text is also logged under a fixed tag, next to the stack trace printed
        // above.
        Log.e("ProductionChildOrderAdp", e.toString());
       }
    }

    /**
     * Reads the invoice lines whose invoice_id equals ord_id and appends one product_list_item per
     * line, or a bold NO ITEMS label when none match. Unlike ShowPayments it lets exceptions reach
     * the caller, so a failure here ends the click handler before payments are added.
     */
    private void ShowProducts(Context context, Integer ord_id, LinearLayout prodslist) throws Exception {
            String whereCalause = "invoice_id = ?";
            String[] whereArgs = new String[1];
            whereArgs[0] = ord_id + "";
            AccountInvoiceLinesDB orderlineitemsdb = new AccountInvoiceLinesDB(context);
            List<OEDataRow>
                    lineitemslist = orderlineitemsdb.select(whereCalause, whereArgs);
            if (lineitemslist.size() > 0) {
                int c = 1;
                //Set up lineitems view
                for (OEDataRow oeRow : lineitemslist) {
                    LinearLayout line_itemumll = (LinearLayout) ((LayoutInflater) context
                            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.product_list_item, null);
                    LinearLayout headings_layout = (LinearLayout) line_itemumll.findViewById(R.id.heading_layout);
                    RelativeLayout headings = (RelativeLayout) line_itemumll.findViewById(R.id.details_heading);
                    LinearLayout content_layout = (LinearLayout) line_itemumll.findViewById(R.id.content_layout);
                    String foc = "";

                    //Code special for focs with equivalent products
                    if (oeRow.getBoolean("foc") ) {
                        // A free-of-charge line scans the whole list for the line whose product
                        // matches its foc_product_id and takes that line's default_code. The first
                        // match ends the scan, no match leaves foc empty, and an exception sets
                        // ERR.
                        for (OEDataRow lineitem : lineitemslist) {
                            try {
                                if ((oeRow.getM2ORecord("foc_product_id").getValue()).equalsIgnoreCase(lineitem.getM2ORecord("product_id").getValue())) {
                                    foc = OEM2ORecord.CheckMany2OneFieldData(lineitem, "product_id", "default_code");
                                    break;
                                }
                            } catch (Exception e) {
                                foc = "ERR";
                                break;
                            }
                        }
                    } else {
                        // A line that is not free of charge but has type damaged uses the
                        // default_code of its own foc_product_id, when that relation has a value.
                        if (oeRow.hasField("type") && oeRow.getString("type").equalsIgnoreCase("damaged") && oeRow.hasField("foc_product_id")){
                            if(oeRow.getM2ORecord("foc_product_id").getValue() != null){
                                foc = OEM2ORecord.CheckMany2OneFieldData(oeRow, "foc_product_id", "default_code");
                            }else{
                                foc="";
                            }
                        }
                    }
                    TextView code = (TextView) line_itemumll.findViewById(R.id.productitem_code);
                    String code_text = "";
                    // The label is the product's default_code, with the foc code added in
                    // parentheses when one was found, for example A12 (B34).
                    if (foc.equalsIgnoreCase("")) {
                        code_text = OEM2ORecord.CheckMany2OneFieldData(oeRow, "product_id", "default_code");
                    } else {
                        code_text = OEM2ORecord.CheckMany2OneFieldData(oeRow, "product_id", "default_code") + " (" + foc + ")";
                    }
                    // With feature_print_product_name installed, the product name is added after
                    // the code when feature_print_product_code is also installed. Otherwise the
                    // name replaces the code and keeps the foc suffix.
                    if(ModulesConfig.IsInstalled("feature_print_product_name",context)) {
                        //Populating product name space with name and focs
                        if (ModulesConfig.IsInstalled("feature_print_product_code",context)) {
                            code_text += (" " + OEM2ORecord.CheckMany2OneFieldData(oeRow, "product_id", "name"));
                        } else {
                            if (foc.equalsIgnoreCase("")) {
                                code_text = OEM2ORecord.CheckMany2OneFieldData(oeRow, "product_id", "name");
                            } else {
                                code_text = OEM2ORecord.CheckMany2OneFieldData(oeRow, "product_id", "name") + " (" + foc + ")";

                            }
                        }
                    }
                    code.setText(code_text);
                    TextView qty = (TextView) line_itemumll.findViewById(R.id.productitem_qty);
                    // Quantity is read with getInt and followed by the unit of measure label from
                    // uom_id.
                    qty.setText(oeRow.getInt("quantity") + " " + OEM2ORecord.CheckMany2OneFieldData(oeRow, "uom_id"));

                    TextView up = (TextView) line_itemumll.findViewById(R.id.productitem_up);
                    double price = oeRow.getDouble("price_unit");
                    // The unit price shown is net of the percentage discount: a price_unit of 50
                    // with a discount of 10 gives 50 - 5 = 45.
                    double discount = price * (oeRow.getDouble("discount"))/100;
                    price = price - discount;
                    up.setText(MathHelper.round(price,2)+"");

                    TextView value = (TextView) line_itemumll.findViewById(R.id.productitem_value);
                    // The line value is quantity times the discounted price, cast to float before
                    // rounding: 3 × 45 gives 135.
                    value.setText(MathHelper.roundFloat((float) (oeRow.getInt("quantity") * price))+ "");

                    prodslist.addView(line_itemumll);
                    // Only the first line shows the heading layout, the heading row and
                    // product_heading_view, so the column titles appear once, above the list.
                    if (c == 1) {
                        headings_layout.setVisibility(View.VISIBLE);
                        headings.setVisibility(View.VISIBLE);
                        line_itemumll.findViewById(R.id.product_heading_view).setVisibility(View.VISIBLE);
                    } else {
                        headings_layout.setVisibility(View.GONE);
                        headings.setVisibility(View.GONE);
                        line_itemumll.findViewById(R.id.product_heading_view).setVisibility(View.GONE);
                    }

                    if (c % 2 == 0) {
                        content_layout.setBackgroundColor(Color.parseColor("#FAFCFF"));
                    } else {
                        content_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                    c++;
                }

            } else {
                //Set up no lineitems view
                TextView noprods = new TextView(context);
                // Shown in place of line items when the query returns no rows; ShowPayments still
                // runs afterwards and may add payments below it.
                noprods.setText("NO ITEMS");
                noprods.setTextSize(16);
                noprods.setPadding(5, 5, 5, 5);
                noprods.setTypeface(null, Typeface.BOLD);
                prodslist.addView(noprods);

            }
    }

}
