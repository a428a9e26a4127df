/*
 * Shows one card per row of closing data, with a numbered product label and the ordered, sample,
 * return and damage quantities. The constructor reads the report-UOM feature flag once. The
 * product-label flags are checked again on every bind. A quantity the row lacks is shown as "0",
 * and with report UOM on, ordered, sample and return quantities are rounded through
 * MathHelper.roundConfig. The return and damage sections show only when hasReturnDamage is set,
 * and the issued section is hidden on every bind.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class BeatClosingSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext;
    List<OEDataRow> closing_data;
    /**
     * Holds the 1-based serial of the row bound most recently. It is recomputed from the position
     * on each bind, so it carries no state between rows.
     */
    int slno = 0;
    boolean feature_display_report_uom;
    private LayoutInflater inflater = null;
    boolean hasReturnDamage;

    public BeatClosingSummaryAdapter(Context context, List<OEDataRow> closing_data, boolean hasReturnDamage) {
        this.mContext = context;
        this. closing_data = closing_data;
        this.hasReturnDamage = hasReturnDamage;
        // Read once here, so a later change to this module setting does not reach an adapter that
        // already exists.
        feature_display_report_uom =  ModulesConfig.IsInstalled("feature_display_report_uom",context);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return closing_data.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_closing_summary, parent, false);

        return new VHItem(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        VHItem mItem = (VHItem) holder;
        // This is set on every bind, so a recycled card never shows the issued quantity.
        mItem.issuedLyt.setVisibility(View.GONE);

        // The damage quantity is shown as stored, without the report-UOM rounding the other
        // quantities get.
        if(closing_data.get(position).hasField("damage_qty")){
            mItem.tvDamaged.setText(closing_data.get(position).getString("damage_qty"));
        } else {
            mItem.tvDamaged.setText("0");
        }
        // The label starts as the bare product code and is replaced only when a print flag is on.
        // For code "P01" and name "Soap": code flag only gives "P01", name flag only gives "Soap",
        // both give "P01 Soap", and neither leaves "P01".
        String product_code = "", product_name = "", product_info = "";

        product_code = closing_data.get(position).getString("default_code");
        product_name = product_code;

        if(ModulesConfig.IsInstalled("feature_print_product_code",mContext)){
            product_info = product_code;
        }
        if(ModulesConfig.IsInstalled("feature_print_product_name",mContext)){
            if(ModulesConfig.IsInstalled("feature_print_product_code",mContext)){
                product_info = product_code + " " + closing_data.get(position).getString("product_name") ;
            } else {
                product_info = closing_data.get(position).getString("product_name") ;
            }
        }
        if(ModulesConfig.IsInstalled("feature_print_product_name",mContext) ||
                ModulesConfig.IsInstalled("feature_print_product_code",mContext)){
            product_name = product_info;
        }

        // Position 0 becomes serial 1, so the first card reads "1 . P01 Soap".
        slno = position + 1;
        // Without a product_name field the label falls back to the product code.
        if(closing_data.get(position).hasField("product_name")){
            mItem.tvProductName.setText(slno + " . " + product_name);
        } else {
            mItem.tvProductName.setText(slno + " . " + product_code);
        }

        // With report UOM on, the string is rounded and concatenated back into text. Otherwise it
        // is shown exactly as stored.
        if(closing_data.get(position).hasField("ordered_qty")){
            if(feature_display_report_uom){
                mItem.tvOrdered.setText(""+ MathHelper.roundConfig(closing_data.get(position).getString("ordered_qty")));
            } else {
                mItem.tvOrdered.setText(closing_data.get(position).getString("ordered_qty"));
            }
        } else {
            mItem.tvOrdered.setText("0");
        }

        // The sample quantity is written into the view named tvPending.
        if(closing_data.get(position).hasField("sample_qty")) {
            if (feature_display_report_uom) {
                mItem.tvPending.setText("" + MathHelper.roundConfig(closing_data.get(position).getString("sample_qty")));
            } else {
                mItem.tvPending.setText(closing_data.get(position).getString("sample_qty"));
            }
        } else {
            mItem.tvPending.setText("0");
        }

        if(closing_data.get(position).hasField("return_qty")) {
            if (feature_display_report_uom) {
                mItem.tvReturn.setText("" + MathHelper.roundConfig(closing_data.get(position).getString("return_qty")));
            } else {
                mItem.tvReturn.setText(closing_data.get(position).getString("return_qty"));
            }
        } else {
            mItem.tvReturn.setText("0");
        }

        // Both branches set visibility explicitly because recycled cards keep whatever state their
        // previous row left.
        if(hasReturnDamage){
            mItem.return_lyt.setVisibility(View.VISIBLE);
            mItem.damage_lyt.setVisibility(View.VISIBLE);
        } else {
            mItem.return_lyt.setVisibility(View.GONE);
            mItem.damage_lyt.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes for a row whenever rows before it are added or
        // removed.
        return  position ;
    }

    /**
     * This is an inner (non-static) class so the constructor can reach mContext to load the font
     * asset.
     */
    public class VHItem extends RecyclerView.ViewHolder {
        TextView tvProductName, tvOrdered, tvReturn, tvPending, tvDamaged, tvIssued;
        LinearLayout issuedLyt, return_lyt, damage_lyt;

        public VHItem(View itemView) {
            super(itemView);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvOrdered = itemView.findViewById(R.id.tvOrdered);
            tvReturn = itemView.findViewById(R.id.tvReturn);
            tvPending = itemView.findViewById(R.id.tvPending);
            tvDamaged = itemView.findViewById(R.id.tvDamaged);
            tvIssued = itemView.findViewById(R.id.tvIssued);
            issuedLyt = itemView.findViewById(R.id.issued_lyt);
            return_lyt = itemView.findViewById(R.id.return_lyt);
            damage_lyt = itemView.findViewById(R.id.damage_lyt);

            // The font is loaded from assets each time a holder is created, not each time one is
            // bound.
            Typeface face = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            tvProductName.setTypeface(face);
            tvOrdered.setTypeface(face);
            tvReturn.setTypeface(face);
            tvPending.setTypeface(face);
            tvDamaged.setTypeface(face);
            tvIssued.setTypeface(face);
        }
    }
}
