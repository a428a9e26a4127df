/*
 * Lists one item per vertical map row, showing the vertical name, a supplier spinner, a salesman
 * spinner and a potential field. User edits are written straight back into the same OEDataRow
 * list, which callers read through getVerticalMaps. Each bind builds the spinner options from the
 * local distributor, user and, when enabled, company tables, and preselects the row's stored ids
 * before attaching listeners. Rows whose vertical is outside the current user's business groups
 * are collapsed and disabled. For visible rows, blockUpdate locks only the two spinners.
 */
package com.renroza.salesdiary.partnercreate;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

public class PartnerVerticalMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is shared with the caller and is changed in place by the spinner and text
     * listeners.
     */
    private List<OEDataRow> verticalMaps;
    private Context mContext;
    /**
     * When true, visible rows keep their supplier and salesman spinners disabled; the potential
     * field stays editable.
     */
    boolean blockUpdate;


    public PartnerVerticalMapAdapter(List<OEDataRow> verticalMaps, Context mContext, boolean blockUpdate) {
        this.verticalMaps = verticalMaps;
        this.mContext = mContext;
        this.blockUpdate = blockUpdate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vertical_map_item, parent, false);

        return new VerticalItems(view);

    }

    public List<OEDataRow> getVerticalMaps() {
        return verticalMaps;
    }

    @Override
    public int getItemCount() {
        if (verticalMaps != null)
            return verticalMaps.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int item_position) {
        try {

            // The spinner options are rebuilt from the local tables on every bind.
            DistributorDB distributorDB = new DistributorDB(mContext);
            List<OEDataRow> distributors = distributorDB.select();

            ResUsersDB resUsersDB = new ResUsersDB(mContext);
            OEDataRow user = resUsersDB.select(Integer.parseInt("" + OEUser.current(mContext).getUserId()));

            List<SpinnerObject> distributorSpinner = new ArrayList<>();
            List<SpinnerObject> salesmanSpinner = new ArrayList<>();


            // Without a stored supplier the id stays 0, which matches the "Not Supplied" entry, so
            // that entry is selected.
            int supplier_id = 0;
            String supplier = "";
            if (verticalMaps.get(item_position).hasField("supplier_id")) {
                supplier_id = verticalMaps.get(item_position).getInt("supplier_id");
                supplier = verticalMaps.get(item_position).getString("supplier");
            }
            int salesman_id = 0;
            String salesman = "";
            if (verticalMaps.get(item_position).hasField("salesman_id")) {
                salesman_id = verticalMaps.get(item_position).getInt("salesman_id");
                salesman = verticalMaps.get(item_position).getString("sname");
            }
            // supplierIds records every id already offered, so the row's stored supplier is only
            // appended when it is not among them.
            List<Integer> supplierIds=new ArrayList<>();

            SpinnerObject distributorObject = new SpinnerObject(0, "Not Supplied");
            distributorSpinner.add(distributorObject);
            for (OEDataRow row : distributors) {
                if (row.hasField("id") && row.hasField("name")) {
                    SpinnerObject supplierObject = new SpinnerObject(row.getInt("id"), row.getString("name"));
                    distributorSpinner.add(supplierObject);
                    supplierIds.add(row.getInt("id"));
                }
            }
            // With the feature installed, companies are offered as suppliers under the id of their
            // partner_id record, with their names capitalised.
            if (ModulesConfig.IsInstalled("feature_company_as_supplier",mContext)) {
                ResCompanyDB resCompanyDB = new ResCompanyDB(mContext);
                List<OEDataRow> companies = resCompanyDB.select();
                if (companies.size() > 0) {
                    for (OEDataRow row : companies) {
                        if (row.hasField("partner_id") && row.hasField("name")) {
                            SpinnerObject supplierObject = new SpinnerObject(row.getM2ORecord("partner_id").getID(), OEDataRow.capitalizeEveryWord(row.getString("name")));
                            distributorSpinner.add(supplierObject);
                            supplierIds.add(row.getM2ORecord("partner_id").getID());
                        }
                    }
                }

            }


            // The salesman list always starts with the current user. The row's stored salesman is
            // added only when it is named and different; for example, a row holding salesman 12
            // shown to user 5 offers both.
            if (user.hasField("id") && user.hasField("user_name")) {
                salesmanSpinner.add(new SpinnerObject(user.getInt("id"), user.getString("user_name")));
            }


            if (salesman_id > 0 && !salesman.equalsIgnoreCase("") && salesman_id!=OEUser.current(mContext).getUserId()) {
                salesmanSpinner.add(new SpinnerObject(salesman_id, salesman));
            }

            // A stored supplier missing from the local lists, such as id 40 with its saved name,
            // is appended so it can still be shown and selected.
            if (supplier_id > 0 && !supplierIds.contains(supplier_id)) {

                    distributorSpinner.add(new SpinnerObject(supplier_id, supplier));

            }

            if (distributorSpinner.size() > 0) {
                ((VerticalItems) holder).supplierSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, distributorSpinner));
                for (SpinnerObject distObject : distributorSpinner) {
                    // The loop selects the entry whose id equals the stored supplier id; with id 0
                    // that is "Not Supplied" at index 0.
                    if (supplier_id == Integer.parseInt(distObject.getId().toString())) {
                        ((VerticalItems) holder).supplierSpinner.setSelection(distributorSpinner.indexOf(distObject));
                    }
                }
            }


            if (salesmanSpinner.size() > 0) {
                ((VerticalItems) holder).userSelectionSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, salesmanSpinner));

                for (SpinnerObject distObject : salesmanSpinner) {
                    // With no stored salesman the id is 0, so no entry matches unless one has id
                    // 0, and the spinner stays on the first entry, the current user.
                    if (salesman_id == Integer.parseInt(distObject.getId().toString())) {
                        ((VerticalItems) holder).userSelectionSpinner.setSelection(salesmanSpinner.indexOf(distObject));
                    }
                }
            }

            ((VerticalItems) holder).supplierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The holder's current adapter position is used rather than item_position,
                    // because a recycled or moved holder can outlive the position it was bound
                    // with. A Spinner also reports its initial selection, so binding alone can
                    // write supplier_id and supplier into the row.
                    verticalMaps.get(holder.getAdapterPosition()).put("supplier_id", Integer.parseInt(((SpinnerObject) ((VerticalItems) holder).supplierSpinner.getSelectedItem()).getId().toString()));
                    verticalMaps.get(holder.getAdapterPosition()).put("supplier", ((SpinnerObject) ((VerticalItems) holder).supplierSpinner.getSelectedItem()).getValue());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ((VerticalItems) holder).userSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The chosen salesman is written as "salesman_id" and "salesman"; bind reads
                    // the name from "sname".
                    verticalMaps.get(holder.getAdapterPosition()).put("salesman_id", Integer.parseInt(((SpinnerObject) ((VerticalItems) holder).userSelectionSpinner.getSelectedItem()).getId().toString()));
                    verticalMaps.get(holder.getAdapterPosition()).put("salesman", ((SpinnerObject) ((VerticalItems) holder).userSelectionSpinner.getSelectedItem()).getValue());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            ((VerticalItems) holder).potential.removeTextChangedListener(((VerticalItems) holder).potentialWatcher);
            ((VerticalItems) holder).potential.addTextChangedListener(((VerticalItems) holder).potentialWatcher = new TextWatcher() {
                // The holder's previous watcher was removed just before this one was added, so a
                // recycled view never has two watchers writing into different rows.
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Every change, including the setText done during bind, writes the whole field
                    // text into the row's "potential".
                    verticalMaps.get(holder.getAdapterPosition()).put("potential", ((VerticalItems) holder).potential.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            // A row without vertical_id uses 0, which hides the row unless the user's business
            // groups contain 0.
            int vertical_id = 0;
            if (verticalMaps.get(item_position).hasField("vertical_id")) {
                vertical_id = verticalMaps.get(item_position).getInt("vertical_id");
            }

            ((VerticalItems) holder).verticalSpinner.setText(verticalMaps.get(item_position).getString("vertical"));

            // When there is no stored potential, the watcher is detached while the field is
            // cleared, so the row does not gain an empty "potential" field just from being shown.
            if (verticalMaps.get(item_position).hasField("potential")) {
                ((VerticalItems) holder).potential.setText(verticalMaps.get(item_position).getString("potential"));
            } else {
                ((VerticalItems) holder).potential.removeTextChangedListener(((VerticalItems) holder).potentialWatcher);
                ((VerticalItems) holder).potential.setText("");
                ((VerticalItems) holder).potential.addTextChangedListener(((VerticalItems) holder).potentialWatcher);
            }

            // Verticals outside the user's business groups are hidden and locked
            if (!OEUser.current(mContext).getBusinessGroupList().contains(vertical_id)) {
                ((VerticalItems) holder).supplierSpinner.setEnabled(false);
                ((VerticalItems) holder).supplierSpinner.setClickable(false);
                ((VerticalItems) holder).userSelectionSpinner.setEnabled(false);
                ((VerticalItems) holder).userSelectionSpinner.setClickable(false);
                ((VerticalItems) holder).potential.setEnabled(false);
                ((VerticalItems) holder).potential.setClickable(false);
                ((VerticalItems) holder).parentItem.setVisibility(View.GONE);

                // Besides GONE, the item gets zero-size layout params so it takes no space in the
                // list.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);

                ((VerticalItems) holder).parentItem.setLayoutParams(param);

            } else {
                ((VerticalItems) holder).parentItem.setVisibility(View.VISIBLE);
                ((VerticalItems) holder).parentItem.setLayoutParams(((VerticalItems) holder).originalParams);
                // The potential field stays editable; only the spinners follow blockUpdate.
                ((VerticalItems) holder).potential.setEnabled(true);
                ((VerticalItems) holder).potential.setClickable(true);
                // The visible branch first restores originalParams, because a recycled holder may
                // have been collapsed for an earlier row.
                if (blockUpdate) {
                    ((VerticalItems) holder).supplierSpinner.setEnabled(false);
                    ((VerticalItems) holder).supplierSpinner.setClickable(false);
                    ((VerticalItems) holder).userSelectionSpinner.setEnabled(false);
                    ((VerticalItems) holder).userSelectionSpinner.setClickable(false);

                } else {
                    ((VerticalItems) holder).supplierSpinner.setEnabled(true);
                    ((VerticalItems) holder).supplierSpinner.setClickable(true);
                    ((VerticalItems) holder).userSelectionSpinner.setEnabled(true);
                    ((VerticalItems) holder).userSelectionSpinner.setClickable(true);
                }
            }


        } catch (Exception e) {
            // A failure anywhere in binding is printed, and the row is left partly bound.
            e.printStackTrace();
        }

    }


    /**
     * Replaces the list and redraws every item; later listener writes go into the new list.
     */
    public void setData(List<OEDataRow> verticalMaps) {
        this.verticalMaps = verticalMaps;

        PartnerVerticalMapAdapter.this.notifyDataSetChanged();
    }


    /**
     * Holds one item's views. potentialWatcher is kept so the next bind can remove it.
     */
    public class VerticalItems extends RecyclerView.ViewHolder {
        Spinner supplierSpinner;
        TextView verticalSpinner;
        Spinner userSelectionSpinner;
        LinearLayout parentItem;
        EditText potential;
        TextWatcher potentialWatcher;
        /**
         * Captured in the constructor, before any bind can set zero-size params, so it always
         * holds the layout's own params.
         */
        ViewGroup.LayoutParams originalParams;


        VerticalItems(View itemView) {
            super(itemView);
            supplierSpinner = itemView.findViewById(R.id.supplierSpinner);
            verticalSpinner = itemView.findViewById(R.id.verticalSpinner);
            userSelectionSpinner = itemView.findViewById(R.id.userSelectionSpinner);
            parentItem = itemView.findViewById(R.id.parentItem);
            potential = itemView.findViewById(R.id.potential);
            originalParams = parentItem.getLayoutParams();

        }
    }
}
