/*
 * Shows one card per row of an end-of-day stock list, with a numbered product label and four
 * quantity columns. RecyclerView asks getItemCount for the row count. onCreateViewHolder inflates
 * card_closing_summary and wraps it in VHItem, which looks up the views and applies a font.
 * onBindViewHolder then fills the card for one position. Quantity fields absent from a row show
 * "0". The label format depends on two ModulesConfig flags, which are checked again on every bind.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class EODStockSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater = null;
    Context mContext;
    /**
     * Overwritten on every bind with position + 1, so it only holds a value for the card being
     * bound at that moment.
     */
    int slno = 0;
    /**
     * Held by reference and read on every call, so it must not be null and its size sets the card
     * count.
     */
    List<OEDataRow> closing_data;


    public EODStockSummaryAdapter(Context context, List<OEDataRow> rdata) {
        mContext = context;
        closing_data = rdata;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return closing_data.size();
    }

    /**
     * A non-static inner class, so it can read the adapter's mContext to load the font asset.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        TextView tvProductName, tvOrdered, tvReturn, tvPending, tvDamaged, tvIssued;
        LinearLayout issuedLyt,return_lyt,damage_lyt,pending_lyt;
        public VHItem(View vView) {
            super(vView);
            tvProductName = vView.findViewById(R.id.tvProductName);
            tvOrdered = vView.findViewById(R.id.tvOrdered);
            tvReturn = vView.findViewById(R.id.tvReturn);
            tvPending = vView.findViewById(R.id.tvPending);
            tvDamaged = vView.findViewById(R.id.tvDamaged);
            tvIssued = vView.findViewById(R.id.tvIssued);
            issuedLyt = vView.findViewById(R.id.issued_lyt);
            return_lyt = vView.findViewById(R.id.return_lyt);
            damage_lyt = vView.findViewById(R.id.damage_lyt);
            pending_lyt = vView.findViewById(R.id.pending_lyt);

            // Loaded from the app's assets once per holder created, not once per bind.
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
                    "fonts/OpenSans-SemiBold.ttf");

            tvProductName.setTypeface(tf);
            tvOrdered.setTypeface(tf);
            tvReturn.setTypeface(tf);
            tvPending.setTypeface(tf);
            tvDamaged.setTypeface(tf);
            tvIssued.setTypeface(tf);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_closing_summary, parent, false);
        return new VHItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast depends on onCreateViewHolder returning only VHItem instances.
        VHItem item = (VHItem)holder;
        // Hidden on every bind, so a recycled card never shows the pending section.
        item.pending_lyt.setVisibility(View.GONE);

        // The Damaged column takes damage_qty first, then secondary_qty, and shows "0" only if
        // neither field is present.
        if (closing_data.get(position).hasField("damage_qty")) {
            item.tvDamaged.setText(closing_data.get(position).getString("damage_qty"));
        }
        else if (closing_data.get(position).hasField("secondary_qty")) {
            item.tvDamaged.setText(closing_data.get(position).getString("secondary_qty"));
        }
        else {
            item.tvDamaged.setText("0");
        }

        // Label example for default_code "A12" and product_name "Soap": with only the code flag it
        // is "A12"; with only the name flag it is "Soap"; with both it is "A12 Soap". With neither
        // flag, str_name keeps default_code, so the card shows "A12".
        String str_name = closing_data.get(position).getString("default_code");
        String str = "";
        if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
            str = str_name;
        }
        if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
            if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                str = str + " " + closing_data.get(position).getString("product_name");
            } else {
                str = closing_data.get(position).getString("product_name");
            }
        }
        if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)
                || ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
            str_name = str;
        }
        // Numbering starts at 1, so position 0 shows "1 . A12".
        slno = position+1;
        // The label is written only when the row has product_name, even if the text comes from
        // default_code alone; otherwise it is cleared.
        if (closing_data.get(position).hasField("product_name")) {
            item.tvProductName.setText(slno + " . "+ str_name);
        }
        else {
            item.tvProductName.setText("");
        }

        // primary_qty is shown in the Return column, opening in Ordered and closing in Issued.
        if (closing_data.get(position).hasField("primary_qty")) {
            item.tvReturn.setText(closing_data.get(position).getString("primary_qty"));
        }
        else {
            item.tvReturn.setText("0");
        }
        if (closing_data.get(position).hasField("opening")) {
            item.tvOrdered.setText(closing_data.get(position).getString("opening"));
        }
        else {
            item.tvOrdered.setText("0");
        }
        if (closing_data.get(position).hasField("closing")) {
            item.tvIssued.setText(closing_data.get(position).getString("closing"));
        }
        else {
            item.tvIssued.setText("0");
        }


    }

    /**
     * Item ids are just positions, so an id moves with its row whenever rows are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
