/*
 * Shows one grid card per key of a map from key to OEDataRow audit rows, titled with the first
 * row's name and listing counts for draft, completed and processing audits. Keys are copied into
 * an array in the constructor and in setData, and each card's position indexes that array, so card
 * order follows the HashMap's iteration order. Every card opens the same AuditsHome child fragment
 * when tapped, and setData swaps the map and redraws the whole grid.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerAudit.AuditsHome;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.orm.OEDataRow;

import java.util.HashMap;
import java.util.List;

public class AuditGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    HashMap<String, List<OEDataRow>> auditData;
    Context mContext;
    private LayoutInflater inflater = null;

    /**
     * Snapshot of the map's keys; it must be rebuilt whenever auditData changes, or positions
     * would point at stale keys.
     */
    String[] keySet;

    public AuditGridAdapter(Context applicationContext, HashMap<String, List<OEDataRow>> auditsData) {
        this.auditData = auditsData;
        mContext = applicationContext;
        keySet = auditData.keySet().toArray(new String[0]);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_audits, parent, false);
        return new AuditGridItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Fonts are loaded from assets on every bind; the title gets the OpenSans-Bold file and
        // the three status lines the Regular file.
        Typeface fontBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface fontRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        Typeface fontSemiBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        ((AuditGridItem) holder).taskType.setTypeface(fontSemiBold);

        ((AuditGridItem) holder).completedTv.setTypeface(fontRegular);
        ((AuditGridItem) holder).pendingTv.setTypeface(fontRegular);
        ((AuditGridItem) holder).processingTv.setTypeface(fontRegular);

        // Null for a missing key; that, or an empty list, makes the get(0) below throw, and the
        // catch then blanks the card.
        List<OEDataRow> auditsData = auditData.get(keySet[position]);

        try {
            ((AuditGridItem) holder).taskType.setText(auditsData.get(0).getString("name"));

            ((AuditGridItem) holder).pendingLayout.setVisibility(View.GONE);
            ((AuditGridItem) holder).completedLayout.setVisibility(View.GONE);
            ((AuditGridItem) holder).processingLayout.setVisibility(View.GONE);

            // The status rows were all hidden just above so a recycled card keeps none from its
            // last binding. Each row with both status and count shows its matching line, other
            // statuses are ignored, and a repeated status keeps the last count, so draft/3 then
            // draft/5 shows "Pending : 5".
            for (OEDataRow auditsDatum : auditsData) {
                if (auditsDatum.hasField("status") && auditsDatum.hasField("count")) {
                    // Matching ignores case, so "Draft" and "DRAFT" both count as pending.
                    if (auditsDatum.getString("status").equalsIgnoreCase("draft")) {
                        ((AuditGridItem) holder).pendingTv.setText("Pending : " + auditsDatum.getString("count"));
                        ((AuditGridItem) holder).pendingLayout.setVisibility(View.VISIBLE);
                    } else if (auditsDatum.getString("status").equalsIgnoreCase("completed")) {
                        ((AuditGridItem) holder).completedTv.setText("Completed : " + auditsDatum.getString("count"));
                        ((AuditGridItem) holder).completedLayout.setVisibility(View.VISIBLE);
                    } else if (auditsDatum.getString("status").equalsIgnoreCase("processing")) {
                        ((AuditGridItem) holder).processingTv.setText("In-Progress : " + auditsDatum.getString("count"));
                        ((AuditGridItem) holder).processingLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            ((AuditGridItem) holder).grid_item_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No key or row data is passed on, so every card opens AuditsHome with only
                    // allowActivity set to false.
                    Bundle setArguments = new Bundle();
                    setArguments.putBoolean("allowActivity", false);
                    new AppScope(mContext).main().startChildFragment(new AuditsHome(), setArguments, true);
                }
            });
        } catch (Exception e) {
            // Clears the title, status rows and click action so a failed binding shows nothing
            // left from the card's previous use.
            e.printStackTrace();
            ((AuditGridItem) holder).taskType.setText("");
            ((AuditGridItem) holder).pendingLayout.setVisibility(View.GONE);
            ((AuditGridItem) holder).completedLayout.setVisibility(View.GONE);
            ((AuditGridItem) holder).processingLayout.setVisibility(View.GONE);
            ((AuditGridItem) holder).grid_item_layout.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null map gives an empty grid.
        return auditData == null ? 0 : auditData.size();
    }

    public void setData(HashMap<String, List<OEDataRow>> auditData) {
        this.auditData = auditData;
        // On null the old key array is kept, but getItemCount then returns 0 so it is never read.
        if (auditData != null) {
            keySet = auditData.keySet().toArray(new String[0]);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class AuditGridItem extends RecyclerView.ViewHolder {

        TextView taskType, pendingTv, processingTv, completedTv;
        LinearLayout grid_item_layout, completedLayout, processingLayout, pendingLayout;

        AuditGridItem(View itemView) {
            super(itemView);

            taskType = itemView.findViewById(R.id.taskType);

            pendingTv = itemView.findViewById(R.id.pendingTv);
            processingTv = itemView.findViewById(R.id.processingTv);
            completedTv = itemView.findViewById(R.id.completedTv);

            pendingLayout = itemView.findViewById(R.id.pendingLayout);
            processingLayout = itemView.findViewById(R.id.processingLayout);
            completedLayout = itemView.findViewById(R.id.completedLayout);

            grid_item_layout = itemView.findViewById(R.id.grid_item_layout);
        }
    }

}
