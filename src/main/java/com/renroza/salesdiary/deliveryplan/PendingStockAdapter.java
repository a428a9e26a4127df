/*
 * Shows picklist rows as cards with a picked quantity and an adjustable quantity, and writes the
 * adjusted value back into each row's "pending_stock" field, so the caller reads edits from the
 * same list it passed in. calling_from picks the mode: "delivery_plan" shows picked_qty and the
 * pending stock, and any other value shows the ordered quantity beside an editable quantity. The
 * plus and minus buttons change the displayed number within 0 to 9999 and store it on the row. In
 * the non-"delivery_plan" mode the edit is also kept in edited_qty so that it survives rebinding.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEDataRow;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class PendingStockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<OEDataRow> picklist_data;
    Context mContext;
    String calling_from;
    /**
     * Read once in the constructor, so installing the feature later does not affect an existing
     * adapter.
     */
    private final boolean feature_invoice_delivery_plan;
    /**
     * Keyed by object identity, so each row instance keeps its own edit no matter how OEDataRow
     * compares rows.
     */
    private final Map<OEDataRow, Integer> edited_qty = new IdentityHashMap<>();


    public PendingStockAdapter(Context mContext, List<OEDataRow> sdata, String c_from) {
        this.mContext = mContext;
        picklist_data = sdata;
        calling_from = c_from;
        feature_invoice_delivery_plan = ModulesConfig.IsInstalled("feature_invoice_delivery_plan", mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_pending_stock, parent, false);
        return new VHItem(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        int picked_qty = 0;
        // picked_qty falls back to 0 when the field is missing or null.
        if(picklist_data.get(position).hasField("picked_qty") && picklist_data.get(position).getInt("picked_qty") != null)
            picked_qty = picklist_data.get(position).getInt("picked_qty");

        int product_uom_qty = 0;
        // product_uom_qty falls back to 0 only when the field is missing.
        if(picklist_data.get(position).hasField("product_uom_qty"))
            product_uom_qty = picklist_data.get(position).getInt("product_uom_qty");

        // Pending stock is what was picked but not ordered, never below zero
        int pending_stock = 0;
        // A stored "pending_stock" (the user's adjusted value) wins. Otherwise it is computed with
        // the invoice delivery plan feature or for "delivery_plan" callers, and other callers get
        // 0. For example, picked 12 and ordered 10 give 2, while picked 10 and ordered 12 give 0.
        if(feature_invoice_delivery_plan && !picklist_data.get(position).hasField("pending_stock")){
            pending_stock = picked_qty - product_uom_qty;
            if (pending_stock < 0) { pending_stock = 0;}
        }
        else if(picklist_data.get(position).hasField("pending_stock"))
            pending_stock = picklist_data.get(position).getInt("pending_stock");
        else if(calling_from.equals("delivery_plan")) {
            pending_stock = picked_qty - product_uom_qty;
            if (pending_stock < 0) { pending_stock = 0;}
        }
        // Storing the result means later binds find "pending_stock" and read it back instead of
        // recomputing; for example, a computed 2, or a value adjusted to 5 with the buttons, is
        // what the next bind shows.
        picklist_data.get(position).put("pending_stock",pending_stock);

        // The product name, or an empty string, fills the view named tvProductCode.
        String product_code = picklist_data.get(position).hasField("product_name") ? picklist_data.get(position).getString("product_name") : "";

        ((VHItem) holder).tvProductCode.setText(product_code);
        if(calling_from.equals("delivery_plan")) {
            ((VHItem) holder).tvPickedQty.setText(Integer.toString(picked_qty));
            ((VHItem) holder).tvPickedUOM.setText("Unit(S)");

            ((VHItem) holder).tvQty.setText(Integer.toString(pending_stock));
            ((VHItem) holder).tvUOM.setText("Unit(S)");
            ((VHItem) holder).tvPendingUOM.setText("Unit(S)");
        }else {
            // Outside "delivery_plan", the picked column shows the ordered quantity and the
            // editable column shows picked_qty until the user edits it. "pending_stock" is set to
            // the shown value, replacing the value written above.
            int pending_qty = 0;
            if(picklist_data.get(position).hasField("product_uom_qty")){
                pending_qty = picklist_data.get(position).hasField("product_uom_qty") ? picklist_data.get(position).getInt("product_uom_qty") : 0;
            }
            // For example, a row with picked_qty 8 and no edit shows 8; after one tap on plus,
            // edited_qty holds 9 and a rebind shows 9.
            int shown_qty = edited_qty.containsKey(picklist_data.get(position)) ? edited_qty.get(picklist_data.get(position)) : picked_qty;
            picklist_data.get(position).put("pending_stock", shown_qty);

            ((VHItem) holder).tvPickedQty.setText(Integer.toString(pending_qty));
            ((VHItem) holder).tvPickedUOM.setText("Unit(S)");

            ((VHItem) holder).tvQty.setText(Integer.toString(shown_qty));
            ((VHItem) holder).tvUOM.setText("Unit(S)");

        }

        ((VHItem) holder).cart_increasequantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current value is parsed from the displayed text, so each tap builds on what
                // the user currently sees.
                int quantity = Integer.parseInt(((VHItem) holder).tvQty.getText().toString());

                quantity = quantity + 1;
                // Values stop at 9999; a tap at 9999 leaves both the view and the row unchanged.
                if (quantity <= 9999) {
                    ((VHItem) holder).tvQty.setText("" + quantity);
                    if(calling_from.equals("delivery_plan")) {
                        picklist_data.get(position).put("pending_stock",quantity);
                    }else {
                        picklist_data.get(position).put("pending_stock",quantity);
                        // Recording the edit is required here because the next bind would
                        // otherwise reset "pending_stock" to picked_qty.
                        edited_qty.put(picklist_data.get(position), quantity);
                    }
                }
            }
        });

        ((VHItem) holder).cart_decreasequantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int quantity = Integer.parseInt(((VHItem) holder).tvQty.getText().toString());

                quantity = quantity - 1;
                // Values stop at 0; a tap on minus at 0 does nothing.
                if (quantity >= 0) {
                    try {

                        ((VHItem) holder).tvQty.setText("" + quantity);
                        if(calling_from.equals("delivery_plan")) {
                            picklist_data.get(position).put("pending_stock",quantity);
                        }else {
                            picklist_data.get(position).put("pending_stock",quantity);
                            edited_qty.put(picklist_data.get(position), quantity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return picklist_data.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply positions.
        return position;
    }

    /**
     * Finds the card views once per holder and applies the OpenSans-SemiBold asset font to all of
     * them except tvPendingUOM.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        TextView tvProductCode;
        TextView tvQty;
        TextView tvUOM;
        TextView tvPendingUOM;
        ImageView cart_decreasequantity, cart_increasequantity;
        TextView tvPickedQty;
        TextView tvPickedUOM;

        public VHItem(View itemView) {
            super(itemView);
            tvProductCode = itemView.findViewById(R.id.tvProductCode);
            tvQty = itemView.findViewById(R.id.tvQty);
            tvUOM = itemView.findViewById(R.id.tvUOM);
            tvPickedQty = itemView.findViewById(R.id.tvPickedQty);
            tvPickedUOM = itemView.findViewById(R.id.tvPickedUOM);
            tvPendingUOM = itemView.findViewById(R.id.tvPendingUOM);

            cart_decreasequantity = itemView.findViewById(R.id.cart_decreasequantity);
            cart_increasequantity = itemView.findViewById(R.id.cart_increasequantity);


            Typeface Type = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            tvProductCode.setTypeface(Type);
            tvQty.setTypeface(Type);
            tvUOM.setTypeface(Type);
            tvPickedQty.setTypeface(Type);
            tvPickedUOM.setTypeface(Type);
        }
    }


}
