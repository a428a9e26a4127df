package com.renroza.salesdiary.combo_cart;

import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that keeps the schemes in schemesAvailable and works out, per product, how many of them
 * apply, as counters stored on the product row.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {
    List<OEDataRow> schemesAvailable = new ArrayList<>();

    // Lowers the scheme counters of a product for every scheme that lists it in "excl_prod".
    private void removeExcludedScheme(OEDataRow product) throws JSONException {
        for (OEDataRow scheme: schemesAvailable) {
            if (scheme.hasField("config_json")) {
                JSONObject config = scheme.getJSON("config_json");
                if (config != null) {
                    if (config.has("excl_prod")) {
                        JSONArray excl_products = config.getJSONArray("excl_prod");
                        if (excl_products != null) {
                            for (int i = 0; i < excl_products.length(); i++) {
                                // An id listed more than once in excl_prod lowers the counter once
                                // per listing.
                                if (excl_products.getInt(i) == product.getInt("id")) {
                                    if (scheme.hasField("criteria_type")) {
                                        // criteria_type is matched case-insensitively. An unknown
                                        // type changes no counter, but the total below is still
                                        // recomputed.
                                        if (scheme.getString("criteria_type").equalsIgnoreCase("category")) {
                                            if (product.hasField("category_scheme") && product.getInt("category_scheme") > 0) {
                                                // The "> 0" guard keeps each counter from going
                                                // below zero, so extra exclusions are ignored.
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
                                    // The total is rebuilt as the sum of the five counters rather
                                    // than decremented, so it always agrees with them after an
                                    // exclusion.
                                    product.put("schemesAvailable", product.getInt("attr_scheme") + product.getInt("category_scheme") + product.getInt("product_scheme") + product.getInt("template_scheme") + product.getInt("brand_scheme"));
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    // Counts the attribute schemes whose criteria match the product's attribute values.
    private void fetchAttributeScheme(OEDataRow product) {
        // Reset first so repeated calls do not add to an earlier attribute count.
        product.put("attr_scheme", 0);
        if (product.hasField("attribute_json")) {
            JSONObject product_attribute_json_map = product.getJSON("attribute_json");
            for (OEDataRow scheme: schemesAvailable) {
                if (scheme.getString("criteria_type").equalsIgnoreCase("attribute")) {
                    try {
                        // Without criteria_config_json the criteria stay empty, leaving attr_key
                        // empty.
                        JSONObject attr_criteria = new JSONObject();
                        if (scheme.hasField("criteria_config_json")) {
                            // A config without an "attribute" object throws JSONException, which
                            // ends up rethrown unchecked below.
                            attr_criteria = scheme.getJSON("criteria_config_json").getJSONObject("attribute");
                        }
                        if (attr_criteria != null) {
                            String key = "";
                            String attr_key = "";
                            String attr_value = "";
                            // only the last key of the criteria is used
                            Iterator<String> keys = attr_criteria.keys();
                            while (keys.hasNext()) {
                                key = keys.next();
                                attr_key = key;
                            }
                            // Skips the lookup when the criteria had no keys.
                            if (!attr_key.equalsIgnoreCase(""))
                                attr_value = attr_criteria.getString(key);
                            if (product_attribute_json_map.has(attr_key)) {
                                // Values compare case-insensitively, so "Red" matches "red".
                                if (product_attribute_json_map.getString(attr_key).equalsIgnoreCase(attr_value)) {
                                    product.put("scheme_attr_key", attr_key);
                                    product.put("scheme_attr_value", attr_value);
                                    // Each matching scheme overwrites the key, value and id, so
                                    // the last match in schemesAvailable wins while the count
                                    // keeps rising.
                                    product.put("attr_scheme_id", scheme.getInt("scheme_id"));
                                    if (product.hasField("attr_scheme"))
                                        product.put("attr_scheme", product.getInt("attr_scheme") + 1);
                                    else
                                        product.put("attr_scheme", 1);
                                    if (product.hasField("schemesAvailable")) {
                                        product.put("schemesAvailable", product.getInt("schemesAvailable") + 1);
                                    }else {
                                        product.put("schemesAvailable", 1);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }
            }
        }
    }

}
