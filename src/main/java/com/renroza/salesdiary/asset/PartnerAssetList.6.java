package com.renroza.salesdiary.asset;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.beatplan.BeatPlanTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductBrandDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment listing a partner's assets, with the static helpers that configure the asset request or
 * deploy form from each asset's config_json.
 */
public class PartnerAssetList extends BaseTabLayoutFragment {

    /**
     * Static, so one list is shared by every instance of this fragment. It holds the label and
     * typed value of each custom attribute. Each variant selection replaces it, and the text
     * watchers below write into it by index.
     */
    static List<OEDataRow> attributeRows;

    int beatplanid;
    int beatscheduleid;
    private String partner_type;
    String partner_mid;
    OEDataRow partnerRow;
    Bundle bundle;
    private boolean unscheduled_visit;
    private int visitID = 0;

    /**
     * Returns the distinct active competitor brands as spinner items. Ids are row positions from
     * 0, not database ids. A competitor_id of zero or less means every competitor. An empty result
     * gives an empty list.
     */
    private static List<SpinnerObject> getCompetitorProductBrand(Context ctx, int competitor_id) throws Exception {
        List<SpinnerObject>
                brandArray = new ArrayList<>();

        Cursor cursor;
        // Rows where brand is SQL null and rows holding the literal text 'null' are both left out.
        String query = "select distinct(brand) from competitor_product where brand is not null and brand !='null' and active = 'true' ";
        if (competitor_id > 0)
            query += "  and  competitor_id = " + competitor_id;
        cursor = new CompetitorProductDB(ctx).RawQuery(query);

        if (cursor.moveToFirst()) {
            int i = 0;
            do {

                brandArray.add(new SpinnerObject(i, cursor.getString(0)));
                i++;
            }
            while (cursor.moveToNext());

        }
        cursor.close();

        return brandArray;
    }

    /**
     * Same shape as the brand lookup, but for family. This query has no null filter, so a null
     * family can come back as one entry.
     */
    private static List<SpinnerObject> getCompetitorProductFamily(Context ctx, int competitor_id) throws Exception {
        List<SpinnerObject>
                brandArray = new ArrayList<>();

        Cursor cursor;
        String query = "select distinct(family) from competitor_product where active = 'true' ";
        if (competitor_id > 0)
            query += "  and  competitor_id = " + competitor_id;

        cursor = new CompetitorProductDB(ctx).RawQuery(query);
        if (cursor.moveToFirst()) {
            int i = 0;
            do {

                brandArray.add(new SpinnerObject(i, cursor.getString(0)));
                i++;
            }
            while (cursor.moveToNext());

        }
        cursor.close();

        return brandArray;
    }

    /**
     * Category names come through a left join. A competitor product whose categ_id matches no
     * category row gives a null name entry.
     */
    private static List<SpinnerObject> getCompetitorProductCategory(Context ctx, int competitor_id) throws Exception {
        List<SpinnerObject>
                brandArray = new ArrayList<>();

        Cursor cursor;
        String query = "select distinct(pc.name) from competitor_product cp  left join product_category pc on cp.categ_id = pc.id where active = 'true' ";
        if (competitor_id > 0)
            query += "  and  competitor_id = " + competitor_id;

        cursor = new CompetitorProductDB(ctx).RawQuery(query);
        if (cursor.moveToFirst()) {
            int i = 0;
            do {

                brandArray.add(new SpinnerObject(i, cursor.getString(0)));
                i++;
            }
            while (cursor.moveToNext());

        }
        cursor.close();

        return brandArray;
    }

