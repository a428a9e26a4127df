/*
 * Shows the batch rows of one order item, each an `OEDataRow` holding a quantity and a batch date,
 * and writes edits straight back into those same row objects. Callers read the edited rows through
 * `getBatchData`. Typing changes "qty", the date picker writes "batch_date" in `androidDayFormat`,
 * and delete removes the row and redraws the list through `setData`. The `editable` flag decides
 * whether the delete, scan and date controls work or whether each row is read-only.
 */
package com.renroza.salesdiary.combo_cart;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.PartnerAssetList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BatchPopupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list itself, not a copy, so deletes and edits here change the caller's data.
     */
    private List<OEDataRow> batchData;
    private Context mContext;
    private int order_item_id;
    /**
     * Read on every bind. False hides delete and scan, disables the quantity field and removes the
     * date click.
     */
    boolean editable;

    public BatchPopupAdapter(List<OEDataRow> data, Context mContext, int order_item_id, boolean editalbe) {
        this.batchData = data;
        this.mContext = mContext;
        this.order_item_id = order_item_id;
        editable = editalbe;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.batch_popup_listitem,
                parent, false);
        return new BatchItem(view);
    }

    public List<OEDataRow> getBatchData() {
        return batchData;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (batchData != null) {
            return batchData.size();
        } else
            return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        final BatchItem batchItem = (BatchItem) holder;

        // Reset on every bind because holders are recycled. The read-only branch below hides it
        // again.
        batchItem.delete.setVisibility(View.VISIBLE);
        // Only the last row requests focus, so the quantity of the final batch is ready for
        // typing.
        if (batchData.size() - 1 == position) {
            batchItem.quantity.requestFocus();
        }

        // Missing, zero or negative quantities display as 0. Positive ones go through
        // `MathHelper.round` with 2 places.
        if (batchData.get(position).hasField("qty") && batchData.get(position).getDouble("qty") > 0) {
            batchItem.quantity.setText("" + MathHelper.round(batchData.get(position).getDouble("qty"), 2));
        } else {
            batchItem.quantity.setText("" + 0);
        }

        // Puts the cursor after the trimmed text so typing appends to the shown value.
        batchItem.quantity.setSelection(batchItem.quantity.getText().toString().trim().length());

        batchItem.quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Looks up the holder's current position at edit time, since deletes can shift
                // rows after binding. The value stored is the field's `Editable` text, not a
                // parsed number.
                int position = holder.getAdapterPosition();
                batchData.get(position).put("qty", batchItem.quantity.getText());
            }
        });

        batchItem.delete.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Removes by the holder's current position, then `setData` redraws every row so
                // the positions stay consistent.
                batchData.remove(holder.getAdapterPosition());
                setData(batchData);

            }
        });
        batchItem.barCodeScanner.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Starts the scan through `PartnerAssetList` with an `AppScope` built from this
                // adapter's context.
                PartnerAssetList.startScan(new AppScope(mContext));
            }
        });
        if (!editable) {
            batchItem.barCodeScanner.setVisibility(View.GONE);
            batchItem.delete.setVisibility(View.GONE);
            disableEditText(batchItem.quantity);
            batchItem.batch_date.setOnClickListener(null);
        } else {
            batchItem.batch_date.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {

                    showDayPicker(mContext, batchItem.batch_date, holder.getAdapterPosition());
                }
            });
        }

        // A "N/A" date, in any letter case, is shown literally. Any other value is converted from
        // the stored `androidDayFormat` to `androidDisplayDayFormat`.
        if (batchData.get(position).hasField("batch_date") && batchData.get(position).getString("batch_date").equalsIgnoreCase("N/A")) {
            batchItem.batch_date.setText("N/A");

        } else {
            batchItem.batch_date.setText(OEDate.convertToDisplayDate(batchData.get(position).getString("batch_date"), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
        }

    }

    /**
     * Opens a picker at today and forbids later days. On selection it sets the display text, then
     * parses that same text back to produce the stored value. The position is the one captured
     * when the date was clicked.
     */
    private void showDayPicker(final Context context, final TextView scheduledate, final int position) {
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                // The month index is zero-based. For example, day 5 and month index 2 give "5 Mar
                // " followed by the year.
                scheduledate.setText(i2 + " " + new DateFormatSymbols(Locale.ENGLISH).getMonths()[i1].substring(0, 3) + " " + i);
                String selectedDate = scheduledate.getText().toString();

                SimpleDateFormat simpledateformat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                Date date = null;
                try {
                    // Parses with `androidDisplayDayFormat` in English, the same locale used to
                    // build the month name above.
                    date = simpledateformat.parse(selectedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Stores the date in `androidDayFormat`, the format `onBindViewHolder` reads back.
                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                String dobFinalString = sdf.format(date);
                batchData.get(position).put("batch_date", dobFinalString);

            }
        };

        DatePickerDialog dpd = new DatePickerDialog(context, mDateSetListener, mYear, mMonth,
                mDay);
        // The limit is the current moment, so no future batch date can be chosen.
        dpd.getDatePicker().setMaxDate(c.getTimeInMillis());
        dpd.show();
    }


    /**
     * Replaces the list reference and redraws every row rather than only the changed item.
     */
    public void setData(List<OEDataRow> data) {
        this.batchData = data;
        notifyDataSetChanged();
    }

    /**
     * Holds the quantity field, date label and delete and scan icons for one row.
     */
    public class BatchItem extends RecyclerView.ViewHolder {
        EditText quantity;
        TextView batch_date;
        ImageView delete, barCodeScanner;

        BatchItem(View itemView) {
            super(itemView);

            quantity = (EditText) itemView.findViewById(R.id.quantity);
            batch_date = (TextView) itemView.findViewById(R.id.batch_date);
            delete = (ImageView) itemView.findViewById(R.id.delete);
            barCodeScanner = (ImageView) itemView.findViewById(R.id.barCodeScanner);
        }
    }

    /**
     * Blocks focus, input, cursor and key handling together, and clears the background so the
     * field looks like plain text.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }
}
