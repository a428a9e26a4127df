/*
 * Third page of the product-creation flow: fills a distributor spinner and a territory spinner
 * from their local tables and copies each selection's id into static fields of CreateProductMain.
 */
package com.renroza.salesdiary.products;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class CreateProductFrag3 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.new_product_thirdlayout,container,false);
        final Spinner dist_spinner = view.findViewById(R.id.newproduct_dist_spinner);
        // One try covers both loads; if the distributor load throws, the territory spinner is left
        // without data or a listener, and the view is still returned.
        try {
            List<SpinnerObject> distributorVals = getDistributorValues();
            ArrayAdapter<SpinnerObject> distadapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_custom_layout, distributorVals);
            dist_spinner.setAdapter(distadapter);
            final Spinner territoryspinner = view.findViewById(R.id.newproduct_territory_spinner);
            List<SpinnerObject> territoryVals = getTerritoryValues();
            ArrayAdapter<SpinnerObject> territorayadapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_custom_layout, territoryVals);
            territoryspinner.setAdapter(territorayadapter);
            // Stores the chosen distributor's id in CreateProductMain.distributor_id; the Integer
            // cast matches the getInt ids built by getDistributorValues. The first selection is
            // also reported once the adapter has rows.
            dist_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CreateProductMain.distributor_id = (Integer) ((SpinnerObject) dist_spinner.getSelectedItem()).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Same for territories, writing CreateProductMain.territory_id.
            territoryspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CreateProductMain.territory_id = (Integer) ((SpinnerObject) territoryspinner.getSelectedItem()).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Returns a new list on each call, one SpinnerObject per distributor row with its id and name;
     * an empty table gives an empty list and an empty spinner.
     */
    public List<SpinnerObject> getDistributorValues() throws Exception {
        List<OEDataRow> distributorsRows = new DistributorDB(MainActivity.mContext).select();
        List<SpinnerObject> distributorsValues = new ArrayList<>();
        for (OEDataRow row : distributorsRows){
            distributorsValues.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
        }
        return distributorsValues;
    }

    /**
     * Same conversion for the territory table, also into a fresh list.
     */
    public List<SpinnerObject> getTerritoryValues() throws Exception {
        List<OEDataRow> territoryRows = new ResTerritoryDB(MainActivity.mContext).select();
        List<SpinnerObject> territoryValues = new ArrayList<>();
        for (OEDataRow row : territoryRows){
            territoryValues.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
        }
        return territoryValues;

    }
}
