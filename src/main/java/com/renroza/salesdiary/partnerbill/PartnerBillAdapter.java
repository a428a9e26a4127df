/*
 * Shows partner bills as cards in a RecyclerView and opens a details popup when a card is tapped.
 * Binding fills each card's amount, name and date, and gives its status a colour. A tap builds a
 * fresh popup from the same row. The popup looks up the partner and salesperson names in local
 * tables, lists each config_json entry as a key/value line, and offers a button that opens the
 * bill's URL. While the popup is shown, the main activity's frame foreground is darkened, and both
 * the close button and the dismiss listener clear it again.
 */
package com.renroza.salesdiary.partnerbill;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PartnerBillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The list passed to the constructor is kept as is, not copied, so setData(Context, List)
     * later clears and refills the caller's own list object.
     */
    private List<OEDataRow> orderlist;
    boolean allowActivity;
    Bundle bundle;
    String mode = "";
    private int retailer_id;
    OEDataRow partnerRow;

    public PartnerBillAdapter(Context context, int retailer_id, OEDataRow partnerRow,List<OEDataRow> list) {
        this.context = context;
        this.retailer_id = retailer_id;
        this.orderlist = list;
        this.partnerRow = partnerRow;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_partner_bills, parent, false);
        // getItemViewType returns 1 for every position, so every holder is built with all its card
        // views looked up and styled.
        return new VHItem(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {
            // Always true, because getItemViewType never returns anything but 1.
            if (getItemViewType(position) == 1) {

                // Declared final so the click listener below can capture the row bound at this
                // position.
                final OEDataRow currentRow = orderlist.get(position);

                // A missing amount shows a bare "0" without the currency symbol, while a present
                // one gets the symbol plus the compact two-decimal form.
                if (currentRow.hasField("amount"))
                    ((VHItem) holder).orderAmt.setText(MainActivity.currency_symbol + CurrencyHelper.getTwoDecimalCompactDisplay(currentRow.getString("amount")));
                else
                    ((VHItem) holder).orderAmt.setText("0");


                if (currentRow.hasField("name")) {
                    String name = currentRow.getString("name");
                    ((VHItem) holder).orderRef.setText(name);
                } else
                    ((VHItem) holder).orderRef.setText("Not Set");

                // The stored date is read as a local date-time and converted to the app's display
                // format.
                if (currentRow.hasField("date"))
                    ((VHItem) holder).orderDate.setText(OEDate.getDisplayDateTime(currentRow.getLocalDateTime("date")));
                else
                    ((VHItem) holder).orderDate.setText("Not Set");

                // Status is matched without regard to case and shown in upper case. Statuses other
                // than the four below restore the layout's original background.
                String orderStatus = currentRow.getString("status");
                ((VHItem) holder).orderStatus.setText(orderStatus.toUpperCase());
                if(orderStatus.equalsIgnoreCase("draft"))
                    ((VHItem) holder).deliveredLayout.setBackgroundColor(context.getColor(R.color.colorPrimary));
                else if(orderStatus.equalsIgnoreCase("pending"))
                    ((VHItem) holder).deliveredLayout.setBackgroundColor(context.getColor(R.color.yellowProgress));
                else if(orderStatus.equalsIgnoreCase("approved"))
                    ((VHItem) holder).deliveredLayout.setBackgroundColor(context.getColor(R.color.greenProgress));
                else if(orderStatus.equalsIgnoreCase("rejected"))
                    ((VHItem) holder).deliveredLayout.setBackgroundColor(context.getColor(R.color.pinkProgress));
                else
                    ((VHItem) holder).deliveredLayout.setBackground(((VHItem) holder).defaultBackground != null
                            ? ((VHItem) holder).defaultBackground.newDrawable() : null);

                ((VHItem) holder).retailer_card_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBillDetailsPopup(context, currentRow);
                    }
                });

            }
        } catch (Exception e) {
            // Any failure while binding is only printed, and the card keeps whatever fields were
            // set before the failure.
            e.printStackTrace();
        }

    }

    /**
     * Inflates a new popup on each call, so no state carries over between taps. Each missing field
     * shows "NA". The screen is then dimmed and the popup is shown centred on the drawer layout.
     */
    private void showBillDetailsPopup(Context context, OEDataRow currentRow) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent, so the root's XML layout parameters are ignored.
        // Width and height come from the PopupWindow constructor below: full width, content
        // height.
        View popupView = inflater.inflate(R.layout.bill_details_popup, null);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // AppScope gives access to the main activity, whose mainframe foreground is used for
        // dimming and whose drawer layout anchors the popup.
        final AppScope scope = new AppScope(context);

        Button closeButton = (Button) popupView.findViewById(R.id.closeButton);
        Button viewBillButton = (Button) popupView.findViewById(R.id.viewBill);
        TextView billDate = (TextView) popupView.findViewById(R.id.billDate);
        TextView billRef = (TextView) popupView.findViewById(R.id.billRef);
        TextView billNumber = (TextView) popupView.findViewById(R.id.billNumber);
        TextView status = (TextView) popupView.findViewById(R.id.status);
        TextView partnerName = (TextView) popupView.findViewById(R.id.partnerName);
        TextView salesmanName = (TextView) popupView.findViewById(R.id.salesmanName);
        TextView customerName = (TextView) popupView.findViewById(R.id.customerName);
        TextView customerNumber = (TextView) popupView.findViewById(R.id.customerNumber);
        TextView billAmount = (TextView) popupView.findViewById(R.id.billAmount);
        TextView comments = (TextView) popupView.findViewById(R.id.comments);
        TextView additionalInfoTV = (TextView) popupView.findViewById(R.id.additionalInfoTV);
        LinearLayout additionalInfoLayout = (LinearLayout) popupView.findViewById(R.id.additionalInfo);

        if (currentRow.hasField("date"))
            billDate.setText(OEDate.getDisplayDateTime(currentRow.getLocalDateTime("date")));
        else
            billDate.setText("NA");

        if (currentRow.hasField("bill_no"))
            billRef.setText(currentRow.getString("bill_no"));
        else
            billRef.setText("NA");

        if (currentRow.hasField("name"))
            billNumber.setText(currentRow.getString("name"));
        else
            billNumber.setText("NA");

        // Unlike the card, statuses other than the four listed get no colour here. Because the
        // popup is freshly inflated, the status view then keeps its layout default; "cancelled" is
        // one such case.
        if (currentRow.hasField("status")) {
            String orderStatus = currentRow.getString("status");
            status.setText(currentRow.getString("status").toUpperCase());

            if(orderStatus.equalsIgnoreCase("draft"))
                status.setBackgroundColor(context.getColor(R.color.colorPrimary));
            else if(orderStatus.equalsIgnoreCase("pending"))
                status.setBackgroundColor(context.getColor(R.color.yellowProgress));
            else if(orderStatus.equalsIgnoreCase("approved"))
                status.setBackgroundColor(context.getColor(R.color.greenProgress));
            else if(orderStatus.equalsIgnoreCase("rejected"))
                status.setBackgroundColor(context.getColor(R.color.pinkProgress));

        }
        else
            status.setText("NA");

        if (currentRow.hasField("cust_mobile"))
            customerNumber.setText(currentRow.getString("cust_mobile"));
        else
            customerNumber.setText("NA");

        if (currentRow.hasField("comments"))
            comments.setText(currentRow.getString("comments"));
        else
            comments.setText("NA");

        if (currentRow.hasField("amount")) {
            billAmount.setText(MainActivity.currency_symbol + CurrencyHelper.getTwoDecimalCompactDisplay(currentRow.getString("amount")));
        } else
            billAmount.setText("NA");

        if (currentRow.hasField("cust_name"))
            customerName.setText(OEDataRow.capitalizeEveryWord(currentRow.getString("cust_name")));
        else
            customerName.setText("NA");

        if (currentRow.hasField("partner_id")) {
            try {
                // The partner id is looked up only in the influencers table. If no row matches,
                // the field shows "NA".
                OEDataRow row = new InfluencersDB(context).select(currentRow.getInt("partner_id"));
                if(row != null)
                    partnerName.setText(OEDataRow.capitalizeEveryWord(row.getString("name")));
                else
                    partnerName.setText("NA");

            } catch (Exception e) {
                // Lookup errors are rethrown unchecked, so they escape the click handler instead
                // of being shown as "NA".
                throw new RuntimeException(e);
            }
        } else
            partnerName.setText("NA");

        if (currentRow.hasField("user_id")) {
            try {
                // user_id is a many-to-one field, so the record's ID is taken out before the users
                // table lookup. The name shown comes from that row's user_name column.
                OEDataRow row = new ResUsersDB(context).select(currentRow.getM2ORecord("user_id").getID());
                if(row != null)
                    salesmanName.setText(OEDataRow.capitalizeEveryWord(row.getString("user_name")));
                else
                    salesmanName.setText("NA");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else
            salesmanName.setText("NA");

        if (currentRow.hasField("config_json")) {
            // Clears any children the layout already has, so only entries from this row's
            // config_json are listed.
            additionalInfoLayout.removeAllViews();
            try {
                JSONObject configJson = currentRow.getJSON("config_json");
                Iterator<String> keys = configJson.keys();
                while (keys.hasNext()) {
                    // The heading becomes visible only when at least one key exists. An empty
                    // object leaves it at the layout's default visibility.
                    additionalInfoTV.setVisibility(View.VISIBLE);
                    String key = keys.next();
                    String value = configJson.getString(key);

                    LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Each entry gets its own inflated row: the label is the key passed through
                    // capitalizeEveryWord followed by " : ", next to the raw string value.
                    LinearLayout item = (LinearLayout) inflater1.inflate(R.layout.bill_details_info_item, null);
                    TextView keyTextView = (TextView) item.findViewById(R.id.key);
                    TextView valueTextView = (TextView) item.findViewById(R.id.value);
                    keyTextView.setText(OEDataRow.capitalizeEveryWord(key) + " : ");
                    valueTextView.setText(value);
                    additionalInfoLayout.addView(item);
                }

            } catch (Exception e) {
                // A read error stops the loop, keeps the rows added so far and only prints the
                // trace.
                e.printStackTrace();
            }

        }


        closeButton.setOnClickListener(new SingleClickListener() {

            @Override
            public void onClicked(View v) throws Exception {
                // Clearing the dim here also happens in the dismiss listener. Both set alpha to 0,
                // so running twice does no harm.
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        // The button is hidden when the url field is missing or empty, so it appears only for
        // bills that have a link to open.
        if (currentRow.hasField("url") && !currentRow.getString("url").equalsIgnoreCase("")) {
            viewBillButton.setVisibility(View.VISIBLE);

            viewBillButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is read again when the button is clicked. ACTION_VIEW lets the
                    // system choose an app that can handle the address.
                    Uri webpage = Uri.parse(currentRow.getString("url"));
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    context.startActivity(webIntent);
                }
            });
        } else {
            viewBillButton.setVisibility(View.GONE);
        }

        // show the popup
        popupWindow.setFocusable(true);
        // Alpha 220 out of 255 dims most of the main frame behind the popup.
        scope.main().mainframe.getForeground().setAlpha(220); // make it darker

        // Show vertically centered on the screen
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });

        // Set an OnDismissListener to reset the alpha when dismissed
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                scope.main().mainframe.getForeground().setAlpha(0); // reset the background
            }
        });

    }

    @Override
    public int getItemCount() {
        return orderlist.size();
    }

    /**
     * The new list must be a different object from the current one, because the current list is
     * cleared before the new rows are copied in. When no list exists yet, the given list is
     * adopted directly. The stored context is replaced as well.
     */
    public void setData(Context context, List<OEDataRow> retailerNearList) {
        this.context = context;
        if (orderlist != null) {
            orderlist.clear();
            orderlist.addAll(retailerNearList);
        } else
            orderlist = retailerNearList;
        // Redraws every card, since the contents may have changed entirely.
        notifyDataSetChanged();
    }

    public void setData(List<OEDataRow> retailerNearList) {
        notifyDataSetChanged();
    }

    /**
     * There is a single card type, so every position binds through the same VHItem branch.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public class VHItem extends RecyclerView.ViewHolder {
        private TextView orderRef, orderAmt, orderDate, orderStatus;
        LinearLayout deliveredLayout, retailer_card_view;
        Drawable.ConstantState defaultBackground;

        public VHItem(View itemView, int viewType) {
            super(itemView);
            // The bold font is loaded from assets each time a holder is created, using the
            // adapter's current context.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
            if (viewType == 1) {
                orderRef = (TextView) itemView.findViewById(R.id.orderRef);
                orderAmt = (TextView) itemView.findViewById(R.id.orderAmt);
                orderDate = (TextView) itemView.findViewById(R.id.orderDate);
                orderStatus = (TextView) itemView.findViewById(R.id.orderStatus);
                deliveredLayout = (LinearLayout) itemView.findViewById(R.id.deliveredLayout);
                Drawable background = deliveredLayout.getBackground();
                // Captured before any bind can recolour the layout, so it holds the XML
                // background. If the layout has none, this is null, and unknown statuses then get
                // a null background.
                defaultBackground = background != null ? background.getConstantState() : null;
                retailer_card_view = (LinearLayout) itemView.findViewById(R.id.retailer_card_view);
                orderRef.setTypeface(font);
                orderAmt.setTypeface(font);
                orderDate.setTypeface(font);
                orderStatus.setTypeface(font);
            }
        }
    }
}
