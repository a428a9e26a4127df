/*
 * Backs an editable list of stock batch rows, each holding quantity, comments, batch date, unit,
 * checkpoint and a deviation reason. Every edit is written straight back into the matching
 * OEDataRow of retailerStocks, found by the holder's current adapter position, so the list
 * returned by getRetailerStocks carries the user's changes. The delete icon removes a row and
 * rebinds the whole list through setData. Tapping the batch date opens a date picker whose choice
 * is stored in the row. Spinner choices come from local tables: the retailer's planograms for
 * checkpoints, units of measure, and beat activity types for reasons.
 */
package com.renroza.salesdiary.RetailerStock;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RetailerStockPopupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OEDataRow> retailerStocks;
    private Context mContext;
    /**
     * Partner id used to load this retailer's planograms as checkpoint choices.
     */
    private int retailer_id;
    OEDataRow retailerRow;
    /**
     * Picks the reason list: "p" in any letter case loads primary stock deviation types, and any
     * other value loads stock deviation types.
     */
    private String type;

    public RetailerStockPopupAdapter(List<OEDataRow> retailerStocks, Context mContext, int retailer_id,
                                     OEDataRow retailerRow, String Type) {
        this.retailerStocks = retailerStocks;
        this.mContext = mContext;
        this.retailer_id = retailer_id;
        this.retailerRow = retailerRow;
        this.type = Type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Create a new View, which defines the UI of the list item
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.retailer_stock_batch_listitem, parent, false);

        return new RetailerStockItem(view);
    }

    /**
     * Returns the live list itself, including every value the listeners have written into its
     * rows.
     */
    public List<OEDataRow> getRetailerStocks() {
        return retailerStocks;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (retailerStocks != null) {
            return retailerStocks.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        ((RetailerStockItem) viewHolder).delete.setVisibility(View.VISIBLE);
        ((RetailerStockItem) viewHolder).batch_date.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // The position is read at click time rather than at bind time, so the date lands
                // on the right row even after earlier rows were deleted.
                showDayPicker(mContext, ((RetailerStockItem) viewHolder).batch_date, viewHolder.getAdapterPosition());
            }
        });
        // Only the last row's quantity field takes focus. After the text is set, the cursor is
        // moved to its end; for the text 12.5 that is index 4.
        if (retailerStocks.size() - 1 == position) {
            ((RetailerStockItem) viewHolder).quantity.requestFocus();
        }
        ((RetailerStockItem) viewHolder).quantity.setText("" +
                MathHelper.round(retailerStocks.get(position).getDouble("qty"), 2));
        ((RetailerStockItem) viewHolder).quantity.setSelection(((RetailerStockItem) viewHolder).quantity.getText().toString().trim().length());
        ((RetailerStockItem) viewHolder).quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the field's current text under qty in the row now at this holder's
                // position, so edits follow their row after deletions shift the list.
                retailerStocks.get(viewHolder.getAdapterPosition()).put("qty",
                        ((RetailerStockItem) viewHolder).quantity.getText());
            }
        });

        ((RetailerStockItem) viewHolder).comments.setText("" +
                retailerStocks.get(position).getString("comments"));
        ((RetailerStockItem) viewHolder).comments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                retailerStocks.get(viewHolder.getAdapterPosition()).put("comments",
                        ((RetailerStockItem) viewHolder).comments.getText());
            }
        });
        ((RetailerStockItem) viewHolder).delete.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Removes by the current position, then setData rebinds every row so each holder's
                // position matches the shortened list.
                retailerStocks.remove(viewHolder.getAdapterPosition());
                setData(retailerStocks);
            }
        });


        // A stored value of N/A is shown as it is. Any other batch_date is converted from the
        // storage day format to the display day format, the same pair showDayPicker reads and
        // writes.
        if (retailerStocks.get(position).hasField("batch_date")
                && retailerStocks.get(position).getString("batch_date").equalsIgnoreCase("N/A")) {
            ((RetailerStockItem) viewHolder).batch_date.setText("N/A");
        } else {
            ((RetailerStockItem) viewHolder).batch_date.setText(OEDate.convertToDisplayDate(
                    retailerStocks.get(position).getString("batch_date"), OEDate.androidDayFormat,
                    OEDate.androidDisplayDayFormat));
        }
        try {
            // Checkpoints are offered only when a retailer row is present, it allows merchandise
            // and the checkpoint feature is installed; otherwise the layout is hidden.
            if (this.retailerRow != null && retailerRow.hasField("allow_merchandise") && this.retailerRow.getBoolean("allow_merchandise")
                    && ModulesConfig.IsInstalled("feature_checkpoint_stock", mContext)) {

                ((RetailerStockItem) viewHolder).checkpoint_lyt.setVisibility(View.VISIBLE);
                List<SpinnerObject> spinnerObjects = new ArrayList<>();
                // Choices are the planograms whose partner_id equals retailer_id, each listed by
                // id and name.
                List<OEDataRow> rowList = new PlanogramDB(mContext).selectRaw("partner_id = " + retailer_id);
                for (OEDataRow row : rowList) {
                    spinnerObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                }
                ((RetailerStockItem) viewHolder).checkpoint_spn.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_bold, spinnerObjects));
                ((RetailerStockItem) viewHolder).checkpoint_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The id is stored as text. A Spinner reports its initial selection to its
                        // listener once laid out, so a row without a checkpoint gets the first
                        // planogram's id even if the user never opens the list.
                        retailerStocks.get(viewHolder.getAdapterPosition()).put("checkpoint_id",
                                ((SpinnerObject) ((RetailerStockItem) viewHolder).checkpoint_spn.getSelectedItem()).getId().toString());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // When the row already names a checkpoint, the spinner moves to the entry with
                // that id; an id not in the list leaves the first entry selected.
                if (retailerStocks.get(position).hasField("checkpoint_id")
                        && retailerStocks.get(position).get("checkpoint_id") != null) {
                    int uomId = retailerStocks.get(position).getInt("checkpoint_id");
                    for (SpinnerObject spinnerObject : spinnerObjects) {
                        if (uomId == Integer.parseInt(spinnerObject.getId().toString())) {
                            ((RetailerStockItem) viewHolder).checkpoint_spn.setSelection(spinnerObjects.indexOf(spinnerObject));
                        }
                    }
                }

            } else {
                ((RetailerStockItem) viewHolder).checkpoint_lyt.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            List<SpinnerObject> productUomSpinObjects;
            OEDataRow selectedObject = new OEDataRow();
            int selectedId = 0;
            String domain = "";
            String[] domain_args = new String[0];
            // With a unit on the row, the query lists the other active, non-hidden units of the
            // same category, excluding the row's own unit. The category id is passed as the query
            // argument.
            if (retailerStocks.get(position).hasField("uom_id")) {
                selectedObject = new ProductUomDB(mContext).select(retailerStocks.get(position).getInt("uom_id"));
                selectedId = retailerStocks.get(position).getInt("uom_id");
                domain = "category_id = ? and active = 'true' and hide_in_stock = 'false' " +
                        "and id not in (" + selectedObject.getInt("id") + ")";
                domain_args = new String[1];
                domain_args[0] = "" + selectedObject.getM2ORecord("category_id").getID();

            } else {
                // When the row has no unit, the first active, visible unit becomes the default.
                // The query lists the other active, visible units, excluding the default.
                List<OEDataRow> productUomRows = new ProductUomDB(mContext).selectRaw("active = 'true' and hide_in_stock = 'false'");
                if (productUomRows.size() > 0) {
                    selectedObject = productUomRows.get(0);
                    selectedId = selectedObject.getInt("id");
                }
                domain = "active = 'true' and hide_in_stock = 'false' and id not in (" + selectedId + ")";
            }
            // The query gives only the alternatives; the row's unit, or the default, is appended
            // last. Example: unit 5 in a category with two other active units gives those two
            // followed by 5, so the selection is index 2.
            productUomSpinObjects = new ProductUomDB(mContext)
                    .SelectSpinnerData("id", "name", domain, domain_args, null);
            productUomSpinObjects.add(new SpinnerObject(selectedObject.getInt("id"), selectedObject.getString("name")));

            ((RetailerStockItem) viewHolder).product_uom_spn.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_bold, productUomSpinObjects));
            ((RetailerStockItem) viewHolder).product_uom_spn.setSelection(productUomSpinObjects.size() - 1);
            // Matches selectedId against each entry. Because that entry was appended last, this
            // normally confirms the index already set on the line before.
            for (SpinnerObject uomObject : productUomSpinObjects) {
                if (selectedId == Integer.parseInt(uomObject.getId().toString())) {
                    ((RetailerStockItem) viewHolder).product_uom_spn.setSelection(productUomSpinObjects.indexOf(uomObject));
                }
            }

        } catch (Exception e) {
            // A failed lookup is printed and leaves the unit spinner with whatever adapter it had.
            e.printStackTrace();
        }

        ((RetailerStockItem) viewHolder).product_uom_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes both the numeric unit id under uom_id and its display name under uom into
                // the current row.
                retailerStocks.get(viewHolder.getAdapterPosition()).put("uom_id", Integer.parseInt(
                        ((SpinnerObject) ((RetailerStockItem) viewHolder).product_uom_spn.getSelectedItem()).getId().toString()));
                retailerStocks.get(viewHolder.getAdapterPosition()).put("uom",
                        ((SpinnerObject) ((RetailerStockItem) viewHolder).product_uom_spn.getSelectedItem()).getValue());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        try {
            List<SpinnerObject> spinnerObjects = new ArrayList<>();
            List<OEDataRow> rowList = new ArrayList<>();
            List<OEDataRow> reasonRowList = type.equalsIgnoreCase("p") ?
                    new BeatActivityTypeDB(mContext).selectRaw("action_type IN ('Primary Stock Deviation')")
                    : new BeatActivityTypeDB(mContext).selectRaw("action_type IN ('Stock Deviation')");
            int selectedId = 0;

            // Without a reason_id, selectedId stays 0, so the first reason stays selected unless
            // one has id 0.
            if (retailerStocks.get(position).hasField("reason_id")) {
                selectedId = retailerStocks.get(position).getInt("reason_id");
            }
            for (OEDataRow row : reasonRowList) {
                // Activity types lacking an id or a name are not offered.
                if (row.hasField("id") && row.hasField("name")) {
                    spinnerObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                }
            }

            // With no reasons at all, the reason layout is hidden and the spinner gets no adapter.
            if (spinnerObjects.size() > 0) {
                ((RetailerStockItem) viewHolder).reason_spn.setAdapter(new ArrayAdapter(mContext,
                        R.layout.spinner_item_newui, spinnerObjects));
                for (SpinnerObject reasonObject : spinnerObjects) {
                    if (selectedId == Integer.parseInt(reasonObject.getId().toString())) {
                        ((RetailerStockItem) viewHolder).reason_spn.setSelection(spinnerObjects.indexOf(reasonObject));
                    }
                }
            } else {
                ((RetailerStockItem) viewHolder).reasonLayout.setVisibility(View.GONE);
            }

            ((RetailerStockItem) viewHolder).reason_spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Like the unit spinner, this writes both reason_id as a number and the reason
                    // name into the current row.
                    retailerStocks.get(viewHolder.getAdapterPosition()).put("reason_id", Integer.parseInt(
                            ((SpinnerObject) ((RetailerStockItem) viewHolder).reason_spn.getSelectedItem()).getId().toString()));
                    retailerStocks.get(viewHolder.getAdapterPosition()).put("reason",
                            ((SpinnerObject) ((RetailerStockItem) viewHolder).reason_spn.getSelectedItem()).getValue());

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class RetailerStockItem extends RecyclerView.ViewHolder {

        EditText quantity, comments;
        Spinner product_uom_spn, checkpoint_spn, reason_spn;
        TextView batch_date;
        ImageView delete;
        LinearLayout checkpoint_lyt, reasonLayout;

        RetailerStockItem(View view) {
            super(view);
            quantity = view.findViewById(R.id.quantity);
            comments = view.findViewById(R.id.comments);
            product_uom_spn = view.findViewById(R.id.product_uom_spn);
            batch_date = view.findViewById(R.id.batch_date);
            delete = view.findViewById(R.id.delete);
            checkpoint_spn = view.findViewById(R.id.checkpoint_spn);
            checkpoint_lyt = view.findViewById(R.id.checkpoint_lyt);
            reasonLayout = view.findViewById(R.id.reasonLayout);
            reason_spn = view.findViewById(R.id.reason_spn);
        }

    }

    /**
     * Opens a date picker that starts at today and cannot go past today. The chosen day is first
     * written to the label, then parsed back with the display format and re-formatted with the
     * storage day format into the row's batch_date. position is the row index taken when the label
     * was tapped.
     */
    private void showDayPicker(Context activity, final TextView scheduledate, final int position) {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {

                // Months are zero-based, so selectedMonth 2 picks March from the English month
                // names and the label reads the day, Mar, then the year.
                scheduledate.setText(selectedDay + " "
                        + new DateFormatSymbols(Locale.ENGLISH).getMonths()[selectedMonth].substring(0, 3)
                        + " " + selectedYear);

                String inputDate = scheduledate.getText().toString();
                SimpleDateFormat df_input = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                Date startDate = null;
                try {
                    startDate = df_input.parse(inputDate);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // This storage format is the one onBindViewHolder converts from when it shows the
                // batch date.
                SimpleDateFormat df_output = new SimpleDateFormat(OEDate.androidDayFormat);

                String dateFormatted = df_output.format(startDate);
                retailerStocks.get(position).put("batch_date", dateFormatted);
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                datePickerListener, mYear, mMonth, mDay);
        // No batch date later than today
        datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        datePickerDialog.show();

    }

    /**
     * Replaces the list and redraws every row; the delete handler relies on this to renumber
     * positions.
     */
    public void setData(List<OEDataRow> beats) {
        this.retailerStocks = beats;
        notifyDataSetChanged();
    }
}
