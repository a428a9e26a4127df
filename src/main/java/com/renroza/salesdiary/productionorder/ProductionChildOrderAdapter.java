/*
 * Turns a list of order rows into cards built from the order_list_item layout. Each card is
 * coloured by its error and sync state and shows the invoice number, rounded total, delivery date,
 * beat, order date and the cancel, delivery and payment tags. Tapping the card opens
 * ComboCartOrderDetails, with a bundle built from the row's mid and the adapter's own bundle. The
 * More/Less button fills the card's product list only on demand: ShowProducts queries OrderItemDB
 * lines and ShowPayments queries SaleOrderPaymentDB credit rows for the order id, and collapsing
 * removes those views again. Binding empties that list, so a recycled card starts collapsed.
 */
package com.renroza.salesdiary.productionorder;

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
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.util.List;

public class ProductionChildOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Arguments supplied by the caller. They are read only when a card is clicked, to forward
     * beat_plan_id, allowAction and schedule_id, so the bundle must be non-null by then.
     */
    Bundle bundle;
    List<OEDataRow> orderlist;

    /**
     * Reassigned by every ShowPayments call. It is compared against each payment's user_id to
     * label the current user's own payments as SELF.
     */
    OEUser userdata = null;
    /**
     * Created lazily by ShowPayments and reused after that; ShowProducts fetches its own local
     * inflater for each line instead.
     */
    LayoutInflater inflater;
    /**
     * Created on the first payment recorded by another user and then reused for the user_name
     * lookups.
     */
    ResUsersDB usersdb = null;

    public ProductionChildOrderAdapter(Context context, List<OEDataRow> orderlist, Bundle bundle) {
        this.orderlist = orderlist;
        this.context = context;
        this.bundle = bundle;
    }

    @Override
    public int getItemViewType(int position) {
        // Only one row kind exists; the value reaches the VHItem constructor but is not used
        // there.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated view is not attached to the parent, because RecyclerView attaches the item
        // view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_list_item, parent, false);
        return new VHItem(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any exception thrown while binding is printed and the remaining steps are skipped, so
        // part of a recycled holder can keep the previous order's content.
        try {
            final OEDataRow row = this.orderlist.get(position);
            // The bold name view of the card shows the invoice number.
            final String retailername = row.getString("invoice_no");
            ((VHItem) holder).name.setText(retailername);

            String error_status = row.getString("error_status");

            // Colour priority: any error_status containing "error" gives orange whatever the sync
            // state. Otherwise an unsynced row is green when its id is negative and yellow when it
            // is not, and a synced row is white.
            if (error_status.contains("error")) {
                ((VHItem) holder).layoutcardview.setBackgroundColor(ContextCompat.getColor(this.context, R.color.android_orange_dark));
            } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {

                if (row.getInt("id") < 0) {
                    ((VHItem) holder).layoutcardview.setBackgroundColor(ContextCompat.getColor(this.context, R.color.android_green));
                } else {
                    ((VHItem) holder).layoutcardview.setBackgroundColor(ContextCompat.getColor(this.context, R.color.android_yellow));
                }

            } else {
                ((VHItem) holder).layoutcardview.setBackgroundColor(ContextCompat.getColor(this.context, R.color.white));
            }

            // The total is rounded to two decimals and prefixed with the app-wide currency symbol
            // from MainActivity.
            BigDecimal value = MathHelper.round(row.getFloat("amount_total"), 2);
            ((VHItem) holder).ordervalue.setText(MainActivity.currency_symbol + value);

            final String vansale_data;
            // The delivery date comes from the schedule_date of the vansale_id relation and is
            // converted from the day format to the display day format. Any failure while reading
            // or converting it shows "N/A", and a row without the field hides the view.
            try {
                if (row.hasField("vansale_id")) {
                    vansale_data = OEM2ORecord.CheckMany2OneFieldData(row, "vansale_id", "schedule_date");
                    String sr_string = OEDate.convertToDisplayDate(vansale_data, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat);
                    ((VHItem) holder).order_distributor_name.setText("Delivery Date : " + sr_string);
                } else {
                    ((VHItem) holder).order_distributor_name.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((VHItem) holder).order_distributor_name.setText("Delivery Date : " + "N/A");
            }

            final String beat_data;
            // The beat name is written only when the row has beat_plan_id; a lookup failure is
            // printed and leaves the text unchanged.
            try {
                if (row.hasField("beat_plan_id")) {
                    beat_data = OEM2ORecord.CheckMany2OneFieldData(row, "beat_plan_id");
                    ((VHItem) holder).order_beat_name.setText(beat_data);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // One listener object is shared by the detail text, the date and the top layout, so
            // all three open the same details screen.
            final SingleClickListener mClickListener = new SingleClickListener() {
                @Override
                public void onClicked(View view) {
                    Bundle mBundle = new Bundle();
                    mBundle.putString("order_mid", row.getString("mid"));
                    // beat_plan_id and schedule_id fall back to 0 when the adapter bundle lacks
                    // them, while allowAction is forwarded only when it is present.
                    if (bundle.containsKey("beat_plan_id")) {
                        mBundle.putInt("beat_plan_id", bundle.getInt("beat_plan_id"));
                    } else {
                        mBundle.putInt("beat_plan_id", 0);
                    }
                    if (bundle.containsKey("allowAction")) {
                        mBundle.putBoolean("allowAction", bundle.getBoolean("allowAction"));
                    }
                    if (bundle.containsKey("schedule_id")) {
                        mBundle.putInt("schedule_id", bundle.getInt("schedule_id"));
                    } else {
                        mBundle.putInt("schedule_id", 0);
                    }
                    mBundle.putString("type", "S");
                    new AppScope(context).main().startDetailFragment(new ComboCartOrderDetails(), mBundle);
                }
            };
            ((VHItem) holder).viewDetail.setOnClickListener(mClickListener);
            ((VHItem) holder).orderDate.setOnClickListener(mClickListener);
            ((VHItem) holder).listitem_top_layout.setOnClickListener(mClickListener);
            ((VHItem) holder).prodslist.removeAllViews();
            ((VHItem) holder).prodholder.setVisibility(View.GONE);

            ((VHItem) holder).orderDate.setText(OEDate.getDisplayDateTime(row.getLocalDateTime("date_order")));
            ((VHItem) holder).viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
            ((VHItem) holder).viewdetailButton.setText("More");
            ((VHItem) holder).viewdetailButton.setTextColor(this.context.getResources().getColor(R.color.lightgrey));
            ((VHItem) holder).viewdetailholder.setVisibility(View.VISIBLE);

            // A cancelled order only shows the cancel tag, with delivery and payment tags hidden.
            // The confirm view is set only for orders not in state "cancel".
            if (row.getString("state").equalsIgnoreCase("cancel")) {
                ((VHItem) holder).cancelTag.setVisibility(View.VISIBLE);
                ((VHItem) holder).deliveryTag.setVisibility(View.GONE);
                ((VHItem) holder).paymentTag.setVisibility(View.GONE);

            } else {
                ((VHItem) holder).cancelTag.setVisibility(View.GONE);
                // Delivery states other than "delivered" or "dispatched" hide the delivery tag,
                // and the payment tag shows only for "paid".
                if (row.getString("d_status").equals("delivered")) {
                    ((VHItem) holder).deliveryTag.setImageDrawable(context.getDrawable(R.drawable.ic_approve));
                    ((VHItem) holder).deliveryTag.setVisibility(View.VISIBLE);
                } else if (row.getString("d_status").equals("dispatched")) {
                    ((VHItem) holder).deliveryTag.setImageDrawable(context.getDrawable(R.drawable.ic_dispatched));
                    ((VHItem) holder).deliveryTag.setVisibility(View.VISIBLE);
                } else {
                    ((VHItem) holder).deliveryTag.setVisibility(View.GONE);
                }

                if (row.getString("p_status").equals("paid")) {
                    ((VHItem) holder).paymentTag.setVisibility(View.VISIBLE);
                } else {
                    ((VHItem) holder).paymentTag.setVisibility(View.GONE);
                }

                ((VHItem) holder).confirmOrder.setVisibility(View.GONE);
            }

            //add OnClickListener
            ((VHItem) holder).viewdetailButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    // The number of children in the list is the toggle state. An empty list
                    // expands: products are added first and payments after them, so payments
                    // appear below the items. A filled list collapses and removes every added
                    // view. An exception from ShowProducts leaves onClicked, whereas ShowPayments
                    // handles its own.
                    if ((((VHItem) holder).prodslist.getChildCount() < 1)) {
                        ShowProducts(context, row.getInt("id"), ((VHItem) holder).prodslist);
                        ShowPayments(context, row.getInt("id"), ((VHItem) holder).prodslist);

                        ((VHItem) holder).viewdetailholder.setVisibility(View.VISIBLE);
                        ((VHItem) holder).viewdetailButton.setText("Less");
                        ((VHItem) holder).viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up_arrow, 0, 0, 0);
                        ((VHItem) holder).prodholder.setVisibility(View.VISIBLE);
                    } else {
                        ((VHItem) holder).prodslist.removeAllViews();

                        ((VHItem) holder).viewdetailholder.setVisibility(View.VISIBLE);
                        ((VHItem) holder).viewdetailButton.setText("More");
                        ((VHItem) holder).viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
                        ((VHItem) holder).viewdetailButton.setTextColor(Color.parseColor("#90a4ae"));
                        ((VHItem) holder).prodholder.setVisibility(View.GONE);
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.orderlist.size();
    }

    public class VHItem extends RecyclerView.ViewHolder {

        TextView name;
        ImageView deliveryTag;
        ImageView paymentTag;
        ImageView cancelTag;
        ImageView confirmOrder;
        LinearLayout listitem_top_layout;
        TextView viewDetail;
        LinearLayout prodslist;
        LinearLayout prodholder;
        LinearLayout viewdetailholder;
        TextView viewdetailButton;
        LinearLayout layoutcardview;
        TextView ordervalue;
        TextView orderDate;
        TextView order_distributor_name;
        TextView order_beat_name;

        public VHItem(View itemView, int viewType) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.orderitem_retailername);
            deliveryTag = (ImageView) itemView.findViewById(R.id.delivery_tag);
            paymentTag = (ImageView) itemView.findViewById(R.id.payment_tag);
            cancelTag = (ImageView) itemView.findViewById(R.id.cancel_tag);
            confirmOrder = (ImageView) itemView.findViewById(R.id.confirm_order);
            listitem_top_layout = (LinearLayout) itemView.findViewById(R.id.listitem_top_layout);
            viewDetail = (TextView) itemView.findViewById(R.id.view_detail);
            prodslist = (LinearLayout) itemView.findViewById(R.id.orderitems_productslist);
            prodholder = (LinearLayout) itemView.findViewById(R.id.contentholder_card);
            viewdetailholder = (LinearLayout) itemView.findViewById(R.id.viewdetail_button_holder);
            viewdetailButton = (TextView) itemView.findViewById(R.id.viewdetail_button);
            layoutcardview = (LinearLayout) itemView.findViewById(R.id.listitem_contentlayout);
            ordervalue = (TextView) itemView.findViewById(R.id.orderitem_ordervalue);
            orderDate = (TextView) itemView.findViewById(R.id.order_date);
            order_distributor_name = (TextView) itemView.findViewById(R.id.order_distributor_name);
            order_beat_name = (TextView) itemView.findViewById(R.id.order_beat_name);
        }
    }

    /**
     * Adds the credit payments (cd = 'Cr') of one order below its items: a bold "Payment Details"
     * header, then one product_list_item row per payment with its headings and unit-price column
     * hidden. The code column shows who recorded the payment, the quantity column the payment type
     * and the value column the rounded amount. Nothing is added when the order has no credit
     * payments, and any failure is logged under "ProductionChildOrderAdp".
     */
    public void ShowPayments(Context context, Integer orderid, LinearLayout orderslist) {
        try {
            this.userdata = OEUser.current(context);
            // The order id is passed as the bound string argument for the ? placeholder.
            String[] where = new String[]{"" + orderid};
            List<OEDataRow> pdlist = new SaleOrderPaymentDB(context).select("order_id = ? and cd = 'Cr'", where);
            if (pdlist.size() > 0) {
                TextView tr = new TextView(context);
                tr.setText("Payment Details");
                tr.setPadding(5, 10, 5, 10);
                tr.setGravity(Gravity.LEFT);
                tr.setTextSize(14);

                tr.setTypeface(null, Typeface.BOLD);
                orderslist.addView(tr);
                for (OEDataRow ln : pdlist) {

                    if (inflater == null)
                        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The row is inflated without a parent; it gets its layout params only when
                    // addView places it in the list.
                    LinearLayout pdview = (LinearLayout) inflater.inflate(R.layout.product_list_item, null);
                    LinearLayout heading = (LinearLayout) pdview.findViewById(R.id.heading_layout);
                    heading.setVisibility(View.GONE);
                    RelativeLayout details_heading = (RelativeLayout) pdview.findViewById(R.id.details_heading);
                    details_heading.setVisibility(View.GONE);

                    // Each payment row is coloured with the same error and sync rule as the order
                    // card.
                    String error_status = ln.getString("error_status");

                    if (error_status.contains("error")) {
                        pdview.setBackgroundColor(ContextCompat.getColor(context, R.color.android_orange_dark));
                    } else if (ln.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {

                        if (ln.getInt("id") < 0) {
                            pdview.setBackgroundColor(ContextCompat.getColor(context, R.color.android_green));
                        } else {
                            pdview.setBackgroundColor(ContextCompat.getColor(context, R.color.android_yellow));
                        }


                    } else {
                        pdview.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    }

                    TextView pcode = (TextView) pdview.findViewById(R.id.productitem_code);
                    try {
                        // A payment whose user_id matches the current user shows SELF; any other
                        // user shows their user_name from ResUsersDB, or OTHER if no user row is
                        // found. Any exception, for example a missing user relation, shows "U/A".
                        int user_id = ln.getM2ORecord("user_id").getID();
                        String data_by = "OTHER";
                        if (user_id == this.userdata.getUserId()) {
                            data_by = "SELF";
                        } else {
                            if (usersdb == null)
                                usersdb = new ResUsersDB(context);
                            OEDataRow user = usersdb.select(user_id);
                            if (user != null)
                                data_by = user.getString("user_name");
                        }
                        pcode.setText(data_by);
                    } catch (Exception ed) {
                        pcode.setText("U/A");
                    }
                    TextView qty = (TextView) pdview.findViewById(R.id.productitem_qty);
                    qty.setText(ln.getString("payment_type"));

                    TextView disc = (TextView) pdview.findViewById(R.id.productitem_value);
                    disc.setText("" + MathHelper.roundFloat(ln.getFloat("amount")));

                    orderslist.addView(pdview);
                    TextView up = (TextView) pdview.findViewById(R.id.productitem_up);
                    up.setVisibility(View.GONE);

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("ProductionChildOrderAdp", ex.toString());
        }
    }

    /**
     * Adds one product_list_item row for each line of the order whose quantity is non-zero, or a
     * bold "NO ITEMS" label when there are none. The counter i starts at 1. Only the first row
     * shows the column headings, and rows alternate background colour by whether i is even or odd.
     */
    private void ShowProducts(Context context, Integer orderid, LinearLayout orderslist) throws Exception {
        int i = 1;
        String[] where = new String[]{"" + orderid};
        List<OEDataRow> pdlist = new OrderItemDB(context).select("order_id = ? and product_uom_qty != 0", where);
        if (pdlist.size() > 0) {
            for (OEDataRow ln : pdlist) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout pdview = (LinearLayout) inflater.inflate(R.layout.product_list_item, null);
                LinearLayout heading = (LinearLayout) pdview.findViewById(R.id.heading_layout);
                RelativeLayout details_heading = (RelativeLayout) pdview.findViewById(R.id.details_heading);
                LinearLayout content_layout = (LinearLayout) pdview.findViewById(R.id.content_layout);
                // Stays empty unless a free or damaged line names a related product. When it is
                // set, the product's default_code is appended in parentheses, so "A1" with "B2"
                // becomes "A1 (B2)".
                String focproductname = "";
                if (ln.getBoolean("foc")) {
                    // first matching product wins; any lookup error marks the line as "ERR"
                    for (OEDataRow foc_y : pdlist) {
                        try {
                            if (ln.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(foc_y.getM2ORecord("product_id").getValue())) {
                                focproductname = OEM2ORecord.CheckMany2OneFieldData(foc_y, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception tx) {
                            focproductname = "ERR";
                            break;
                        }
                    }
                } else {
                    // A non-free line gets the suffix only when its type is "damaged" and its own
                    // foc_product_id has a value.
                    if (ln.hasField("type") && ln.getString("type").equalsIgnoreCase("damaged")) {
                        if (ln.hasField("foc_product_id")) {
                            if (ln.getM2ORecord("foc_product_id").getValue() != null) {
                                focproductname = OEM2ORecord.CheckMany2OneFieldData(ln, "foc_product_id", "default_code");
                            }
                        }
                    }
                }

                TextView pcode = (TextView) pdview.findViewById(R.id.productitem_code);
                String productcode;
                if (focproductname.equalsIgnoreCase("")) {
                    productcode = OEM2ORecord.CheckMany2OneFieldData(ln, "product_id", "default_code");
                } else {
                    productcode = OEM2ORecord.CheckMany2OneFieldData(ln, "product_id", "default_code") + " (" + focproductname + ")";
                }
                String str = "";
                // Label choice by feature flag: with only the code flag, the code with its suffix
                // is shown. With only the name flag, the product name with the suffix is shown.
                // With both flags, the code with its suffix is followed by the name, as in "A1
                // (B2) Widget". With neither flag, the code with its suffix is shown, as in the
                // first case.
                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    str = productcode;
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        str = str + " " + OEM2ORecord.CheckMany2OneFieldData(ln, "product_id", "name");
                    } else {
                        if (focproductname.equalsIgnoreCase("")) {
                            str = OEM2ORecord.CheckMany2OneFieldData(ln, "product_id", "name");
                        } else {
                            str = OEM2ORecord.CheckMany2OneFieldData(ln, "product_id", "name") + " (" + focproductname + ")";
                        }
                    }
                }
                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    str = productcode;
                }
                pcode.setText(str);
                TextView qty = (TextView) pdview.findViewById(R.id.productitem_qty);
                // The quantity is shown as a whole number followed by the unit name from
                // product_uom.
                qty.setText(ln.getInt("product_uom_qty") + " " + OEM2ORecord.CheckMany2OneFieldData(ln, "product_uom"));
                TextView up = (TextView) pdview.findViewById(R.id.productitem_up);
                // Net unit price after a percentage discount: a price_unit of 200 with a discount
                // of 10 gives 200 - 200*10/100 = 180, shown rounded to two decimals.
                double focproductprice = ln.getDouble("price_unit") - (ln.getDouble("price_unit") * ln.getDouble("discount") / 100);
                up.setText("" + MathHelper.round(focproductprice, 2));

                TextView disc = (TextView) pdview.findViewById(R.id.productitem_value);
                // The value column uses the undiscounted price_unit: a quantity of 3 at 200 shows
                // 600 even when a discount applies.
                disc.setText("" + MathHelper.roundFloat(ln.getInt("product_uom_qty") * ln.getFloat("price_unit")));
                orderslist.addView(pdview);

                // Headings are toggled after the row is added, so only the first row keeps the
                // heading layout, the details heading and the product heading visible.
                if (i == 1) {
                    heading.setVisibility(View.VISIBLE);
                    details_heading.setVisibility(View.VISIBLE);
                    pdview.findViewById(R.id.product_heading_view).setVisibility(View.VISIBLE);
                } else {
                    heading.setVisibility(View.GONE);
                    details_heading.setVisibility(View.GONE);
                    pdview.findViewById(R.id.product_heading_view).setVisibility(View.GONE);
                }
                // Even-numbered rows get a faint blue-white tint and odd rows plain white, which
                // gives alternating stripes starting with white.
                if (i % 2 == 0) {
                    content_layout.setBackgroundColor(Color.parseColor("#FAFCFF"));
                } else {
                    content_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                i += 1;
            }
        } else {
            TextView tr = new TextView(context);
            tr.setText("NO ITEMS");
            tr.setTextSize(16);
            tr.setPadding(5, 5, 5, 5);
            tr.setTypeface(null, Typeface.BOLD);
            orderslist.addView(tr);
        }
    }

}
