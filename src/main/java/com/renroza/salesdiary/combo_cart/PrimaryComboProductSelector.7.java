package com.renroza.salesdiary.combo_cart;

import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorts products into display groups such as Smart Cart, Combo, Recommended, Exclusive and
 * Favourites, and keeps per-product scheme counters.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {

    private OEGroup smartcart = null;
    private OEGroup comboProducts = null;
    private OEGroup recommendedProds = null;
    private OEGroup customProds = null;
    private OEGroup favouriteProds = null;
    /**
     * Scheme rows read by both removeExcludedScheme and fetchAttributeScheme. Their order decides
     * which attribute match is recorded last.
     */
    List<OEDataRow> schemesAvailable = new ArrayList<>();

    /**
     * Appends on every call with no de-duplication. Nothing is added unless ShowAllDataSection is
     * set.
     */
    private void AddtoAllGroup(List<OEDataRow> allProds) {
        if (ShowAllDataSection) {
            if (AllGroup == null) {
                AllGroup = new OEGroup("default_all_collection_group", "ALL");
            }
            AllGroup.get_childRows().addAll(allProds);
        }
    }

    /**
     * Each group below stays null until its first product arrives, so an empty category produces
     * no group. Products keep insertion order, and duplicates are not filtered.
     */
    private void AddToRecommeded(OEDataRow product) {
        if (recommendedProds == null) {
            recommendedProds = new OEGroup("ai_recommended", "Recommended");
            List<OEDataRow> list = new ArrayList<OEDataRow>();
            recommendedProds.set_childRows(list);
        }
        recommendedProds.get_childRows().add(product);
    }

    private void AddToComboSchemes(OEDataRow product) {
        if (comboProducts == null) {
            comboProducts = new OEGroup("combo_schemes", "Combo");
            List<OEDataRow> list = new ArrayList<OEDataRow>();
            comboProducts.set_childRows(list);
        }
        comboProducts.get_childRows().add(product);
    }

    private void AddToExclusiveProds(OEDataRow product) {
        if (customProds == null) {
            customProds = new OEGroup("custom_outlet_product", "Exclusive");
            List<OEDataRow> list = new ArrayList<OEDataRow>();
            customProds.set_childRows(list);
        }
        customProds.get_childRows().add(product);
    }

    private void AddToFavourites(OEDataRow product) {
        if (favouriteProds == null) {
            favouriteProds = new OEGroup("favourite_product", "Favourites");
            List<OEDataRow> list = new ArrayList<OEDataRow>();
            favouriteProds.set_childRows(list);
        }
        favouriteProds.get_childRows().add(product);
    }

    private void AddToSmartCart(OEDataRow product) {
        if (smartcart == null) {
            smartcart = new OEGroup("ai_smart_cart", "Smart Cart");
            List<OEDataRow> list = new ArrayList<OEDataRow>();
            smartcart.set_childRows(list);
        }
        smartcart.get_childRows().add(product);
    }

    // Lowers the product's scheme counters for every scheme that lists it as excluded.
    private void removeExcludedScheme(OEDataRow product) throws JSONException {
        for (OEDataRow scheme : schemesAvailable) {
            if (scheme.hasField("config_json")) {
                JSONObject config = scheme.getJSON("config_json");
                if (config != null && config.has("excl_prod")) {
                    JSONArray excl_prods = config.getJSONArray("excl_prod");
                    if (excl_prods != null) {
                        for (int i = 0; i < excl_prods.length(); i++) {
                            // A non-integer entry in excl_prod, or a product without an int id,
                            // throws JSONException to the caller.
                            if (excl_prods.getInt(i) == product.getInt("id")) {
                                if (product.hasField("schemesAvailable") && product.getInt("schemesAvailable") > 0) {
                                    product.put("schemesAvailable", product.getInt("schemesAvailable") - 1);
                                }
                                // Only the counter for the scheme's criteria_type is lowered,
                                // matched case-insensitively. Any other type lowers only
                                // schemesAvailable.
                                if (scheme.hasField("criteria_type")) {
                                    if (scheme.getString("criteria_type").equalsIgnoreCase("category")) {
                                        if (product.hasField("category_scheme") && product.getInt("category_scheme") > 0) {
                                            product.put("category_scheme", product.getInt("category_scheme") - 1);
                                        }
                                    } else if (scheme.getString("criteria_type").equalsIgnoreCase("product")) {
                                        if (product.hasField("product_scheme") && product.getInt("product_scheme") > 0) {
                                            product.put("product_scheme", product.getInt("product_scheme") - 1);
                                        }
                                    } else if (scheme.getString("criteria_type").equalsIgnoreCase("brand")) {
                                        if (product.hasField("brand_scheme") && product.getInt("brand_scheme") > 0) {
                                            product.put("brand_scheme", product.getInt("brand_scheme") - 1);
                                        }
                                    } else if (scheme.getString("criteria_type").equalsIgnoreCase("template")) {
                                        if (product.hasField("template_scheme") && product.getInt("template_scheme") > 0) {
                                            product.put("template_scheme", product.getInt("template_scheme") - 1);
                                        }
                                    } else if (scheme.getString("criteria_type").equalsIgnoreCase("attribute")) {
                                        if (product.hasField("attr_scheme") && product.getInt("attr_scheme") > 0) {
                                            product.put("attr_scheme", product.getInt("attr_scheme") - 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void fetchAttributeScheme(OEDataRow product) {
        // The attribute count restarts at zero on every call, but schemesAvailable is not reset,
        // so matches are added on top of counts from other criteria types.
        product.put("attr_scheme", 0);
        if (product.hasField("attribute_json")) {
            JSONObject productAttributes = product.getJSON("attribute_json");
            for (OEDataRow schemeData : schemesAvailable) {
                if (schemeData.getString("criteria_type").equalsIgnoreCase("attribute")) {
                    try {
                        JSONObject attribute_json = new JSONObject();
                        if (schemeData.hasField("criteria_config_json")) {
                            attribute_json = schemeData.getJSON("criteria_config_json").getJSONObject("attribute");
                        }

                        if (attribute_json != null) {
                            Iterator<String> attr_key_itrtr = attribute_json.keys();
                            String schemeKey = "";
                            String schemeValue = "";
                            // only the last key of the scheme's attribute config is used
                            while (attr_key_itrtr.hasNext()) {
                                schemeKey = attr_key_itrtr.next();
                            }
                            if (!schemeKey.equalsIgnoreCase("")) {
                                schemeValue = attribute_json.getString(schemeKey);
                            }

                            // Values compare case-insensitively, so a product value "Red" matches
                            // a scheme value "red".
                            if (productAttributes.has(schemeKey)) {
                                if (productAttributes.getString(schemeKey).equalsIgnoreCase(schemeValue)) {
                                    // Each matching scheme overwrites these three fields, so the
                                    // last match in schemesAvailable wins. For example, two
                                    // matching attribute schemes give attr_scheme 2, raise
                                    // schemesAvailable by 2, and leave attr_scheme_id set to the
                                    // second scheme.
                                    product.put("scheme_attr_key", schemeKey);
                                    product.put("scheme_attr_value", schemeValue);
                                    product.put("attr_scheme_id", schemeData.getInt("scheme_id"));
                                    if (product.hasField("attr_scheme")) {
                                        product.put("attr_scheme", product.getInt("attr_scheme") + 1);
                                    } else {
                                        product.put("attr_scheme", 1);
                                    }
                                    if (product.hasField("schemesAvailable")) {
                                        product.put("schemesAvailable", product.getInt("schemesAvailable") + 1);
                                    } else {
                                        product.put("schemesAvailable", 1);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed attribute config stops the whole pass instead of skipping
                        // that scheme.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