    /**
     * Resets the form for the selected asset, then shows the sections its config_json asks for.
     * With isAssetRequest true, request_tagging_type drives the tagging spinners; otherwise
     * deploy_tagging_type does. Throws if the config JSON is not in the expected shape.
     */
    private static void setSpinner(boolean isAssetRequest, final Context ctx, Spinner spnBrand, Spinner spnAsset, LinearLayout lytBrand, LinearLayout lyt_line_vertical, TextView txv_brand, ModifiedSearchableSpinner spnCategory, ModifiedSearchableSpinner spnTemplate, ModifiedSearchableSpinner spnVertical, ModifiedSearchableSpinner spnProduct, LinearLayout lytVertical, LinearLayout lytCategory, LinearLayout lytProduct, LinearLayout lytTemplate, LinearLayout lytTagging, TextView txvAttribute, LinearLayout lytSerialno, LinearLayout lytCustomAttribute, ModifiedSearchableSpinner spnVariant, TextView txvTemplate, TextView txvProduct, TextView txvCategory, TextView txvVertical, LinearLayout lytVariant, TextView txv_quantity, TextView edt_quantity, LinearLayout line_asset_renewal_period, Spinner spn_asset_renewal_period, LinearLayout line_asset_tenure_start, LinearLayout line_asset_tenure_end, LinearLayout line_asset_renewal_start_date) throws Exception {
        // The asset spinner's selected item id is the sale asset id. A selection must exist before
        // this is called.
        OEDataRow assetRow = new SaleAssetDB(ctx).select(((int) ((SpinnerObject) spnAsset.getSelectedItem()).getId()));
        // Hide every tagging section first, so only the types listed in the config become visible
        // below.
        lytVertical.setVisibility(View.GONE);
        lytCategory.setVisibility(View.GONE);
        lytProduct.setVisibility(View.GONE);
        lytTemplate.setVisibility(View.GONE);
        lytBrand.setVisibility(View.GONE);
        lytTagging.setVisibility(View.GONE);

        if (ModulesConfig.IsInstalled("feature_disable_manual_entry_asset_name", ctx)) {
            lyt_line_vertical.setVisibility(View.GONE);
        } else
            lyt_line_vertical.setVisibility(View.VISIBLE);

        txvAttribute.setText("Attribute");
        if (assetRow.hasField("allow_serial_no") && assetRow.getBoolean("allow_serial_no")) {
            lytSerialno.setVisibility(View.VISIBLE);
        } else {
            lytSerialno.setVisibility(View.GONE);
        }
        // Only the first entry of "variants" is used for the label and the choices. An empty
        // variants array makes getJSONObject(0) throw, and the exception leaves this method.
        if (assetRow.hasField("config_json") && assetRow.getJSON("config_json").has("variants")) {

            JSONArray varJs = assetRow.getJSON("config_json").getJSONArray("variants");
            txvAttribute.setText(assetRow.getJSON("config_json").getJSONArray("variants").getJSONObject(0).getString("label"));
            JSONArray varsJs = varJs.getJSONObject(0).getJSONArray("values");
            List<String> sArray = new ArrayList<>();
            // Position 0 is a prompt, so position i (i >= 1) maps to values[i - 1].
            sArray.add("Select Type");
            for (int i = 0; i < varsJs.length(); i++) {

                // Each values object becomes one entry of " key:value" pairs in key order. For
                // example, {"size":"L","color":"red"} gives " size:L color:red", with a leading
                // space.
                Iterator<String> arrValues = varsJs.getJSONObject(i).keys();
                StringBuilder builder = new StringBuilder();
                while (arrValues.hasNext()) {
                    String key = arrValues.next();
                    String Value = varsJs.getJSONObject(i).getString(key);
                    builder.append(" " + key + ":" + Value);
                }
                sArray.add(String.valueOf(builder));
            }
            // Ids equal list positions, counting from the prompt at 0.
            final List<SpinnerObject> variantsObj = new ArrayList<>();
            int varCount = 0;
            for (int j = 0; j < sArray.size(); j++) {
                SpinnerObject var = new SpinnerObject(varCount, sArray.get(j));
                variantsObj.add(var);
                varCount = varCount + 1;
            }

            boolean disable_custom = false;
            if (assetRow.getJSON("config_json").has("disable_custom")) {
                if (assetRow.getJSON("config_json").getBoolean("disable_custom")) {
                    disable_custom = true;
                }
            }
            if (assetRow.hasField("config_json")) {
                if (assetRow.getJSON("config_json").has("attributes") && !disable_custom) {
                    // The Custom entry's id is sArray.size(), which is also its position. For
                    // example, two values give ids 0 to 2, and Custom gets 3.
                    SpinnerObject so = new SpinnerObject(sArray.size(), "Custom");
                    variantsObj.add(so);
                }
            }

            ArrayAdapter<SpinnerObject> variantsSpinner = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, variantsObj);
            spnVariant.setAdapter(variantsSpinner);
            spnVariant.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                    // Custom is recognised by its display text. Built variant entries start with a
                    // space, so they never equal it.
                    if (variantsObj.get(pos).getValue().equalsIgnoreCase("Custom")) {
                        if (assetRow.hasField("config_json") && assetRow.getJSON("config_json").has("attributes")) {
                            try {
                                JSONArray jsonArray = assetRow.getJSON("config_json").getJSONArray("attributes");
                                // Each attribute entry is used as a label, with an empty value
                                // until the user types.
                                attributeRows = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    OEDataRow oeDataRow = new OEDataRow();
                                    oeDataRow.put("label", jsonArray.get(i));
                                    oeDataRow.put("value", "");
                                    attributeRows.add(oeDataRow);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            attributeRows = new ArrayList<>();
                        }
                    } else {
                        // Choosing the prompt or a fixed variant clears any custom attributes, so
                        // none are carried over.
                        attributeRows = new ArrayList<>();
                    }

                    // Old attribute rows are removed before re-inflating, so that switching
                    // selections does not stack duplicate fields.
                    lytCustomAttribute.removeAllViews();

                    for (int i = 0; i < attributeRows.size(); i++) {
                        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View headerView = inflater.inflate(R.layout.asset_attribute_listitem, null);
                        TextView attType = (TextView) headerView.findViewById(R.id.txvLabel);
                        EditText attValue = (EditText) headerView.findViewById(R.id.value);
                        // An empty label keeps the layout's default label text.
                        if (attributeRows.size() > 0 && attributeRows.get(i).hasField("label") && !attributeRows.get(i).getString("label").equalsIgnoreCase("")) {
                            attType.setText(attributeRows.get(i).getString("label"));
                        }
                        // Each watcher writes only to the row at the position captured here, so
                        // the field order must match attributeRows.
                        int finalI1 = i;
                        attValue.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                // The whole current text replaces the stored value on every
                                // change.
                                attributeRows.get(finalI1).put("value", attValue.getText().toString());
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });
                        lytCustomAttribute.addView(headerView);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            lytVariant.setVisibility(View.VISIBLE);
            // A variant-based asset always shows the tagging area, even if no tagging type is
            // configured.
            lytTagging.setVisibility(View.VISIBLE);
        } else {
            lytVariant.setVisibility(View.GONE);
        }


