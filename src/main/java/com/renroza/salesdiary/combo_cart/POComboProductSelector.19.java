package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.productionorder.POCartObject;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class POComboProductSelector extends BaseTabLayoutFragment {
    POCartObject cart;
    OEDataRow currentSelectedVariant;
    OEDataRow previousSelectedVariant;
    private boolean feature_update_stock_while_ordering;
    private boolean feature_print_product_name = false;
    private boolean feature_print_product_code = false;
    boolean order_edit_mode = false;
    private boolean feature_mrp_discount = false;
    private boolean feature_price_discount = false;

    CatalogImageAdapter adapter;

    /**
     * Outer list with one row per attribute group. Each row holds a nested grid of that group's
     * variants.
     */
    public class VariantGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context mContext;
        LayoutInflater inflater = null;
        LinkedHashMap<Integer, List<OEDataRow>> variantGroupings;
        HashMap<String, ProductGroupItemAdapter> groupAdapters = null;
        List<OEDataRow> variants;
        View mView;

        public VariantGridAdapter(Context context,
                                  List<OEDataRow> variants,
                                  View view) {
            this.variants = variants;
            this.mContext = context;
            this.mView = view;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupAdapters = new HashMap<>();

            variantGroupings = new LinkedHashMap<>();

            // Rows without a group attribute are collected under group 0
            for (OEDataRow d : this.variants) {
                if (d.hasField("group_attr_id")) {
                    int group_id = d.getM2ORecord("group_attr_id").getID();
                    if (variantGroupings.containsKey(group_id)) {
                        variantGroupings.get(group_id).add(d);
                    } else {

                        List<OEDataRow> groupItem = new ArrayList<>();
                        groupItem.add(d);
                        variantGroupings.put(group_id, groupItem);
                    }
                }else{
                    if (variantGroupings.containsKey(0)) {
                        variantGroupings.get(0).add(d);
                    } else {
                        List<OEDataRow> groupItem = new ArrayList<>();
                        groupItem.add(d);
                        variantGroupings.put(0, groupItem);
                    }
                }
            }

            // Cart quantities are copied onto the variant rows before anything is shown. This
            // needs cart to be set before the adapter is built. Only sale_val is reset per
            // variant; the return, sample, replace, reward and discount values are only ever
            // overwritten, never cleared.
            if (order_edit_mode || cart.cartItemList.size() > 0) {
                for (OEDataRow d : variants) {
                    d.put("sale_val", 0);
                    for (OEDataRow p : cart.cartItemList) {
                        // Product ids are matched as strings, so a cart product_id of 12 matches a
                        // variant id "12".
                        if (p.getInt("product_id").toString().equalsIgnoreCase(d.getString("id"))) {
                            if (p.getString("type").equalsIgnoreCase("normal")) {
                                // A sale line counts only when its unit matches the variant's
                                // uom_id. Otherwise sale_val stays 0.
                                if(d.getM2ORecord("uom_id").getID()==p.getInt("product_uom")) {
                                    d.put("sale_val", p.getInt("product_uom_qty"));
                                }
                            } else if (p.getString("type").equalsIgnoreCase("return")) {
                                // The stored quantity is negated, so product_uom_qty 3 gives
                                // return_val -3.
                                d.put("return_val", p.getInt("product_uom_qty") * -1);
                            } else if (p.getString("type").equalsIgnoreCase("sample")) {
                                d.put("sample_val", p.getInt("product_uom_qty"));
                            } else if (p.getString("type").equalsIgnoreCase("damaged")) {
                                d.put("replace_val", p.getInt("product_uom_qty"));
                            }
                            if (p.hasField("reward")) {
                                d.put("reward_val", p.getInt("reward"));
                            }

                            // A discount is carried over only when a discount feature is on and
                            // the cart discount is above 0.
                            if ((feature_mrp_discount || feature_price_discount)){
                                if (p.hasField("discount") && (p.getDouble("discount") > 0)){
                                    d.put("discount", p.getDouble("discount"));
                                }
                            }

                            // Only the first cart line matching a product is applied, so later
                            // lines for the same product are ignored.
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder is never recycled into another
            // group's row.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_variants_list_item, parent, false);
            return new VariantGridItem(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            Typeface headingFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
            Typeface fontRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface fontBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");

                String groupName="Default";
                // Position indexes the groupings in insertion order, which is the order each group
                // first appears in the variant list.
                List<OEDataRow> attributeProds = (List<OEDataRow>)  variantGroupings.values().toArray()[position];
                if(attributeProds.size()>0) {
                    if(attributeProds.get(0).hasField("group_name")){
                        groupName = attributeProds.get(0).getString("group_name");
                        ((VariantGridItem) holder).groupName.setText(groupName);
                    }else{
                        ((VariantGridItem) holder).groupName.setText("Default");

                    }
                }
                // Inner adapters are cached by group name, not group id, so groups that share a
                // name reuse the adapter built for the first one bound. Later binds only reattach
                // the cached adapter.
                if(groupAdapters.get(groupName)==null) {
                    ProductGroupItemAdapter adapter=new ProductGroupItemAdapter(getActivity(), attributeProds, mView);
                    groupAdapters.put(groupName, adapter);
                }
            ((VariantGridItem) holder).variantsGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
            ((VariantGridItem) holder).variantsGrid.setHasFixedSize(false);
            ((VariantGridItem) holder).variantsGrid.setNestedScrollingEnabled(false);
            ((VariantGridItem) holder).variantsGrid.setAdapter(groupAdapters.get(groupName));
        }

        @Override
        public int getItemCount() {
            return variantGroupings.size();
        }

        public void setData(List<OEDataRow> variants) {
            this.variants = variants;

            // The groupings are rebuilt from scratch with the same rule as the constructor; cart
            // quantities are not re-applied here.
            variantGroupings = new LinkedHashMap<>();

            for (OEDataRow d : this.variants) {
                if (d.hasField("group_attr_id")) {
                    int group_id = d.getM2ORecord("group_attr_id").getID();
                    if (variantGroupings.containsKey(group_id)) {
                        variantGroupings.get(group_id).add(d);
                    } else {
                        List<OEDataRow> groupItem = new ArrayList<>();
                        groupItem.add(d);
                        variantGroupings.put(group_id, groupItem);
                    }
                }else{
                    if (variantGroupings.containsKey(0)) {
                        variantGroupings.get(0).add(d);
                    } else {
                        List<OEDataRow> groupItem = new ArrayList<>();
                        groupItem.add(d);
                        variantGroupings.put(0, groupItem);
                    }
                }
            }

                this.notifyDataSetChanged();
        }


        /**
         * Both currentSelectedVariant and previousSelectedVariant must be non-null. A variant
         * without group_name is looked up under "Default", the same key onBindViewHolder uses.
         */
        public void updateSelectedItem() {
            String groupName="Default";
            if(currentSelectedVariant.hasField("group_name")){
               groupName = currentSelectedVariant.getString("group_name");
              }
            if(groupAdapters.containsKey(groupName)) {
                groupAdapters.get(groupName).updateSelectedItem(currentSelectedVariant);
            }
            // The previous group is refreshed only when the selection moved to another id, so
            // re-selecting the same variant refreshes one adapter.
            if (!previousSelectedVariant.get("id").equals(currentSelectedVariant.get("id"))) {
                String prevGroupName="Default";
                if(previousSelectedVariant.hasField("group_name")){
                    prevGroupName = previousSelectedVariant.getString("group_name");
                }
                if(groupAdapters.containsKey(prevGroupName)) {
                    groupAdapters.get(prevGroupName).updateSelectedItem(previousSelectedVariant);
                }

            }
        }

        public class VariantGridItem extends RecyclerView.ViewHolder {
            TextView groupName;
            RecyclerView variantsGrid;

            VariantGridItem(View itemView) {
                super(itemView);
                groupName = (TextView) itemView.findViewById(R.id.groupName);
                variantsGrid = (RecyclerView) itemView.findViewById(R.id.variantsGrid);
            }
        }
    }

    /**
     * Grid of the variants in one group. It holds the same row objects as the outer grouping, so
     * values put on them here are seen there too.
     */
    public class ProductGroupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context mContext;
        LayoutInflater inflater = null;
        List<OEDataRow> variants;
        View mView;

        public ProductGroupItemAdapter(Context context,
                                  List<OEDataRow> variants,
                                  View view) {
            this.variants = variants;
            this.mContext = context;
            this.mView = view;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // Unlike the outer adapter, this loop has no break, so every matching cart line is
            // applied. A later line of the same type overwrites an earlier one.
            if (order_edit_mode || cart.cartItemList.size() > 0) {
                for (OEDataRow d : variants) {
                    d.put("sale_val", 0);
                    for (OEDataRow p : cart.cartItemList) {
                        if (p.getInt("product_id").toString().equalsIgnoreCase(d.getString("id"))) {
                            if (p.getString("type").equalsIgnoreCase("normal")) {
                                if(d.getM2ORecord("uom_id").getID()==p.getInt("product_uom")) {
                                    d.put("sale_val", p.getInt("product_uom_qty"));
                                }
                            } else if (p.getString("type").equalsIgnoreCase("return")) {
                                d.put("return_val", p.getInt("product_uom_qty") * -1);
                            } else if (p.getString("type").equalsIgnoreCase("sample")) {
                                d.put("sample_val", p.getInt("product_uom_qty"));
                            } else if (p.getString("type").equalsIgnoreCase("damaged")) {
                                d.put("replace_val", p.getInt("product_uom_qty"));
                            }
                            if (p.hasField("reward")) {
                                d.put("reward_val", p.getInt("reward"));
                            }
                        }
                    }
                }
            }
        }

        @Override

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_variants, parent, false);
            return new VariantGridItem(view);
        }



        public class VariantGridItem extends RecyclerView.ViewHolder {
            TextView variantName;
            TextView saleValue;
            TextView stockValue;

            ImageView schemeIndicator, priority;
            RelativeLayout grid_item_layout;
            CardView parentCard;
            RelativeLayout stockLayoutParent;

            VariantGridItem(View itemView) {
                super(itemView);
                variantName = (TextView) itemView.findViewById(R.id.variantName);
                saleValue = (TextView) itemView.findViewById(R.id.saleValue);
                stockValue = (TextView) itemView.findViewById(R.id.stockValue);
                schemeIndicator=itemView.findViewById(R.id.schemeIndicator);
                priority = (ImageView) itemView.findViewById(R.id.priority);
                grid_item_layout=(RelativeLayout) itemView.findViewById(R.id.grid_item_layout);
                parentCard = itemView.findViewById(R.id.parentCard);
                stockLayoutParent=(RelativeLayout) itemView.findViewById(R.id.stockLayoutParent);
            }
        }

        /**
         * Every view state is set on both branches so that a recycled holder does not keep the
         * previous item's highlight, colours or visibility.
         */
        public void updateCurrentUI(RecyclerView.ViewHolder holder, OEDataRow d) {
            // Only the currently selected variant gets the bordered background.
            if (currentSelectedVariant.getInt("id").equals(d.getInt("id"))) {
                ((VariantGridItem) holder).parentCard.setBackground(getResources().getDrawable(R.drawable.blue_background_border));
            } else {
                ((VariantGridItem) holder).parentCard.setBackground(null);
            }
            String product_name = "";
            if (d.hasField("variant_name") && !d.getString("variant_name").equalsIgnoreCase("")) {
                // The bracketed code depends on the installed module check, not on the
                // feature_print_product_code field. The field only decides whether the name is
                // appended or replaces the code.
                if (d.hasField("default_code") && ModulesConfig.IsInstalled("feature_print_product_code",mContext)) {
                    product_name = "[" + d.getString("default_code") + "]";
                }
                // With code "A1" and variant_name "Red", both flags on gives "[A1] Red". With the
                // code flag off, only "Red" is shown. With the name flag off, only "[A1]" or an
                // empty string is shown.
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        product_name += (" " + d.getString("variant_name"));
                    } else {
                        product_name = d.getString("variant_name");
                    }

                }
                ((VariantGridItem) holder).variantName.setText(product_name);
            } else {
                // Falls back to name when variant_name is missing or empty; the rules are
                // otherwise the same as above.
                if (d.hasField("default_code")&& ModulesConfig.IsInstalled("feature_print_product_code",mContext)) {
                    product_name = "[" + d.getString("default_code") + "]";
                }
                if (feature_print_product_name) {
                    if (feature_print_product_code) {
                        product_name += (" " + d.getString("name"));
                    } else {
                        product_name = d.getString("name");
                    }

                }
                ((VariantGridItem) holder).variantName.setText(product_name);
            }

            // Zero or negative quantities are shown as "0" in the neutral colours; only a positive
            // sale turns the name and value green.
            if (d.hasField("sale_val") && d.getInt("sale_val") > 0) {
                ((VariantGridItem) holder).saleValue.setText(d.getString("sale_val"));
                ((VariantGridItem) holder).saleValue.setTextColor(getResources().getColor(R.color.greenProgress));
                ((VariantGridItem) holder).variantName.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem) holder).saleValue.setText("0");
                ((VariantGridItem) holder).saleValue.setTextColor(getResources().getColor(R.color.colorHeading));
                ((VariantGridItem) holder).variantName.setTextColor(getResources().getColor(R.color.black_semi_transparent));
            }

            // Stock follows the same rule: only a positive stock_val is shown and coloured.
            if (d.hasField("stock_val") && d.getInt("stock_val") > 0) {
                ((VariantGridItem) holder).stockValue.setText(d.getString("stock_val"));
                ((VariantGridItem) holder).stockValue.setTextColor(getResources().getColor(R.color.greenProgress));
            } else {
                ((VariantGridItem) holder).stockValue.setText("0");
                ((VariantGridItem) holder).stockValue.setTextColor(getResources().getColor(R.color.colorHeading));
            }

            if (d.hasField("schemesAvalilable") && d.getInt("schemesAvalilable") > 0) {
                ((VariantGridItem) holder).schemeIndicator.setVisibility(View.VISIBLE);
            } else {
                ((VariantGridItem) holder).schemeIndicator.setVisibility(View.GONE);
            }

            ((VariantGridItem) holder).priority.setVisibility(View.GONE);
            // The indicator is hidden first and shown only for a positive priority, so a negative
            // priority also leaves it hidden.
            if (d.hasField("priority") && d.getFloat("priority") != 0) {
                if(d.getFloat("priority") > 0) {
                    ((VariantGridItem) holder).priority.setVisibility(View.VISIBLE);
                }
            }

            // The stock area is shown only when stock is updated while ordering.
            if(feature_update_stock_while_ordering) {
                ((VariantGridItem) holder).stockLayoutParent.setVisibility(View.VISIBLE);
            }else{
                ((VariantGridItem) holder).stockLayoutParent.setVisibility(View.GONE);

            }

        }
    }
}
