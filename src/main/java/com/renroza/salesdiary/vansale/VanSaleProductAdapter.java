/*
 * Builds the per-product rows of a RecyclerView from OEDataRow records. Each row shows a product
 * label and quantities for load-in, opening, closing, damage and ordered, plus optional columns
 * for reusable, sample, promo, deviation and return. Constructor flags decide which of sample,
 * deviation and closing-mismatch apply. ModulesConfig feature checks made again on every bind
 * decide the label format and the load-in, reusable and return columns. onCreateViewHolder
 * inflates the layout, and VHItem caches the views and sets the font. onBindViewHolder then fills
 * each view, with "0" for absent fields.
 */
package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.graphics.Color;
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

public class VanSaleProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext ;

    /**
     * One record per product row, indexed directly by adapter position and kept by reference.
     */
    List<OEDataRow> closing_data;

    boolean displaySample = false;
    /**
     * The constructor has no promo parameter and always sets this to true, so promo is shown
     * unless the field is changed after construction.
     */
    boolean displayPromo = true;
    boolean displayDeviation = false;
    boolean displayMismatch = false;

    private LayoutInflater inflater=null;

    int slno = 0;

    /**
     * deviation maps to displayDeviation and checkMismatch to displayMismatch; the other optional
     * columns depend on feature checks instead of arguments.
     */
    public VanSaleProductAdapter(Context context, List<OEDataRow> closing_data, boolean displaySample, boolean deviation, boolean checkMismatch) {
        mContext =context;
        this.closing_data=closing_data;
        this.displaySample = displaySample;
        this.displayPromo = true;
        this.displayDeviation = deviation;
        this.displayMismatch = checkMismatch;
        inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return closing_data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vansales_eod_product_item, parent, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A row without damage_qty shows "0"; each view is set on its own, so binding order among
        // them has no effect.
        if(closing_data.get(position).hasField("damage_qty")){
            ((VHItem)holder).tvTotalDamage.setText(closing_data.get(position).getString("damage_qty"));
        }else{
            ((VHItem)holder).tvTotalDamage.setText("0");
        }

        //////Zebra Paint///////
        if(position%2==0)
        {
            ((VHItem)holder).rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
        }
        else
        {
            ((VHItem)holder).rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        // Position 0 is shown as serial 1.
        slno = position+1;

        // The label starts as default_code. When product_name exists and the print-name feature is
        // installed, the label is either "code-name" (e.g. "P01-Soap") if the print-code feature
        // is also installed, or just "Soap" if not. Without the print-name feature it stays "P01".
        // When product_name is absent, " - N/A" is appended whatever the features are, giving "P01
        // - N/A".
        String product_name = closing_data.get(position).getString("default_code");
        if(closing_data.get(position).hasField("product_name")) {
            if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    product_name = product_name + "-" + closing_data.get(position).getString("product_name");
                } else {
                    product_name = closing_data.get(position).getString("product_name");
                }
            }
        }else{
            product_name = product_name + " - N/A";
        }

        ((VHItem)holder).tvProductName.setText(slno+" . "+product_name);

        if(closing_data.get(position).hasField("ordered_qty")){
            ((VHItem)holder).tvTotalOrdered.setText(closing_data.get(position).getString("ordered_qty"));
        }else{
            ((VHItem)holder).tvTotalOrdered.setText("0");
        }

        // Under the simple UI feature the load-in view is hidden, but its text is still set below
        // either way.
        if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", mContext)) {
            ((VHItem) holder).tvTotalLoadIn.setVisibility(View.GONE);
        }else {
            ((VHItem) holder).tvTotalLoadIn.setVisibility(View.VISIBLE);
        }
        if(closing_data.get(position).hasField("loadin")){
            ((VHItem)holder).tvTotalLoadIn.setText(closing_data.get(position).getString("loadin"));
        }else{
            ((VHItem)holder).tvTotalLoadIn.setText("0");
        }

        // If mismatch checking is on, computed_closing exists and its integer value differs from
        // closing, the cell shows "computed/closing" in red; e.g. computed 12 and closing 10 gives
        // "12/10". Otherwise it shows closing, or "0" when that is absent. The heading colour is
        // set explicitly on those paths because a recycled holder may still be red.
        if(closing_data.get(position).hasField("closing")){
            if(displayMismatch && closing_data.get(position).hasField("computed_closing")
                    && !closing_data.get(position).getInt("closing").equals(closing_data.get(position).getInt("computed_closing"))){
                ((VHItem)holder).tvTotalClosing.setText(closing_data.get(position).getString("computed_closing")+"/"+closing_data.get(position).getString("closing"));
                ((VHItem)holder).tvTotalClosing.setTextColor(Color.RED);
            }else {
                ((VHItem)holder).tvTotalClosing.setText(closing_data.get(position).getString("closing"));
                ((VHItem)holder).tvTotalClosing.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
            }
        }else{
            ((VHItem)holder).tvTotalClosing.setText("0");
            ((VHItem)holder).tvTotalClosing.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
        }

        if(closing_data.get(position).hasField("opening")){
            ((VHItem)holder).tvTotalOpening.setText(closing_data.get(position).getString("opening"));
        }else{
            ((VHItem)holder).tvTotalOpening.setText("0");
        }

        // Either return-reuse or replace-reuse makes the reusable column visible; when it is
        // hidden, its text is left untouched.
        if(ModulesConfig.IsInstalled("feature_return_reuse", mContext) || ModulesConfig.IsInstalled("feature_replace_reuse", mContext)){
            ((VHItem)holder).reusable_lyt.setVisibility(View.VISIBLE);
            if(closing_data.get(position).hasField("reusable_qty")){
                ((VHItem)holder).tvTotalReusable.setText(closing_data.get(position).getString("reusable_qty"));
            }else{
                ((VHItem)holder).tvTotalReusable.setText("0");
            }
        }else{
            ((VHItem)holder).reusable_lyt.setVisibility(View.GONE);
        }

        // Sample, promo and deviation follow one pattern driven by the adapter's flags: show the
        // container and fill the value or "0", or else hide the container without updating the
        // text.
        if(displaySample){
            ((VHItem)holder).sample_lyt.setVisibility(View.VISIBLE);
            if(closing_data.get(position).hasField("sample_qty")){
                ((VHItem)holder).tvTotalSample.setText(closing_data.get(position).getString("sample_qty"));
            }else{
                ((VHItem)holder).tvTotalSample.setText("0");
            }
        }else{
            ((VHItem)holder).sample_lyt.setVisibility(View.GONE);
        }

        if(displayPromo){
            ((VHItem)holder).promo_lyt.setVisibility(View.VISIBLE);
            if(closing_data.get(position).hasField("promo_qty")){
                ((VHItem)holder).tvTotalPromo.setText(closing_data.get(position).getString("promo_qty"));
            }else{
                ((VHItem)holder).tvTotalPromo.setText("0");
            }
        }else{
            ((VHItem)holder).promo_lyt.setVisibility(View.GONE);
        }

        if (displayDeviation) {
            ((VHItem) holder).deviation_lyt.setVisibility(View.VISIBLE);
            if (closing_data.get(position).hasField("deviation_qty")) {
                ((VHItem) holder).tvTotalDeviation.setText(closing_data.get(position).getString("deviation_qty"));
            } else {
                ((VHItem) holder).tvTotalDeviation.setText("0");
            }
        }else{
            ((VHItem)holder).deviation_lyt.setVisibility(View.GONE);
        }

        // The return column depends on a feature check, not a constructor flag, so a change in
        // that feature shows up on the next bind.
        if(ModulesConfig.IsInstalled("feature_productreturn", mContext)){
            ((VHItem)holder).return_lyt.setVisibility(View.VISIBLE);
            if(closing_data.get(position).hasField("return_qty")){
                ((VHItem)holder).tvTotalReturn.setText(closing_data.get(position).getString("return_qty"));
            }else{
                ((VHItem)holder).tvTotalReturn.setText("0");
            }
        }else{
            ((VHItem)holder).return_lyt.setVisibility(View.GONE);
        }

    }

    /**
     * Ids equal positions, not record identity.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public class VHItem extends RecyclerView.ViewHolder {
        TextView tvProductName, tvTotalLoadIn, tvTotalOpening,tvTotalClosing,tvTotalDamage, tvTotalOrdered;
        LinearLayout rowLayout, reusable_lyt, return_lyt, promo_lyt, sample_lyt, deviation_lyt;
        TextView tvTotalPromo, tvTotalReusable,tvTotalReturn, tvTotalSample, tvTotalDeviation;

        public VHItem(View itemView) {
            super(itemView);

            tvProductName = (TextView)itemView.findViewById(R.id.tvProductName);
            tvTotalLoadIn = (TextView)itemView.findViewById(R.id.tvTotalLoadIn);
            tvTotalOpening = (TextView)itemView.findViewById(R.id.tvTotalOpening);
            tvTotalClosing = (TextView)itemView.findViewById(R.id.tvTotalClosing);
            // The damage value is bound to the view id tvTotalDamaged.
            tvTotalDamage = (TextView)itemView.findViewById(R.id.tvTotalDamaged);
            rowLayout = (LinearLayout)itemView.findViewById(R.id.rowLayout);
            tvTotalOrdered = (TextView)itemView.findViewById(R.id.tvTotalOrdered);

            reusable_lyt = (LinearLayout)itemView.findViewById(R.id.reusable_lyt);
            return_lyt = (LinearLayout)itemView.findViewById(R.id.return_lyt);
            promo_lyt = (LinearLayout)itemView.findViewById(R.id.promo_lyt);

            tvTotalReusable = (TextView)itemView.findViewById(R.id.tvTotalReusable);
            tvTotalPromo = (TextView)itemView.findViewById(R.id.tvTotalPromo);
            tvTotalReturn = (TextView)itemView.findViewById(R.id.tvTotalReturn);

            sample_lyt = (LinearLayout)itemView.findViewById(R.id.sample_lyt);
            tvTotalSample = (TextView)itemView.findViewById(R.id.tvTotalSample);

            deviation_lyt = (LinearLayout)itemView.findViewById(R.id.deviation_lyt);
            tvTotalDeviation = (TextView)itemView.findViewById(R.id.tvTotalDeviation);

            // Only the six core value views get the semibold font; reusable, promo, return, sample
            // and deviation keep the layout's typeface.
            Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            tvProductName.setTypeface(font);
            tvTotalLoadIn.setTypeface(font);
            tvTotalOpening.setTypeface(font);
            tvTotalClosing.setTypeface(font);
            tvTotalDamage.setTypeface(font);
            tvTotalOrdered.setTypeface(font);

        }
    }
}