        if (isAssetRequest) {
            if (assetRow.hasField("config_json") && assetRow.getJSON("config_json").has("request_tagging_type")) {
                lytTagging.setVisibility(View.VISIBLE);
                JSONArray jsonArray = assetRow.getJSON("config_json").getJSONArray("request_tagging_type");
                // Entries with an unknown type are ignored. If a type appears twice, the later
                // entry's label and adapter replace the earlier ones.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject type = jsonArray.getJSONObject(i);
                    String label = type.getString("label");
                    String tag_type = type.getString("type");
                    if (tag_type.equalsIgnoreCase("brand")) {
                        List<OEDataRow> ssoIDArray = new ProductBrandDB(ctx).select();
                        txv_brand.setText(label);
                        // The section stays hidden when its master table has no rows, even though
                        // the config lists it.
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnBrand.setAdapter(sadsa);

                            lytBrand.setVisibility(View.VISIBLE);
                        } else
                            lytBrand.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("template")) {
                        List<OEDataRow> ssoIDArray = new ProductTemplateDB(ctx).select();
                        txvTemplate.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnTemplate.setAdapter(sadsa);

                            lytTemplate.setVisibility(View.VISIBLE);
                        } else
                            lytTemplate.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("product")) {
                        List<OEDataRow> ssoIDArray = new ProductsDB(ctx).select();
                        txvProduct.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnProduct.setAdapter(sadsa);

                            lytProduct.setVisibility(View.VISIBLE);
                        } else
                            lytProduct.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("category")) {
                        List<OEDataRow> ssoIDArray = new ProductCatagoryDB(ctx).select();
                        txvCategory.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnCategory.setAdapter(sadsa);

                            lytCategory.setVisibility(View.VISIBLE);
                        } else
                            lytCategory.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("vertical")) {
                        List<OEDataRow> ssoIDArray = new BeatPlanTypeDB(ctx).select();
                        txvVertical.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnVertical.setAdapter(sadsa);

                            lytVertical.setVisibility(View.VISIBLE);
                        } else
                            lytVertical.setVisibility(View.GONE);

                    }


                }
            } else {
                // No request tagging config leaves all tagging sections hidden. lytTagging keeps
                // whatever the variant block set.
                lytVertical.setVisibility(View.GONE);
                lytCategory.setVisibility(View.GONE);
                lytProduct.setVisibility(View.GONE);
                lytTemplate.setVisibility(View.GONE);
                lytBrand.setVisibility(View.GONE);
            }
        } else {
            if (assetRow.hasField("config_json") && assetRow.getJSON("config_json").has("deploy_tagging_type")) {
                lytTagging.setVisibility(View.VISIBLE);
                // In deploy mode this row is hidden whenever tagging types exist, overriding the
                // feature flag check above.
                lyt_line_vertical.setVisibility(View.GONE);
                JSONArray jsonArray = assetRow.getJSON("config_json").getJSONArray("deploy_tagging_type");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject type = jsonArray.getJSONObject(i);
                    String label = type.getString("label");
                    String tag_type = type.getString("type");
                    if (tag_type.equalsIgnoreCase("brand")) {
                        List<OEDataRow> ssoIDArray = new ProductBrandDB(ctx).select();
                        txv_brand.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnBrand.setAdapter(sadsa);

                            lytBrand.setVisibility(View.VISIBLE);
                        } else
                            lytBrand.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("template")) {
                        List<OEDataRow> ssoIDArray = new ProductTemplateDB(ctx).select();
                        txvTemplate.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnTemplate.setAdapter(sadsa);

                            lytTemplate.setVisibility(View.VISIBLE);
                        } else
                            lytTemplate.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("product")) {
                        List<OEDataRow> ssoIDArray = new ProductsDB(ctx).select();
                        txvProduct.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnProduct.setAdapter(sadsa);

                            lytProduct.setVisibility(View.VISIBLE);
                        } else
                            lytProduct.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("category")) {
                        List<OEDataRow> ssoIDArray = new ProductCatagoryDB(ctx).select();
                        txvCategory.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnCategory.setAdapter(sadsa);

                            lytCategory.setVisibility(View.VISIBLE);
                        } else
                            lytCategory.setVisibility(View.GONE);

                    } else if (tag_type.equalsIgnoreCase("vertical")) {
                        List<OEDataRow> ssoIDArray = new BeatPlanTypeDB(ctx).select();
                        txvVertical.setText(label);
                        if (ssoIDArray.size() > 0) {
                            List<SpinnerObject>
                                    so = new ArrayList<>();
                            for (OEDataRow row : ssoIDArray) {
                                so.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                            }
                            ArrayAdapter<SpinnerObject>
                                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
                            spnVertical.setAdapter(sadsa);

                            lytVertical.setVisibility(View.VISIBLE);
                        } else
                            lytVertical.setVisibility(View.GONE);

                    }


                }
            } else {
                lytVertical.setVisibility(View.GONE);
                lytCategory.setVisibility(View.GONE);
                lytProduct.setVisibility(View.GONE);
                lytTemplate.setVisibility(View.GONE);
                lytBrand.setVisibility(View.GONE);
            }
        }
        // Unlike allow_serial_no, allow_qty and allow_renewal are read without a hasField check.
        if (assetRow.getBoolean("allow_qty")) {
            txv_quantity.setVisibility(View.VISIBLE);
            edt_quantity.setVisibility(View.VISIBLE);
        } else {
            txv_quantity.setVisibility(View.GONE);
            edt_quantity.setVisibility(View.GONE);
        }

        line_asset_renewal_period.setVisibility(View.GONE);
        if (assetRow.getBoolean("allow_renewal")) {
            // Spinner ids are string codes and the labels are display text. Stored selections
            // match on the id string exactly as written.
            List<SpinnerObject> so = new ArrayList<>();
            so.add(new SpinnerObject("monthly", "Monthly"));
            so.add(new SpinnerObject("quaterly", "Quaterly"));
            so.add(new SpinnerObject("yearly", "Yearly"));
            ArrayAdapter<SpinnerObject>
                    sadsa = new ArrayAdapter<>(ctx, R.layout.spinner_item_newui, so);
            spn_asset_renewal_period.setAdapter(sadsa);
            line_asset_tenure_start.setVisibility(View.VISIBLE);
            line_asset_tenure_end.setVisibility(View.VISIBLE);
            line_asset_renewal_start_date.setVisibility(View.VISIBLE);
            line_asset_renewal_period.setVisibility(View.VISIBLE);
            spn_asset_renewal_period.setVisibility(View.VISIBLE);

        } else {
            line_asset_tenure_start.setVisibility(View.GONE);
            line_asset_tenure_end.setVisibility(View.GONE);
            line_asset_renewal_start_date.setVisibility(View.GONE);
            line_asset_renewal_period.setVisibility(View.GONE);
            spn_asset_renewal_period.setVisibility(View.GONE);
        }
    }

    /**
     * Tags the partner row with its type and fills the shared bundle before opening the asset
     * popup. Beat ids are added only when positive. Any exception is logged and not rethrown.
     */
    public void addAsset(boolean called_from_retailer_action, boolean new_asset) {
        try {


            // This changes partnerRow itself, not a copy, so the type stays on the field
            // afterwards.
            partnerRow.put("type", partner_type);
            bundle.putString("retailer_mid", partner_mid);
            if (beatplanid > 0)
                bundle.putInt("beat_plan_id", beatplanid);
            if (beatscheduleid > 0)
                bundle.putInt("beat_schedule_id", beatscheduleid);
            // Exactly one of the two origin flags is set on each call, as the string "true".
            if (called_from_retailer_action) {
                bundle.putString("called_from_retailer_action", "true");
            } else
                bundle.putString("called_from_partner_asset_list", "true");
            List<OEDataRow> data = new ArrayList<>();
            data.add(partnerRow);
            showRequestAssetPopup(mContext, new_asset, data, beatplanid, beatscheduleid, unscheduled_visit, visitID);

        } catch (Exception e) {
            e.printStackTrace();
            aLog.error(e);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem item = menu.findItem(R.id.menu_base_tab_fragment_search);
        View view = item.getActionView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The offscreen search matches on these two fields only.
                final List<String> indexes = Arrays.asList("name", "code");
                String hint = "Search by name or code";
                showOffscreenSearchLayout(hint, indexes);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
