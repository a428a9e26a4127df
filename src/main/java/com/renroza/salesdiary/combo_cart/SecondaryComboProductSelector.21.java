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
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Combo cart product picker: a grid of variant groups, each holding its own list of
 * products, with cart quantities copied onto the variant rows.
 */
public class SecondaryComboProductSelector extends BaseTabLayoutFragment {

    ComboCartObject cart;

    OEDataRow currentSelectedVariant;

    OEDataRow previousSelectedVariant;

    boolean order_edit_mode = false;

    CatalogImageAdapter adapter;

    private boolean feature_mrp_discount = false;



    /**
     * Outer list adapter with one row per variant group. Each row hosts its own three-column grid
     * of that group's products.
     */
    public class VariantGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context mContext;
        List<OEDataRow> variants;
        LayoutInflater inflater = null;
        View mView;
        LinkedHashMap<Integer, List<OEDataRow>> variantGroupings;
        HashMap<String, ProductGroupItemAdapter> groupAdapters = null;

        public VariantGridAdapter(Context context, List<OEDataRow> variants, View view) {
            this.variants = variants;
            mContext = context;
            mView = view;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupAdapters = new HashMap<>();
            // LinkedHashMap keeps groups in the order their first row appears, so adapter position
            // N is the Nth group met in the variant list.
            variantGroupings = new LinkedHashMap<>();
            // Rows without a group attribute are collected under group 0
            for (OEDataRow row : variants) {
                if(row.hasField("group_attr_id")){
                    int groupID = row.getM2ORecord("group_attr_id").getID();
                    if(variantGroupings.containsKey(groupID))
                        variantGroupings.get(groupID).add(row);
                    else{
                        List<OEDataRow> rows = new ArrayList<>();
                        rows.add(row);
                        variantGroupings.put(groupID,rows);
                    }
                }else{
                    if(variantGroupings.containsKey(0))
                        variantGroupings.get(0).add(row);
                    else{
                        List<OEDataRow> rows = new ArrayList<>();
                        rows.add(row);
                        variantGroupings.put(0,rows);
                    }
                }
            }

            // Cart quantities are copied onto the variant rows only in edit mode or when the cart
            // already has items. Otherwise the rows keep whatever values they already carry.
            if (order_edit_mode || cart.cartItemList.size() > 0) {
                for (OEDataRow variant : variants) {
                    // Reset first so that a variant with no matching cart line shows 0 sold
                    // instead of a stale value.
                    variant.put("sale_val", 0);
                    for (OEDataRow item : cart.cartItemList) {
                        // Product ids are matched as strings, so an int product_id of 12 matches a
                        // variant id of "12".
                        if (item.getInt("product_id").toString().equalsIgnoreCase(variant.getString("id"))) {

                            // A normal line sets the sale value when its UOM equals the variant's
                            // own UOM. A line in another UOM counts only when the UOM popup
                            // feature is installed.
                            if (item.getString("type").equalsIgnoreCase("normal") && variant.getM2ORecord("uom_id").getID() == item.getInt("product_uom")) {
                                variant.put("sale_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("normal")
                                    && ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {

                                variant.put("sale_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("return")) {


                                // Return lines hold negative quantities in the cart, so -3 is
                                // shown as a return value of 3.
                                variant.put("return_val", item.getInt("product_uom_qty") * -1);

                            } else if (item.getString("type").equalsIgnoreCase("sample")) {
                                variant.put("sample_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("damaged")) {

                                variant.put("replace_val", item.getInt("product_uom_qty"));
                            }
                            if(item.hasField("reward"))
                                variant.put("reward_val",item.getInt("reward") );

                            // A discount is copied only when the MRP discount feature is on and
                            // the value is above zero. A zero discount leaves any earlier value on
                            // the row.
                            if(feature_mrp_discount && item.hasField("discount") && item.getDouble("discount") > 0 )
                                variant.put("discount",item.getDouble("discount"));

                            // Only the first cart line for a product is applied here, so a second
                            // line of another type for the same product is ignored.
                            break;
                        }
                    }

                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_variants_list_item, parent, false);
            return new VariantGridItem(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {

            final Typeface typefaceSemiBold = Typeface
                    .createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");

            final Typeface typefaceRegular = Typeface
                    .createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
            final Typeface typefaceBold = Typeface
                    .createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
            // Position indexes the groups in insertion order. An empty group keeps the "Default"
            // key and leaves the header text unchanged.
            List<OEDataRow> variants_ = (List<OEDataRow>)variantGroupings.values().toArray()[position];
            String key = "Default";
            if(variants_.size() > 0){
                if(variants_.get(0).hasField("group_name")){
                    key = variants_.get(0).getString("group_name");
                    ((VariantGridItem) holder).groupName.setText(key);
                }
                else
                    ((VariantGridItem) holder).groupName.setText("Default");
            }
            // Inner adapters are cached by group name and reused on rebind. Two groups with the
            // same name share the adapter built from whichever was bound first.
            if(groupAdapters.get(key) == null)
                groupAdapters.put(key,new ProductGroupItemAdapter(getActivity(),variants_,mView));

            ((VariantGridItem) holder).variantsGrid.setLayoutManager(new GridLayoutManager(mContext,3));
            ((VariantGridItem) holder).variantsGrid.setHasFixedSize(false);
            ((VariantGridItem) holder).variantsGrid.setNestedScrollingEnabled(false);
            ((VariantGridItem) holder).variantsGrid.setAdapter( groupAdapters.get(key));
        }


        @Override
        public int getItemCount() {
            return variantGroupings.size();
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a holder is never reused for a different
            // group.
            return position;
        }

        /**
         * Rebuilds the grouping without clearing groupAdapters, so groups whose name was seen
         * before keep their existing inner adapter. Here only rows with group_attr_id are put into
         * a group.
         */
        public void setData(List<OEDataRow> variants) {
            this.variants = variants;
            variantGroupings = new LinkedHashMap<>();
            for (OEDataRow row : this.variants) {
                if(row.hasField("group_attr_id")){
                    int groupID = row.getM2ORecord("group_attr_id").getID();
                    if(variantGroupings.containsKey(groupID))
                        variantGroupings.get(groupID).add(row);
                    else{
                        List<OEDataRow> rows = new ArrayList<>();
                        rows.add(row);
                        variantGroupings.put(groupID,rows);
                    }
                }
            }
            notifyDataSetChanged();
        }
        /**
         * Refreshes the tile of the newly selected variant and, if the id changed, the tile of the
         * previously selected one, in each one's group adapter. Both fields must be set before
         * this is called.
         */
        public void updateSelectedItem(){
            String key = "Default";
            if(currentSelectedVariant.hasField("group_name")){
                key = currentSelectedVariant.getString("group_name");
            }
            if(groupAdapters.containsKey(key))
                groupAdapters.get(key).updateSelectedItem(currentSelectedVariant);
            if(!previousSelectedVariant.get("id").equals(currentSelectedVariant.get("id"))){
                key = "Default";
                if(previousSelectedVariant.hasField("group_name")){
                    key = previousSelectedVariant.getString("group_name");
                }
                if(groupAdapters.containsKey(key))
                    groupAdapters.get(key).updateSelectedItem(previousSelectedVariant);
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


    public class ProductGroupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context mContext;
        List<OEDataRow> variants;
        LayoutInflater inflater = null;
        View mView;


        public ProductGroupItemAdapter(Context context, List<OEDataRow> variants, View view) {
            this.variants = variants;
            mContext = context;
            mView = view;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // Same cart overlay as the outer adapter, but without the break or discount copy.
            // Every matching cart line is applied in list order, so a later line overwrites fields
            // set by an earlier one.
            if (order_edit_mode || cart.cartItemList.size() > 0) {
                for (OEDataRow variant : variants) {
                    variant.put("sale_val", 0);
                    for (OEDataRow item : cart.cartItemList) {
                        if (item.getInt("product_id").toString().equalsIgnoreCase(variant.getString("id"))) {

                            if (item.getString("type").equalsIgnoreCase("normal") && variant.getM2ORecord("uom_id").getID() == item.getInt("product_uom")) {
                                variant.put("sale_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("normal")
                                    && ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {

                                variant.put("sale_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("return")) {


                                variant.put("return_val", item.getInt("product_uom_qty") * -1);

                            } else if (item.getString("type").equalsIgnoreCase("sample")) {
                                variant.put("sample_val", item.getInt("product_uom_qty"));

                            } else if (item.getString("type").equalsIgnoreCase("damaged")) {

                                variant.put("replace_val", item.getInt("product_uom_qty"));
                            }
                            if(item.hasField("reward"))
                                variant.put("reward_val",item.getInt("reward") );


                        }
                    }

                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_variants, parent, false);
            return new VariantGridItem(v);
        }



        public class VariantGridItem extends RecyclerView.ViewHolder {
            TextView variantName, saleValue, stockValue;
            ImageView schemeIndicator,  priority;
            CardView parentCard;
            RelativeLayout stockLayoutParent, grid_item_layout;

            VariantGridItem(View itemView) {
                super(itemView);
                variantName = (TextView) itemView
                        .findViewById(R.id.variantName);
                saleValue = (TextView) itemView.findViewById(R.id.saleValue);
                stockValue = (TextView) itemView.findViewById(R.id.stockValue);
                schemeIndicator = (ImageView) itemView.findViewById(R.id.schemeIndicator);
                priority = (ImageView) itemView.findViewById(R.id.priority);
                grid_item_layout = (RelativeLayout) itemView.findViewById(R.id.grid_item_layout);
                parentCard = (CardView) itemView.findViewById(R.id.parentCard);
                stockLayoutParent = (RelativeLayout) itemView.findViewById(R.id.stockLayoutParent);

            }
        }

    }

}
