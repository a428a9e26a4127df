/*
 * Shows one card per vertical, each listing the suppliers mapped to it with an editable potential.
 * The constructor and setData group the incoming rows by vertical_id into mappedSuppliers and
 * record each id once, in first-seen order, in mapKeys, so adapter position n binds the vertical
 * mapKeys.get(n). Binding inflates a view for each mapped row and wires a text watcher that writes
 * the typed potential straight into that row, so callers read edits back through getSupplierMaps.
 * The add button opens the address book popup, and its selection replaces the vertical's list in
 * the same map.
 */
package com.renroza.salesdiary.partnercreate;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.addressbook.AddressBookPopup;
import com.renroza.salesdiary.base.BaseListCallBack;
import com.renroza.salesdiary.distributor.DistributorDB;

import in.renroza.base.orm.OEDataRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PartnerVerticalMapV2Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows as passed in, and the only source verticalNameFor reads headings from, so rows added
     * through the popup never change a card's heading.
     */
    private List<OEDataRow> verticalMaps;
    private Context mContext;

    /**
     * Vertical id to its rows. The lists hold the same row objects as verticalMaps, so a potential
     * typed on a row bound from the input is visible through either getter.
     */
    private HashMap<Integer, List<OEDataRow>> mappedSuppliers = new HashMap<Integer, List<OEDataRow>>();
    /**
     * Distinct vertical ids in first-seen order, filled in step with the map's keys so that
     * getItemCount and mapKeys.get(position) agree.
     */
    List<Integer> mapKeys;
    /**
     * Example: rows with vertical_id 5, 3, 5 give mapKeys [5, 3] and a map of 5 to [first, third]
     * and 3 to [second], so two cards. Rows without vertical_id are left out of both.
     */
    public PartnerVerticalMapV2Adapter(List<OEDataRow> verticalMaps, Context mContext) {
        this.verticalMaps = verticalMaps;
        this.mContext = mContext;
        mappedSuppliers = new HashMap<Integer, List<OEDataRow>>();
        mapKeys = new ArrayList<>();
        if (verticalMaps.size() > 0) {
            for (OEDataRow map : verticalMaps) {
                if (map.hasField("vertical_id")) {
                    int currentVID = map.getInt("vertical_id");
                    if (mappedSuppliers.containsKey(currentVID)) {
                        mappedSuppliers.get(currentVID).add(map);
                    } else {
                        List<OEDataRow> suppliers = new ArrayList<>();
                        suppliers.add(map);
                        mappedSuppliers.put(currentVID, suppliers);
                    }

                    if(!mapKeys.contains(currentVID)){
                        mapKeys.add(currentVID);
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem= layoutInflater.inflate(R.layout.multiple_vertical_map_item, parent, false);
        return new PartnerVerticalMapV2Adapter.VerticalItems(listItem);
    }

    public List<OEDataRow> getVerticalMaps() {
        return verticalMaps;
    }

    /**
     * Returns the live map, so potentials typed in the list and lists replaced through the popup
     * show up here.
     */
    public HashMap<Integer, List<OEDataRow>> getSupplierMaps() {
        return mappedSuppliers;
    }

    @Override
    public int getItemCount() {
        // Counts verticals, not rows: the example above yields 2.
        if (mappedSuppliers != null)
            return mappedSuppliers.size();

        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            int currentVertical = 0;
            DistributorDB distributorDB= new DistributorDB(mContext);
            distributorDB.select();
            VerticalItems viewHolder = (VerticalItems) holder;
            if (mapKeys.size() > 0) {
                 // position indexes mapKeys, so cards follow the order in which each vertical
                 // first appears in the input.
                 currentVertical = mapKeys.get(position);
                List<OEDataRow> suppliers = mappedSuppliers.get(currentVertical);
                if (suppliers.size() > 0) {
                    // Clears views left from a recycled holder before adding this vertical's rows;
                    // the constructor, setData and the popup callback each build lists with at
                    // least one row, so this runs on each bind.
                    viewHolder.mappedSuppliersLayout.removeAllViews();
                    for (OEDataRow map : suppliers) {
                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout mappingSupplier = (LinearLayout) inflater.inflate(R.layout.mapped_supplier_list_item, null);

                        // Rows with no supplier_id, or an id of 0 or less, get no view but stay in
                        // the map and are still returned by getSupplierMaps.
                        if (map.hasField("supplier_id") && map.getInt("supplier_id") > 0) {
                            TextView supplierName = (TextView) mappingSupplier.findViewById(R.id.supplierName);
                            EditText potential = (EditText) mappingSupplier.findViewById(R.id.potential);

                            supplierName.setText(map.getString("supplier"));
                            // Set before the listener is added, so showing it writes nothing back.
                            if (map.hasField("potential"))
                                potential.setText(map.getString("potential"));

                            potential.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                // Traces: "12" stores 12; "0" or "-3" parse but fail the test, so
                                // the row keeps its earlier potential; "" or "1.5" make parseInt
                                // throw and store 0.
                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        // Same rule as the rows added through the popup: only a
                                        // positive number is stored, and text that is no number
                                        // sets 0.
                                        if (Integer.parseInt(s.toString()) > 0) {
                                            map.put("potential", Integer.parseInt(s.toString()));
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        map.put("potential", 0);
                                    }
                                }
                            });

                            viewHolder.mappedSuppliersLayout.addView(mappingSupplier);
                        }
                    }
                }
            }

            // Heading comes from the first input row with this vertical_id; the text is null if
            // none has a match.
            viewHolder.verticalName.setText(verticalNameFor(currentVertical));
            // Copied into an effectively final local so the click listener and the popup callback
            // can capture it.
            int finalCurrentVertical = currentVertical;
            // setOnClickListener replaces the listener from any earlier bind, so a recycled holder
            // opens the popup for its current vertical only.
            viewHolder.addMapping.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AddressBookPopup.getInstance(mContext).show(
                                "host", "supplier", false, false,
                                false, "selection", null,
                                new BaseListCallBack() {
                                    @Override
                                    public void onCreateCallBack(List<OEDataRow> data, Bundle setup) {
                                        if (data.size() > 0) {
                                            // Rebuilds the card through the holder captured at
                                            // bind time, in place, without notifying the adapter.
                                            VerticalItems viewHolder = (VerticalItems) holder;
                                            viewHolder.mappedSuppliersLayout.removeAllViews();
                                            // Selected suppliers replace the mapping of this vertical
                                            mappedSuppliers.put(finalCurrentVertical, data);
                                            // Popup rows take their label from name rather than
                                            // supplier and are not filtered on supplier_id, unlike
                                            // rows bound from the input.
                                            for (OEDataRow map : data) {
                                                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                LinearLayout mappingSupplier = (LinearLayout) inflater.inflate(R.layout.mapped_supplier_list_item, null);

                                                TextView supplierName = (TextView) mappingSupplier.findViewById(R.id.supplierName);
                                                EditText potential = (EditText) mappingSupplier.findViewById(R.id.potential);

                                                supplierName.setText(map.getString("name"));

                                                potential.addTextChangedListener(new TextWatcher() {
                                                    @Override
                                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                    }

                                                    @Override
                                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                    }

                                                    @Override
                                                    public void afterTextChanged(Editable s) {
                                                        try {
                                                            if (Integer.parseInt(s.toString()) > 0) {
                                                                map.put("potential", Integer.parseInt(s.toString()));
                                                            }
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                            map.put("potential", 0);
                                                        }
                                                    }
                                                });

                                                viewHolder.mappedSuppliersLayout.addView(mappingSupplier);
                                            }
                                        }
                                    }
                                });
                    } catch (Exception ex) {
                        // Runs on click, outside the bind's try block, so a failure opening the
                        // popup is rethrown unchecked instead of being logged.
                        throw new RuntimeException(ex);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while binding is logged and leaves the card partly filled.
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of the input rows, repeated on each bind; the first match wins.
     */
    private String verticalNameFor(int verticalId) {
        for (OEDataRow row : verticalMaps) {
            if (row.hasField("vertical_id") && row.getInt("vertical_id") == verticalId) {
                return row.getString("vertical");
            }
        }
        return null;
    }

    /**
     * Rebuilds both indexes from scratch exactly as the constructor does, discarding lists
     * replaced through the popup, then redraws every card.
     */
    public void setData(List<OEDataRow> data) {
        verticalMaps = data;
        mappedSuppliers = new HashMap<Integer, List<OEDataRow>>();
        mapKeys = new ArrayList<>();
        if (verticalMaps.size() > 0) {
            for (OEDataRow map : verticalMaps) {
                if (map.hasField("vertical_id")) {
                    int currentVID = map.getInt("vertical_id");
                    if (mappedSuppliers.containsKey(currentVID)) {
                        mappedSuppliers.get(currentVID).add(map);
                    } else {
                        List<OEDataRow> suppliers = new ArrayList<>();
                        suppliers.add(map);
                        mappedSuppliers.put(currentVID, suppliers);
                    }

                    if(!mapKeys.contains(currentVID)){
                        mapKeys.add(currentVID);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the card's heading, add button and the container for supplier views, looked up once
     * per inflated card.
     */
    public class VerticalItems extends RecyclerView.ViewHolder{
        TextView verticalName;
        Button addMapping;
        LinearLayout mappedSuppliersLayout;

        VerticalItems(View v){
            super(v);
            verticalName = (TextView)v.findViewById(R.id.verticalName);
            addMapping = (Button) v.findViewById(R.id.addMapping);
            mappedSuppliersLayout = (LinearLayout) v.findViewById(R.id.mappedSuppliersLayout);
        }
    }

}
