/*
 * Turns a list of OEDataRow records into list rows that summarise each team member's lead figures.
 * For each position, getView builds a new row and shows either the sales-lead block or the
 * plain-lead block, depending on lead_type. It colours a completion percentage by thresholds and
 * fills counts and money totals from whichever fields the row holds. Tapping the row header opens
 * or closes the detail section. The adapter reads dataRows by reference, so it shows the list the
 * constructor was given.
 */
package com.renroza.salesdiary.lead;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.CurrencyHelper;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class LeadsTeamViewAdapter extends BaseAdapter {
    Context mContext;
    List<OEDataRow> dataRows;
    /**
     * Compared case-insensitively with "sale" in getView; any other value picks the plain-lead
     * layout. It must not be null, because equalsIgnoreCase is called on it.
     */
    String lead_type;

    public LeadsTeamViewAdapter(Context context, List<OEDataRow> dataRows,String lead_type) {
        this.mContext = context;
        this.dataRows = dataRows;
        this.lead_type = lead_type;
    }

    @Override
    public int getCount() {
        // The row count follows the backing list; changes to that list show up once the view
        // redraws.
        return dataRows.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final OEDataRow dataRow = dataRows.get(position);
        final ViewHolder holder = new ViewHolder();
        // A new row is inflated on every call and convertView is not reused. Each row therefore
        // gets its own ViewHolder and click listener, with no text left over from another
        // position.
        convertView = layoutInflater.inflate(R.layout.lead_team_view_list_item, null);
        holder.leadData = (LinearLayout) convertView.findViewById(R.id.leadData);
        holder.saleLeadData = (LinearLayout) convertView.findViewById(R.id.saleLeadData);
        holder.dataLayout = (LinearLayout) convertView.findViewById(R.id.dataLayout);
        holder.completedPer = (TextView) convertView.findViewById(R.id.completedPer);
        int totalPer;
        // In sale mode the percentage comes from "sp" and the saleLeadData block is shown; in
        // other modes it comes from "pp" and leadData is shown. The label uses getString and the
        // colour uses getInt of the same field.
        if (lead_type.equalsIgnoreCase("sale")){
            holder.saleLeadData.setVisibility(View.VISIBLE);
            holder.leadData.setVisibility(View.GONE);
            holder.completedPer.setText(dataRow.getString("sp") + "%");
            totalPer = dataRow.getInt("sp");
        }else{
            holder.leadData.setVisibility(View.VISIBLE);
            holder.saleLeadData.setVisibility(View.GONE);
            holder.completedPer.setText(dataRow.getString("pp") + "%");
            totalPer = dataRow.getInt("pp");
        }
        // Colour thresholds: below 50 is pink, 50 to 74 is yellow, and 75 or more is green. For
        // example, 49 gives pink, 50 gives yellow and 75 gives green.
        if (totalPer < 50) {
            holder.completedPer.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
        }else if(totalPer < 75){
            holder.completedPer.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
        }else{
            holder.completedPer.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
        }

        holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.topLayout);
        // The tap toggles only between GONE and VISIBLE; if dataLayout is INVISIBLE, neither
        // branch matches and the tap changes nothing.
        holder.topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.dataLayout.getVisibility() == View.GONE) {
                    holder.dataLayout.setVisibility(View.VISIBLE);
                } else if (holder.dataLayout.getVisibility() == View.VISIBLE) {
                    holder.dataLayout.setVisibility(View.GONE);
                }
            }
        });
        holder.userName = (TextView) convertView.findViewById(R.id.userName);
        holder.totalCount = (TextView) convertView.findViewById(R.id.totalCount);
        holder.visitedCount = (TextView) convertView.findViewById(R.id.visitedCount);
        holder.plannedCount = (TextView) convertView.findViewById(R.id.plannedCount);
        holder.saleOverdue = (TextView) convertView.findViewById(R.id.saleOverdue);
        holder.saleUV = (TextView) convertView.findViewById(R.id.saleUV);
        holder.unplannedCount = (TextView) convertView.findViewById(R.id.unplannedCount);
        holder.overdueCount = (TextView) convertView.findViewById(R.id.overdueCount);
        holder.totalValueTV = (TextView) convertView.findViewById(R.id.totalValue);
        holder.wonValueTV = (TextView) convertView.findViewById(R.id.wonValue);
        holder.alertValueTV = (TextView) convertView.findViewById(R.id.newValue);
        holder.lostValueTV = (TextView) convertView.findViewById(R.id.lostValue);
        holder.totalTV = (TextView) convertView.findViewById(R.id.totalTV);
        holder.wonTV = (TextView) convertView.findViewById(R.id.wonTV);
        holder.lostTV = (TextView) convertView.findViewById(R.id.lostTV);
        holder.newTV = (TextView) convertView.findViewById(R.id.newTV);
        // A missing "new", "won" or "lost" field counts as zero, so the total still adds up. For
        // example, new 100.5 and won 200 with no lost field give 300.5.
        double newV = 0d;
        double wonV = 0d;
        double lostV = 0d;
        double totalValue = 0d;
        if (dataRow.hasField("new")) {
            newV = dataRow.getDouble("new");
        }
        if (dataRow.hasField("won")) {
            wonV = dataRow.getDouble("won");
        }
        if (dataRow.hasField("lost")) {
            lostV = dataRow.getDouble("lost");
        }
        totalValue = newV + wonV + lostV;
        // Each double becomes a string by joining it with "" before CurrencyHelper formats it;
        // 300.5 is passed as "300.5".
        holder.totalValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(totalValue + ""));
        holder.alertValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(newV + ""));
        holder.wonValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(wonV + ""));
        holder.lostValueTV.setText(CurrencyHelper.getTwoDecimalCompactDisplay(lostV + ""));

        // Each count below is written only when its field is present; otherwise the text the
        // layout defines stays, since the row is freshly inflated.
        if (dataRow.hasField("total_count")) {
            holder.totalCount.setText(dataRow.getString("total_count"));
        }
        if (dataRow.hasField("user_name")) {
            holder.userName.setText(dataRow.getString("user_name"));
        }
        if (dataRow.hasField("visited")) {
            holder.visitedCount.setText(dataRow.getString("visited"));
        }
        // Each header label joins a fixed word with its count; for example, a "wc" of 3 gives "Won
        // (3)".
        if (dataRow.hasField("slCount")) {
            holder.totalTV.setText("Total (" + dataRow.getString("slCount") + ")");
        }
        if (dataRow.hasField("wc")) {
            holder.wonTV.setText("Won (" + dataRow.getString("wc") + ")");
        }
        if (dataRow.hasField("lc")) {
            holder.lostTV.setText("Lost (" + dataRow.getString("lc") + ")");
        }
        if (dataRow.hasField("nc")) {
            holder.newTV.setText("New (" + dataRow.getString("nc") + ")");
        }
        if (dataRow.hasField("overdue")) {
            holder.overdueCount.setText(dataRow.getString("overdue"));
        }
        if (dataRow.hasField("sl_overdue")) {
            holder.saleOverdue.setText(dataRow.getString("sl_overdue"));
        }
        if (dataRow.hasField("planned")) {
            holder.plannedCount.setText(dataRow.getString("planned"));
        }
        if (dataRow.hasField("uv")) {
            holder.unplannedCount.setText(dataRow.getString("uv"));
        }
        if (dataRow.hasField("sl_uv")) {
            holder.saleUV.setText(dataRow.getString("sl_uv"));
        }
        return convertView;
    }

    /**
     * Holds the views found in one inflated row. It is not set as a tag; it stays reachable
     * through the click listener that captures it.
     */
    class ViewHolder {
        TextView totalCount;
        TextView userName;
        TextView visitedCount;
        TextView plannedCount;
        TextView unplannedCount;
        TextView overdueCount;
        TextView totalValueTV;
        TextView wonValueTV;
        TextView alertValueTV;
        TextView lostValueTV;
        TextView totalTV;
        TextView wonTV;
        TextView lostTV;
        TextView newTV;
        RelativeLayout topLayout;
        LinearLayout dataLayout;
        TextView completedPer;
        LinearLayout leadData;
        LinearLayout saleLeadData;
        TextView saleOverdue;
        TextView saleUV;
    }
}
