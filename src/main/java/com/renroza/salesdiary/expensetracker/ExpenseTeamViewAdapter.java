/*
 * Adapts a list of aggregated expense rows into list-item cards, one per row. Each card is
 * labelled either with a salesman's user name, looked up through ResUsersDB by salesman_id, or
 * with the row's expense_date reformatted, depending on the displayType given at construction. The
 * card then shows the approved and requested totals, the draft, pending and cancelled counts, and
 * eight per-category totals, all read as strings from the row. Only getCount and getView read the
 * row list; getItem and getItemId return fixed values.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExpenseTeamViewAdapter extends BaseAdapter {

    Context mContext;
    List<OEDataRow> dataRows;
    /**
     * Compared case-insensitively with "user" in getView, and any other value selects the date
     * label. A null value throws inside the outer try of getView, so none of the card's fields get
     * set.
     */
    String displayType;
    public ExpenseTeamViewAdapter(Context mContext, List<OEDataRow> dataRows, String displayType) {
        this.mContext = mContext;
        this.dataRows = dataRows;
        this.displayType = displayType;
    }

    @Override
    public int getCount() {
        // The count comes from the list passed to the constructor, so changes made to that same
        // list object are reflected the next time the count is asked for.
        return this.dataRows.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater mLayoutInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final OEDataRow dataRow = dataRows.get(position);
        ViewHolder holder = new ViewHolder();
        // Each call inflates a fresh row and overwrites the incoming view, so the holder fields
        // below belong to this call only.
        view = mLayoutInflator.inflate(R.layout.expense_team_view_list_item, null);
        holder.salesmanName = view.findViewById(R.id.salesmanName);
        holder.topLayout = view.findViewById(R.id.topLayout);
        holder.approvedAmount = view.findViewById(R.id.approvedAmount);
        holder.requestedAmount = view.findViewById(R.id.requestedAmount);
        holder.teamItemCard = view.findViewById(R.id.teamItemCard);
        holder.rejectedCount = view.findViewById(R.id.rejectedCount);
        holder.waitingCount = view.findViewById(R.id.waitingCount);
        holder.requestedCount = view.findViewById(R.id.requestedCount);
        holder.requestedTV = view.findViewById(R.id.requestedTV);
        holder.totalTA = view.findViewById(R.id.totalTA);
        holder.totalDA = view.findViewById(R.id.totalDA);
        holder.totalSA = view.findViewById(R.id.totalSA);
        holder.totalOthers = view.findViewById(R.id.totalOthers);
        holder.totalTALayout = view.findViewById(R.id.totalTALayout);
        holder.totalDALayout = view.findViewById(R.id.totalDALayout);
        holder.totalSALayout = view.findViewById(R.id.totalSALayout);
        holder.totalOthersLayout = view.findViewById(R.id.totalOthersLayout);
        holder.totalScheme = view.findViewById(R.id.totalScheme);
        holder.totalDamage = view.findViewById(R.id.totalDamage);
        holder.totalVenue = view.findViewById(R.id.totalVenue);
        holder.totalGift = view.findViewById(R.id.totalGift);
        holder.totalSchemeLayout = view.findViewById(R.id.totalSchemeLayout);
        holder.totalDamageLayout = view.findViewById(R.id.totalDamageLayout);
        holder.totalVenueLayout = view.findViewById(R.id.totalVenueLayout);
        holder.totalGiftLayout = view.findViewById(R.id.totalGiftLayout);
        // Any exception in this block, such as a null user row or a non-numeric amount string,
        // stops the remaining fields from being set. Those fields keep whatever the layout
        // defines, and the partly filled view is still returned.
        try {

            if(displayType.equalsIgnoreCase("user"))
            {
                int salesmanID = dataRow.getInt("salesman_id");
                ResUsersDB userDB = new ResUsersDB(mContext);
                // select returns the user row for this id, and its user_name becomes the card
                // label.
                OEDataRow row = userDB.select(salesmanID);
                holder.salesmanName.setText(row.getString("user_name"));
            }
            else{
                try
                {
                    String wDate = dataRow.getString("expense_date");

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                    // Only the text before the first space is parsed, so a value with a time part
                    // after a space still parses as a yyyy-MM-dd date. The output shows a
                    // two-digit day, the short English month name, a four-digit year and the full
                    // weekday name.
                    Date oneWayTripDate = format.parse(wDate.split(" ")[0]);

                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy EEEE", Locale.ENGLISH);
                    String date = outputFormat.format(oneWayTripDate);

                    holder.salesmanName.setText(date);
                }
                catch (Exception e)
                {
                    // Date failures are caught here rather than by the outer catch, so a bad date
                    // still lets the amounts and counts below be filled.
                    holder.salesmanName.setText("Date Error");
                    e.printStackTrace();
                }
            }
            // The approved total is shown as its raw string. The requested total is parsed with
            // BigDecimal and cut to a whole number by longValue before formatting: "1234.99"
            // becomes 1234, so the fraction is dropped, not rounded.
            holder.approvedAmount.setText(dataRow.getString("totalApprovedAmount"));
            holder.requestedAmount.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(dataRow.getString("totalAmount")).longValue()));
            holder.requestedCount.setText(dataRow.getString("drafts"));
            holder.waitingCount.setText(dataRow.getString("pending"));
            holder.rejectedCount.setText(dataRow.getString("cancelled"));
            // Every category total follows this pattern. Only the exact string "0" is shown
            // directly as "0". Any other value, including "0.0", goes through BigDecimal,
            // longValue truncation and the compact formatter, so "0.0" reaches the formatter as 0.
            if(!dataRow.getString("totalTA").equalsIgnoreCase("0")) {
                holder.totalTA.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(dataRow.getString("totalTA")).longValue()));
            }
            else
                holder.totalTA.setText("0");
            if(!dataRow.getString("totalDA").equalsIgnoreCase("0")) {
                holder.totalDA.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(dataRow.getString("totalDA")).longValue()));
            }

            else
                holder.totalDA.setText("0");
            if(!dataRow.getString("totalSA").equalsIgnoreCase("0")) {
                holder.totalSA.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(dataRow.getString("totalSA")).longValue()));
            }

            else
                holder.totalSA.setText("0");
            if(!dataRow.getString("totalOthers").equalsIgnoreCase("0")) {
                holder.totalOthers.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(dataRow.getString("totalOthers")).longValue()));

            }

            else
                holder.totalOthers.setText("0");
            if(!dataRow.getString("totalScheme").equalsIgnoreCase("0")) {
                holder.totalScheme.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(dataRow.getString("totalScheme")).longValue()));

            }

            else
                holder.totalScheme.setText("0");
            if(!dataRow.getString("totalDamage").equalsIgnoreCase("0")) {
                holder.totalDamage.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(dataRow.getString("totalDamage")).longValue()));
            }

            else
                holder.totalDamage.setText("0");
            if(!dataRow.getString("totalVenue").equalsIgnoreCase("0")) {
                holder.totalVenue.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(dataRow.getString("totalVenue")).longValue()));
            }

            else
                holder.totalVenue.setText("0");
            if(!dataRow.getString("totalGift").equalsIgnoreCase("0")) {
                holder.totalGift.setText(CurrencyHelper.getTwoDecimalCompactDisplay(new BigDecimal(dataRow.getString("totalGift")).longValue()));
            }
            else
                holder.totalGift.setText("0");



        } catch (Exception e) {
            e.printStackTrace();
        }



        return view;
    }

    /**
     * Holds the card's views for one getView call. The layout, card and requestedTV fields are
     * looked up but never changed in getView.
     */
    class ViewHolder {
        TextView salesmanName, approvedAmount, requestedAmount, rejectedCount, waitingCount,
                requestedCount, requestedTV, totalTA, totalDA, totalSA, totalOthers, totalScheme,
                totalDamage, totalVenue, totalGift;
        LinearLayout totalTALayout, totalDALayout, totalSALayout, totalOthersLayout,
                totalSchemeLayout,totalDamageLayout, totalVenueLayout, totalGiftLayout,
                topLayout;
        CardView teamItemCard;


    }
}
