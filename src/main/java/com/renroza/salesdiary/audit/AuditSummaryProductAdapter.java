/*
 * Shows each audited product as a row that compares the counted (audit) quantity with system
 * stock, along with primary, secondary and optionally approved and rejected quantities.
 * onBindViewHolder builds every row from its OEDataRow. Where the counts differ, it colors the
 * difference and may pre-select a default reason. When clicking is enabled and the live-stock
 * feature is installed, tapping a differing row opens ReasonPopup. The popup lists reasons from
 * BeatActivityTypeDB, writes the chosen reason and comment into the shared
 * AuditProductsList.productsList at the row's "index" field, then reloads the adapter from that
 * list through setProducts_data. While the popup is open, the main frame's foreground is dimmed,
 * and each way of closing it resets the dim.
 */
package com.renroza.salesdiary.audit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;

import java.util.Iterator;
import java.util.List;

public class AuditSummaryProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext;
    /**
     * 1-based serial number of the row bound last; it is overwritten on each bind and used only to
     * prefix the product label.
     */
    int slno = 0;
    private LayoutInflater inflater = null;
    List<OEDataRow> products_data;
    /**
     * When false, rows never get a click listener and no default reason is pre-selected.
     */
    boolean enableClick;
    /**
     * Controls the approved/rejected section, and whether the excess section can appear for rows
     * where system stock exceeds the audit count.
     */
    boolean displayApproved;

    public AuditSummaryProductAdapter(Context context, List<OEDataRow> auditProductsArrayList,boolean enableClick, boolean displayApproved) {

        mContext = context;
        products_data = auditProductsArrayList;
        this.enableClick = enableClick;
        this.displayApproved = displayApproved;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getItemCount() {
        return products_data.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.audit_summary_item, parent, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        // Zebra striping: even positions (0, 2, ...) get a faint blue tint and odd ones get white.
        if (position % 2 == 0) {
            ((VHItem) holder).rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
        } else {
            ((VHItem) holder).rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        VHItem VHitem = (VHItem) holder;
        VHitem.itemLayout.setBackground(mContext.getResources().getDrawable(R.drawable.whiteborder));

        slno = position + 1;
        String defaultCode = products_data.get(position).getString("default_code");
        // The label depends on two feature flags. At position 0 with code "P01", name "Soap" and
        // both features installed, it reads "1 . P01-Soap". With only feature_print_product_name
        // it is "Soap". Without that feature the code alone is kept, and a row lacking a name
        // field shows "P01 - N/A".
        if (products_data.get(position).hasField("name")) {
            if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    defaultCode = defaultCode + "-" + products_data.get(position).getString("name");
                } else {
                    defaultCode = products_data.get(position).getString("name");
                }
            }
        } else {
            defaultCode = defaultCode + " - N/A";
        }
        VHitem.tvProductName.setText(slno + " . " + defaultCode);
        // Each quantity field falls back to "0" when the row lacks it, so a recycled view does not
        // keep an earlier row's text.
        if (products_data.get(position).hasField("qty")) {
            VHitem.tvAuditQty.setText(products_data.get(position).getInt("qty").toString());
        } else {
            VHitem.tvAuditQty.setText("0");
        }
        if (products_data.get(position).hasField("total_quantity")) {
            VHitem.tvSystemQty.setText(products_data.get(position).getString("total_quantity"));
        } else {
            VHitem.tvSystemQty.setText("0");
        }
        if (products_data.get(position).hasField("primary_qty")) {
            VHitem.tvPrimary.setText(products_data.get(position).getString("primary_qty"));
            // Only the present case sets the heading color; the absent case keeps whatever color
            // the view already had.
            VHitem.tvPrimary.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
        } else {
            VHitem.tvPrimary.setText("0");
        }
        if (products_data.get(position).hasField("secondary_qty")) {
            VHitem.tvSecondary.setText(products_data.get(position).getString("secondary_qty"));
        } else {
            VHitem.tvSecondary.setText("0");
        }

        if(displayApproved) {
            VHitem.approved_lyt.setVisibility(View.VISIBLE);
            if (products_data.get(position).hasField("approved")) {
                VHitem.tv_approved_qty.setText("Approved Stock : "+products_data.get(position).getString("approved"));
            } else {
                // Without an approved field the "Approved Stock" prefix is dropped and only "0"
                // shows; the rejected branch below does the same.
                VHitem.tv_approved_qty.setText("0");
            }
            if (products_data.get(position).hasField("rejected")) {

                // Html.fromHtml renders the label in black and the rejected amount in pink.
                String text = "<font color=#000000>Rejected Stock : </font> <font color=#f0517a>"
                        + products_data.get(position).getString("rejected") + "</font>";
                VHitem.tv_rejected_qty.setText(Html.fromHtml(text));
            } else {
                VHitem.tv_rejected_qty.setText("0");
            }
        }else{
            VHitem.approved_lyt.setVisibility(View.GONE);
        }
        if (products_data.get(position).hasField("reason_name")) {
            VHitem.tvReason.setText(products_data.get(position).getString("reason_name"));
        } else {
            VHitem.tvReason.setText("-");
        }
        // A missing field and a zero field both count as 0, so a row lacking both quantities shows
        // no difference.
        int auditQty = 0;
        int systemQty = 0;
        if (products_data.get(position).hasField("qty") && products_data.get(position).getInt("qty") != 0) {
            auditQty = products_data.get(position).getInt("qty");
        }
        if (products_data.get(position).hasField("total_quantity") && products_data.get(position).getInt("total_quantity")!= 0) {
            systemQty = products_data.get(position).getInt("total_quantity");
        }
        // These are reset on every bind because holders are recycled. Without the reset, a row
        // with equal counts could keep the excess section or click listener of a row bound
        // earlier.
        VHitem.excess_lyt.setVisibility(View.GONE);
        VHitem.rowLayout.setOnClickListener(null);
        // Example: qty 8 against total_quantity 10 takes the else branch, giving difference 2 in
        // cyan-green with the up icon, plus the excess section when displayApproved. qty 12
        // against 10 gives difference 2 in pink with the down icon.
        if (auditQty != systemQty) {
            VHitem.differenceIndicatorImg.setVisibility(View.VISIBLE);

            int difference = 0;
            if (auditQty > systemQty) {

                VHitem.tvDifference.setTextColor(mContext.getResources().getColor(R.color.attendancepink));
                VHitem.differenceIndicatorImg.setBackground(mContext.getResources().getDrawable(R.drawable.ic_div_down));
                VHitem.differenceIndicatorImg.setColorFilter(ContextCompat.getColor(mContext, R.color.attendancepink), PorterDuff.Mode.SRC_IN);
                difference = auditQty - systemQty;

            } else {
                if(displayApproved){  VHitem.excess_lyt.setVisibility(View.VISIBLE);}

                difference = systemQty - auditQty;

                VHitem.tvDifference.setTextColor(mContext.getResources().getColor(R.color.cyan_green));
                VHitem.differenceIndicatorImg.setBackground(mContext.getResources().getDrawable(R.drawable.ic_div_up));
                VHitem.differenceIndicatorImg.setColorFilter(ContextCompat.getColor(mContext, R.color.cyan_green), PorterDuff.Mode.SRC_IN);

            }

            // The difference is always positive here; its direction is carried only by the color
            // and the icon.
            VHitem.tvDifference.setText("" + difference);

            // The popup is reachable only for differing rows, with clicking enabled and
            // feature_live_stock installed; the default-reason lookup below runs under the same
            // conditions.
            if (enableClick) {
                if (ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
                    VHitem.rowLayout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View view) throws Exception {
                            ReasonPopup(mContext, products_data.get(position));
                        }
                    });


                // No reason chosen yet: pre-select the default reason for a shortage or an excess
                if (VHitem.tvReason.getText().toString().equalsIgnoreCase("-")) {
                    // dff follows the popup's sign rule: system stock above the audit count (dff >
                    // 0) looks up shortage reasons, and anything else looks up excess reasons.
                    int dff =products_data.get(position).getInt("total_quantity") - products_data.get(position).getInt("qty");
                    String reason = "No Order";
                    String[] reasonCriteria;
                    if (dff > 0) {
                        reasonCriteria = new String[]{"Distributor Audit Shortage"};
                    } else {
                        reasonCriteria = new String[]{"Distributor Audit Excess"};
                    }
                    try {
                        // The first matching reason is taken. If the query returns nothing, get(0)
                        // throws, the exception is only printed, and the row keeps "-".
                        List<SpinnerObject> reasonList = new BeatActivityTypeDB(mContext).SelectSpinnerData("id", "name", "action_type = ?", reasonCriteria, null);
                        OEDataRow row = new BeatActivityTypeDB(mContext).select((Integer) reasonList.get(0).getId());
                        // The reason is stored in the shared AuditProductsList.productsList entry
                        // addressed by the row's "index" field, not in products_data, so that
                        // field must match the row's position in that list.
                        AuditProductsList.productsList.get(products_data.get(position).getInt("index")).put("reason_id", row.getInt("id"));
                        AuditProductsList.productsList.get(products_data.get(position).getInt("index")).put("reason_name", row.getString("name"));
                        VHitem.tvReason.setText(row.getString("name"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                }
            }

        } else {
            VHitem.tvDifference.setText("");
            VHitem.differenceIndicatorImg.setVisibility(View.GONE);
        }
        // Without feature_live_stock this hides the difference, system quantity, primary and
        // reason sections. It runs on every bind so recycled rows get the right visibility.
        if (!ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
            ((VHItem) holder).difference_lyt.setVisibility(View.GONE);
            ((VHItem) holder).system_qty_lyt.setVisibility(View.GONE);
            ((VHItem) holder).primary_lyt.setVisibility(View.GONE);
            ((VHItem) holder).reason_lyt.setVisibility(View.GONE);
        } else {
            ((VHItem) holder).difference_lyt.setVisibility(View.VISIBLE);
            ((VHItem) holder).system_qty_lyt.setVisibility(View.VISIBLE);
            ((VHItem) holder).primary_lyt.setVisibility(View.VISIBLE);
            ((VHItem) holder).reason_lyt.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds and shows a centered popup for one product row, holding its quantities, the
     * deviation, a spinner of reasons for the matching action type, and a comment box. Any
     * exception while building it ends in a toast.
     */
    private void ReasonPopup(final Context ctx, final OEDataRow productRow) {
        try {
            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.audit_reason_popup, null);
            final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            final Spinner spn_activity_type = layout.findViewById(R.id.activity_type_spinner);
            final EditText comment = layout.findViewById(R.id.beat_order_comment);
            final TextView productName = layout.findViewById(R.id.txvProductName);
            final TextView productCode = layout.findViewById(R.id.txvProductCode);
            final TextView auditQty = layout.findViewById(R.id.audit_qty);
            final TextView systemQty = layout.findViewById(R.id.system_qty);
            final TextView primaryQty = layout.findViewById(R.id.primary_qty);
            final TextView secondaryQty = layout.findViewById(R.id.secondary_qty);
            final TextView deviation = layout.findViewById(R.id.deviation_txv);


            productName.setText(productRow.getString("name"));
            productCode.setText(productRow.getString("default_code"));
            auditQty.setText(productRow.getString("qty"));
            systemQty.setText(productRow.getString("total_quantity"));
            primaryQty.setText(productRow.getString("primary_qty"));
            secondaryQty.setText(productRow.getString("secondary_qty"));
            // Deviation is system minus audit: 10 in stock and 8 counted shows 2 and selects
            // shortage reasons, while 0 or a negative value selects excess reasons.
            int diff = productRow.getInt("total_quantity") - productRow.getInt("qty");
            deviation.setText("" + diff);

            String reason = "No Order";
            String[] reasonCriteria;
            if (diff > 0) {
                reasonCriteria = new String[]{"Distributor Audit Shortage"};
            } else {
                reasonCriteria = new String[]{"Distributor Audit Excess"};
            }
            final List<SpinnerObject> reasonList = new BeatActivityTypeDB(ctx).SelectSpinnerData("id", "name", "action_type = ?", reasonCriteria, null);
            // Each SpinnerObject is displayed through its toString in the spinner_item_newui
            // layout.
            ArrayAdapter<SpinnerObject> arrayAdapter = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, reasonList);
            spn_activity_type.setAdapter(arrayAdapter);

            // Select the first reason, if any
            Iterator<SpinnerObject> iterator = reasonList.iterator();
            if (iterator.hasNext()) {
                spn_activity_type.setSelection(reasonList.indexOf(iterator.next()));
            }

            // Set on click listener for the ok button
            final Button okBtn = layout.findViewById(R.id.okNumButton);
            okBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {

                        // A null selection, as with an empty reason list, throws here and lands in
                        // the outer catch, which shows a toast and leaves the popup open.
                        int reason_id = (Integer) ((SpinnerObject) spn_activity_type.getSelectedItem()).getId();
                        try {
                            // Failures in the lookup or the write are only printed; the list is
                            // still reloaded and the popup still closes.
                            OEDataRow row = new BeatActivityTypeDB(mContext).select(reason_id);
                            AuditProductsList.productsList.get(productRow.getInt("index")).put("reason_id", reason_id);
                            AuditProductsList.productsList.get(productRow.getInt("index")).put("reason_name", row.getString("name"));
                            AuditProductsList.productsList.get(productRow.getInt("index")).put("comment", comment.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reloads the adapter so the new reason shows; products_data is replaced
                        // by AuditProductsList.productsList itself.
                        setProducts_data(AuditProductsList.productsList);

                        AppScope app = new AppScope(ctx);
                        // Clears the dim before dismissing; the dismiss listener clears it again.
                        app.main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();


                    } catch (Exception e) {
                        Toast.makeText(ctx, "Enter valid Name", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

            });

            Button cancelBtn = layout.findViewById(R.id.cancelNumButton);
            cancelBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    AppScope app = new AppScope(ctx);
                    app.main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                }
            });
            // Focusable so the comment EditText can take keyboard input.
            popupWindow.setFocusable(true);
            // Also covers dismissals that bypass the buttons, so the dim is cleared on those too.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AppScope app = new AppScope(ctx);
                    app.main().mainframe.getForeground().setAlpha(0);
                }
            });
            AppScope app = new AppScope(mContext);
            // Dims the main frame (alpha 220 of 255) just before showing; each closing path sets
            // it back to 0.
            app.main().mainframe.getForeground().setAlpha(220);
            // Anchored to the main activity's drawer layout and centered vertically.
            popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);

        } catch (Exception e) {
            Toast.makeText(ctx, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the given list reference without copying it and redraws every row, so later changes to
     * that list appear on the next bind.
     */
    public void setProducts_data(List<OEDataRow> ef) {
        products_data = ef;
        notifyDataSetChanged();
    }


    /**
     * Caches the views of one audit_summary_item row, looked up once when the holder is created.
     */
    public class VHItem extends RecyclerView.ViewHolder {

        TextView tvProductName, tvAuditQty, tvDifference, tvSystemQty, tvPrimary, tvReason, tvSecondary, tv_approved_qty,tv_rejected_qty;
        LinearLayout rowLayout, approved_lyt,excess_lyt;
        ImageView differenceIndicatorImg;
        LinearLayout itemLayout,difference_lyt,system_qty_lyt,primary_lyt,reason_lyt,product_name_lyt;

        public VHItem(View itemView) {
            super(itemView);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvAuditQty = itemView.findViewById(R.id.tvAuditQty);
            tvDifference = itemView.findViewById(R.id.tvDifference);
            tvSystemQty = itemView.findViewById(R.id.tvSystemQty);
            tvPrimary = itemView.findViewById(R.id.tvPrimary);
            rowLayout = itemView.findViewById(R.id.rowLayout);
            tvReason = itemView.findViewById(R.id.tvReason);
            tvSecondary = itemView.findViewById(R.id.tvSecondary);
            tv_approved_qty = itemView.findViewById(R.id.tv_approved_qty);
            tv_rejected_qty = itemView.findViewById(R.id.tv_rejected_qty);
            differenceIndicatorImg = itemView.findViewById(R.id.differenceIndicatorImg);
            approved_lyt = itemView.findViewById(R.id.approved_lyt);
            excess_lyt = itemView.findViewById(R.id.excess_lyt);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            difference_lyt = itemView.findViewById(R.id.difference_lyt);
            system_qty_lyt = itemView.findViewById(R.id.system_qty_lyt);
            primary_lyt = itemView.findViewById(R.id.primary_lyt);
            reason_lyt = itemView.findViewById(R.id.reason_lyt);
            product_name_lyt = itemView.findViewById(R.id.product_name_lyt);

            // The font is loaded from assets each time a holder is created and applied to the main
            // labels; the approved and rejected labels keep the layout's font.
            Typeface myTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            tvProductName.setTypeface(myTypeface);
            tvAuditQty.setTypeface(myTypeface);
            tvDifference.setTypeface(myTypeface);
            tvSystemQty.setTypeface(myTypeface);
            tvPrimary.setTypeface(myTypeface);
            tvReason.setTypeface(myTypeface);
            tvSecondary.setTypeface(myTypeface);
        }

    }

    /**
     * Ids equal adapter positions.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
