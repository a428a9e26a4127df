/*
 * Turns a list of expense records into list rows. getView looks up the row for a position,
 * inflates a fresh item layout and fills it field by field. It upper-cases the first letter of the
 * expense type and its subtype, colours the status by state, and shows or hides optional parts
 * depending on which fields the record has. Records whose id is below zero get a different
 * background. getCount follows the size of the given list, while getItem and getItemId return
 * fixed values instead of looking anything up.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class ExpenseActivityAdapter extends BaseAdapter {

    Context mContext;
    List<OEDataRow> dataRows;

    public ExpenseActivityAdapter(Context context, List<OEDataRow> rows) {
        mContext = context;
        dataRows = rows;
    }

    @Override
    public int getCount() {

        // dataRows must be non-null; the list is used as given, so changes to it by the caller
        // show up in the count.
        return dataRows.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem always returns null and getItemId always returns 0, so callers must use dataRows
        // directly to find the record for a position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Any exception while binding, such as a missing field or an empty string, is caught, and the
     * partly bound row is returned for that position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Starts as null so the catch path can still return whatever was built before the
        // exception.
        View vi = null;
        try {
            LayoutInflater mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final OEDataRow dataRow = dataRows.get(position);
            ViewHolder holder = new ViewHolder();
            // convertView is never reused: every call inflates a new layout, and the ViewHolder is
            // never stored as a tag, so it only groups lookups within this call.
            vi = mInflater.inflate(R.layout.expense_activity_list_item, null);
            holder.expenseCategory = (TextView) vi
                    .findViewById(R.id.expenseCategory);
            holder.expenseSubCategory = (TextView) vi
                    .findViewById(R.id.expenseSubCategory);
            holder.status = (TextView) vi
                    .findViewById(R.id.status);
            holder.requestedAmount = (TextView) vi
                    .findViewById(R.id.requestedAmount);
            holder.approvedAmount = (TextView) vi
                    .findViewById(R.id.approvedAmount);
            holder.expenseDate = (TextView) vi
                    .findViewById(R.id.expenseDate);
            holder.comments = (TextView) vi
                    .findViewById(R.id.comments);
            holder.commentsLayout = (LinearLayout) vi
                    .findViewById(R.id.commentsLayout);
            holder.expenseName = (TextView) vi
                    .findViewById(R.id.expenseName);
            holder.content_layout = (RelativeLayout) vi
                    .findViewById(R.id.content_layout);
            // An id below zero selects the sd_light_blue background; zero and above selects
            // calendar_bg.
            if (dataRow.getInt("id") < 0) {

                holder.content_layout.setBackgroundColor(mContext.getResources().getColor(R.color.sd_light_blue));
            } else {
                holder.content_layout.setBackgroundColor(mContext.getResources().getColor(R.color.calendar_bg));
            }

            // The category comes from the many-to-one record; browse() gives that linked row,
            // whose exp_type selects which subtype field to read.
            if (dataRow.hasField("expense_line_id")) {

                OEDataRow expenseLineRow = dataRow.getM2ORecord("expense_line_id")
                        .browse();
                String expType = expenseLineRow.getString("exp_type");
                // Only the first character is upper-cased: "travel" becomes "Travel" and "da"
                // becomes "Da"; the rest is kept as stored.
                String str = Character.toString(expType.charAt(0)).toUpperCase()
                        + expType.substring(1);
                holder.expenseCategory.setText(str);
                // travel reads travel_type, stay reads stay_type and da reads da_type, each
                // capitalised the same way and shown after " : "; any other type hides the
                // subcategory view.
                if (expType.equalsIgnoreCase("travel")) {
                    String travelType = Character
                            .toString(
                                    expenseLineRow.getString("travel_type").charAt(0))
                            .toUpperCase()
                            + expenseLineRow.getString("travel_type").substring(1);
                    holder.expenseSubCategory.setText(" : " + travelType);
                } else if (expType.equalsIgnoreCase("stay")) {
                    String stayType = Character
                            .toString(
                                    expenseLineRow.getString("stay_type").charAt(0))
                            .toUpperCase()
                            + expenseLineRow.getString("stay_type").substring(1);

                    holder.expenseSubCategory.setText(" : " + stayType);
                } else if (expType.equalsIgnoreCase("da")) {
                    String daType = Character
                            .toString(expenseLineRow.getString("da_type").charAt(0))
                            .toUpperCase()
                            + expenseLineRow.getString("da_type").substring(1);
                    holder.expenseSubCategory.setText(" : " + daType);
                } else {
                    holder.expenseSubCategory.setVisibility(View.GONE);
                }
            }
            String payment_type = dataRow.getString("state");
            // "processing" is shown as "PROCESSING"; the checks below ignore case, so the
            // upper-cased text still matches.
            payment_type = payment_type.toUpperCase();
            holder.status.setText(payment_type);
            // Processing gets the yellow colour and rejected gets the pink one; every other state,
            // including unknown ones, falls through to green.
            if (payment_type.equalsIgnoreCase("processing")) {
                holder.status.setTextColor(mContext.getResources().getColor(
                        R.color.yellowProgress));
            } else if (payment_type.equalsIgnoreCase("rejected")) {
                holder.status.setTextColor(mContext.getResources().getColor(
                        R.color.pinkProgress));
            } else {
                holder.status.setTextColor(mContext.getResources().getColor(
                        R.color.greenProgress));
            }

            // The label text depends only on whether the field is present, not on its value.
            if (dataRow.hasField("amount"))
                holder.requestedAmount.setText("Requested amount is : "
                        + dataRow.getString("amount"));
            else
                holder.requestedAmount.setText("Amount not requested.");

            if (dataRow.hasField("name"))
                holder.expenseName.setText(dataRow.getString("name"));
            else
                holder.expenseName.setVisibility(View.GONE);

            if (dataRow.hasField("app_amount"))
                holder.approvedAmount.setText("Approved amount is : "
                        + dataRow.getString("app_amount"));
            else
                holder.approvedAmount.setText("Amount not Approved.");
            // Reads state from the record again; only a rejected record hides the approved amount,
            // and every other state shows it.
            if (dataRow.getString("state").equalsIgnoreCase("rejected"))
                holder.approvedAmount.setVisibility(View.GONE);
            else
                holder.approvedAmount.setVisibility(View.VISIBLE);

            // Keeps the text before the first space, so "A B" shows as "A"; the view is then
            // hidden in every case by the next line.
            holder.expenseDate.setText(dataRow.getString("submitted_date")
                    .split(" ")[0]);
            holder.expenseDate.setVisibility(View.GONE);

            // Without a note field the whole comments block is hidden, not just the text.
            if (dataRow.hasField("note")) {
                holder.comments.setText(dataRow.getString("note"));
            } else {
                holder.commentsLayout.setVisibility(View.GONE);
            }
            return vi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; vi is still null if that happened before the layout was
        // inflated.
        return vi;
    }

    /**
     * Groups the views found in one inflated item; a new instance is made for each getView call.
     */
    class ViewHolder {
        TextView requestedAmount, approvedAmount, comments, expenseDate,
                expenseCategory, expenseSubCategory, status,expenseName;
        LinearLayout commentsLayout;
        RelativeLayout content_layout;
    }
}
