/*
 * The rows are the caller's own OEDataRow objects. Toggling a box writes "selected" into the row,
 * and getAssetRows returns that same list, so the caller reads the choices from it. A row with no
 * "selected" field counts as unchecked, so a fresh list starts with every box cleared and, when a
 * reason layout is given, shows it right away.
 */
package com.renroza.salesdiary.asset;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;

import java.util.List;

/**
 * Check list of the partner assets of a bulk request popup. Each row's "selected" flag follows its
 * check box. When a reason layout is given it is shown while any asset is left unchecked, since
 * unchecked assets are rejected with that reason.
 */
public class AssetBulkActionPopupAdapter extends RecyclerView.Adapter<AssetBulkActionPopupAdapter.AssetHolder> {

    List<OEDataRow> assetRows;
    LinearLayout lytReason;

    public AssetBulkActionPopupAdapter(List<OEDataRow> assetRows, LinearLayout lytReason) {
        this.assetRows = assetRows;
        this.lytReason = lytReason;
        // Runs in the constructor so the reason layout matches the starting rows before any box is
        // touched.
        updateReasonLayout();
    }

    @NonNull
    @Override
    public AssetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.asset_bulk_action_item, parent, false);
        return new AssetHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AssetHolder holder, int position) {
        final OEDataRow row = assetRows.get(position);
        holder.txvAssetName.setText(row.getString("partner_asset_name"));
        // The partner is a retailer, a distributor or a project, whichever name the query found.
        String partner = !row.IsFieldEmpty("name") ? row.getString("name")
                : !row.IsFieldEmpty("distributor_name") ? row.getString("distributor_name") : row.getString("project_name");
        // When all three names are empty, project_name is used. If it is null, the text is left
        // blank.
        holder.txvPartner.setText(partner == null ? "" : partner);
        holder.txvReqDate.setText(row.IsFieldEmpty("asset_create_date") ? "" : OEDate.getDisplayDay(row.getString("asset_create_date")));
        // The old listener is removed before setChecked. Otherwise restoring a recycled holder's
        // state would fire the previous row's listener and overwrite that row's flag.
        holder.chkAsset.setOnCheckedChangeListener(null);
        // A missing field reads as unchecked, matching the test in updateReasonLayout.
        holder.chkAsset.setChecked(row.hasField("selected") && row.getBoolean("selected"));
        holder.chkAsset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                row.put("selected", isChecked);
                updateReasonLayout();
            }
        });
    }

    private void updateReasonLayout() {
        if (lytReason == null) {
            return;
        }
        // With no rows this stays false, and the reason layout is hidden.
        boolean anyRejected = false;
        for (OEDataRow row : assetRows) {
            if (!(row.hasField("selected") && row.getBoolean("selected"))) {
                anyRejected = true;
            }
        }
        lytReason.setVisibility(anyRejected ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return assetRows.size();
    }

    public List<OEDataRow> getAssetRows() {
        return assetRows;
    }

    class AssetHolder extends RecyclerView.ViewHolder {
        CheckBox chkAsset;
        TextView txvAssetName, txvPartner, txvReqDate;

        AssetHolder(View view) {
            super(view);
            chkAsset = view.findViewById(R.id.chkAsset);
            txvAssetName = view.findViewById(R.id.txvAssetName);
            txvPartner = view.findViewById(R.id.txvPartner);
            txvReqDate = view.findViewById(R.id.txvReqDate);
        }
    }
}
