package com.renroza.salesdiary.lead;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.PartnerTypeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.partnercreate.PartnerVerticalMapAdapter;

import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeadCreateStage1 extends BaseFragment implements LocationPicker.LocationPickerListener {


    // POTENTIAL
    EditText potential;

    /**
     * Static, so the mappings are shared by every instance of this fragment. createMapping appends
     * to this list and the OK button replaces it.
     */
    static List<OEDataRow> verticalMappingList = new ArrayList<>();
    /**
     * Static and shared like the mapping list. createMapping and the popup read its "param_json"
     * field as a JSON object.
     */
    static OEDataRow existingRetailerRow = new OEDataRow();

    // Vertical Maps
    TextView noVerticalsMapped;
    LinearLayout verticalMapsLayout;

    boolean verifedSource = false;
    boolean editFlow = false;

    private void showVerticalMappingPopup(Context mContext) {
        final LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.vertical_mapping_popup, null);


        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button okButton = (Button) customView.findViewById(R.id.okNumButton);

        // Copy the current mappings for the adapter
        List<OEDataRow> mapList = new ArrayList<>();
        // The adapter gets its own copy, so edits in the popup reach the shared list only when OK
        // reads them back.
        if (verticalMappingList.size()>0) {
            mapList.addAll(verticalMappingList);
        }

        boolean disableVertical = false;
        // Verticals are locked only for a verified source whose "param_json" already lists at
        // least one vertical. A missing or unparsable "param_json" leaves config_json empty, so
        // nothing is locked.
        if (verifedSource) {
            // Check if mapping is available
            JSONObject config_json = new JSONObject();
            if (existingRetailerRow.hasField("param_json")) {
                try {
                    config_json = new JSONObject(existingRetailerRow.getString("param_json"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (config_json.has("verticals")) {
                try {
                    if (config_json.getJSONArray("verticals").length()>0) {
                        disableVertical = true;
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        RecyclerView verticalListView = customView.findViewById(R.id.verticals_list);
        PartnerVerticalMapAdapter pvmaAdapter = new PartnerVerticalMapAdapter(mapList,mContext,disableVertical);
        verticalListView.setAdapter(pvmaAdapter);
        verticalListView.setHasFixedSize(true);
        verticalListView.setNestedScrollingEnabled(false);
        pvmaAdapter.notifyDataSetChanged();
        verticalListView.setLayoutManager(new LinearLayoutManager(mContext));

        // Create Mapping Row
        if (pvmaAdapter.getVerticalMaps().size()==0) {
            createMapping();
            // createMapping appended to the shared list, so here the adapter holds that list
            // itself rather than a copy.
            pvmaAdapter.setData(verticalMappingList);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read the mappings back from the adapter
                verticalMappingList = pvmaAdapter.getVerticalMaps();
                if (verticalMappingList.size()>0) {
                    noVerticalsMapped.setVisibility(View.GONE);  // Hide
                    verticalMapsLayout.removeAllViews();
                    for (OEDataRow m : verticalMappingList) {
                        // Only rows with a supplier chosen are rendered. Default rows keep
                        // supplier_id 0 and are skipped.
                        if (m.hasField("supplier_id") && m.getInt("supplier_id") > 0) {
                            // add to layout
                            // Inflate the layout
                            final LayoutInflater layInflater = (LayoutInflater) mContext
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            LinearLayout customLayout = (LinearLayout) layInflater.inflate(R.layout.vertical_map_list_item, null);

                            TextView supplierName = customLayout.findViewById(R.id.supplierName);
                            TextView verticalName = customLayout.findViewById(R.id.verticalName);
                            // This local shadows the potential field of the fragment.
                            TextView potential = customLayout.findViewById(R.id.potential);
                            TextView userName = customLayout.findViewById(R.id.userName);

                            if (m.hasField("salesman_id")) {

                                try {
                                    ResUsersDB resUserDB = new ResUsersDB(mContext);
                                    OEDataRow selectedUser = resUserDB.select(m.getInt("salesman_id"));
                                    if (selectedUser!=null) {
                                        userName.setText(selectedUser.getString("user_name"));
                                    }else{
                                        userName.setText("NA");
                                    }
                                } catch (Exception e) {
                                    userName.setText("NA");
                                    throw new RuntimeException(e);
                                }

                            } else {
                                userName.setText("NA");
                            }

                            if (m.hasField("supplier")) {
                                supplierName.setText(m.getString("supplier"));
                            }

                            if (m.hasField("vertical")) {
                                verticalName.setText(m.getString("vertical"));
                            }

                            if (m.hasField("potential")) {
                                potential.setText(m.getString("potential"));
                            }else{
                                potential.setText(m.getString("potential"));
                            }

                            verticalMapsLayout.addView(customLayout);
                        }
                    }
                }else{
                    noVerticalsMapped.setVisibility(View.VISIBLE);  // Show
                }

                // Dismiss
                popupWindow.dismiss();
                // The foreground alpha is reset to 0 on OK, on cancel and in the dismiss listener.
                // Every close path undims the main frame, and repeating the reset does no harm.
                AppScope g = new AppScope(mContext);
                g.main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope g = new AppScope(mContext);
                g.main().mainframe.getForeground().setAlpha(0);
            }
        });
        Button cancelButton = (Button) customView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                AppScope g = new AppScope(mContext);
                g.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }

        });


        // Dim
        AppScope g = new AppScope(mContext);
        // Dims the main frame behind the popup. Every close path sets this back to 0.
        g.main().mainframe.getForeground().setAlpha(220);
        // Must be set before the popup is shown to take effect. It lets views inside the popup
        // take focus and input.
        popupWindow.setFocusable(true);
        // Posted so the popup is shown only after the drawer layout is attached. showAtLocation
        // needs that view's window token.
        g.main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(
                        new AppScope(mContext).main().mDrawerLayout,
                        Gravity.CENTER_VERTICAL,
                        0, 0);
            }
        });
    }

    /**
     * Builds one default row per vertical type, with supplier_id 0 and supplier "Not Set". In the
     * edit flow, rows whose vertical id matches a "bg_id" in "param_json" take their supplier and
     * potential from there. If getVerticalTypes fails, the outer catch stops any further rows.
     */
    private void createMapping() {
        try {
            PartnerTypeDB partnerTypeDB = new PartnerTypeDB(mContext);
            for (OEDataRow vt : partnerTypeDB.getVerticalTypes()) {
                OEDataRow mapping = new OEDataRow();

                mapping.put("supplier_id",0);
                mapping.put("supplier","Not Set");
                mapping.put("vertical_id",vt.getInt("id"));
                mapping.put("vertical",vt.getString("name"));


                // Check from Existing Partners
                if (editFlow && existingRetailerRow.hasField("param_json")) {
                    try {
                        JSONObject configJs =  new JSONObject(existingRetailerRow.getString("param_json"));
                        if (configJs.has("verticals")) {
                            JSONArray verticals = configJs.getJSONArray("verticals");
                            for (int i = 0; i < verticals.length(); i++) {
                                JSONObject vertical = verticals.getJSONObject(i);
                                // equals compares the boxed ids by value. For example, id 5
                                // matches bg_id 5.
                                if (vt.getInt("id").equals(vertical.getInt("bg_id"))) {
                                    if (vertical.has("supplier_id")) {
                                       mapping.put("supplier_id",vertical.getInt("supplier_id"));
                                        DistributorDB ds = new DistributorDB(mContext);
                                        // The supplier_id is stored even when no distributor row
                                        // is found. In that case the name stays "Not Set".
                                        OEDataRow d = ds.select(vertical.getInt("supplier_id"));
                                        if (d!=null && d.hasField("name")) {
                                            mapping.put("supplier",d.getString("name"));
                                        }
                                    }else{
                                        mapping.put("supplier_id",0);
                                        mapping.put("supplier","Not Set");
                                    }

                                    // Config Json Parsing
                                    if (vertical.has("config_json")) {
                                        JSONObject configJson = new JSONObject(vertical.getString("config_json"));
                                        if (configJson.has("potential")) {
                                            mapping.put("potential",configJson.getInt("potential"));
                                        }else{
                                            mapping.put("potential",0);
                                        }
                                    }else{
                                        mapping.put("potential",0);
                                    }


                                }
                            }
                        }
                    }catch (Exception e) {
                        // A parse error here leaves the row partly filled, but it is still added
                        // below. Unmatched rows get no "potential" field at all.
                        e.printStackTrace();
                    }
                }




                // Appends rather than replaces. Calling this while the shared list already holds
                // rows adds a second set.
                verticalMappingList.add(mapping);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
