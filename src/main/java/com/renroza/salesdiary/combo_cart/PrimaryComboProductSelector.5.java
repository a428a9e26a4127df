package com.renroza.salesdiary.combo_cart;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.products.UserProductFavoritesDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product list for the combo cart. Each row can be a combo card, a variant header or a product
 * card, and its quantity fields write sale, return, sample, replacement, stock and reward entries
 * into the cart.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {

    ComboCartObject cart;
    Button dismiss;
    boolean featureSample;
    private boolean feature_quickcart;
    private boolean feature_retailer_rewards;
    private boolean feature_retailer_stock;
    private boolean feature_sample_parent_link;
    private boolean feature_show_sample_quickcart;
    private boolean feature_update_stock_while_ordering;
    boolean groupVariants;
    private boolean has_favourites;
    private CartViewHolder lastSelectedLayout;
    Button next;
    /**
     * Keyed by scheme id; each value holds the criteria rows of that scheme, read when a scheme
     * combo quantity changes.
     */
    HashMap<Integer, List<OEDataRow>> schemeCriteriaRows = new HashMap<>();
    List<OEDataRow> schemesAvailable = new ArrayList<>();
    /**
     * Keyed by the template's display value from product_tmpl_id, not its id; the TreeMap keeps
     * the keys sorted.
     */
    TreeMap<String, OEGroup> variantGroups = new TreeMap<>();
    List<OEDataRow> filteredVariants = new ArrayList<>();
    OEDataRow templateRow = new OEDataRow();

    /**
     * The last field typed into, its type and its text, kept so a pending value can be committed
     * after typing ends.
     */
    String lastItemType;
    EditText lastItem;
    String finalQtyValue;

    /**
     * Checked before opening a variant popup.
     */
    private boolean popupShown = false;

    /**
     * Builds the list item view for a product row: combo rows get the combo card, variant parents the
     * variant header and plain products the quick or normal cart card with its quantity fields.
     */
    @Override
    public View CreateRecyclerListItemView(final AdapterItemHolder holder, final OEDataRow row, boolean selection) {
        // A null holder means nothing is being reused, so a new combo cart item view is inflated.
        AdapterItemHolder view = holder;
        if (view == null) {
            view = new CartViewHolder(LayoutInflater.from(mContext).inflate(R.layout.combo_cart_product_list_item, null, false));
        }
        //Putting the default outlet qty 0
        row.put("sale_val", 0);
        row.put("return_val", 0);
        row.put("sample_val", 0);
        row.put("replace_val", 0);

        if(order_edit_mode || cart.cartItemList.size()>0) {
            for (final OEDataRow cart_row : cart.cartItemList) {
                // Ids are compared as strings because the cart holds an Integer and the row a
                // string form.
                if (cart_row.getInt("product_id").toString().equalsIgnoreCase(row.getString("id"))) {
                    // A normal line counts as the sale quantity only when its unit matches the
                    // product's default unit. Normal lines in another unit leave sale_val at 0.
                    if (cart_row.getString("type").equalsIgnoreCase("normal") && row.getM2ORecord("uom_id").getID() == cart_row.getInt("product_uom")) {
                        row.put("sale_val", cart_row.getInt("product_uom_qty"));
                    } else if (cart_row.getString("type").equalsIgnoreCase("return")) {
                        // A cart return of -3 shows as 3 in the return field.
                        row.put("return_val", cart_row.getInt("product_uom_qty") * -1); // Treating return as negative value
                    } else if (cart_row.getString("type").equalsIgnoreCase("sample")) {
                        row.put("sample_val", cart_row.getInt("product_uom_qty"));
                    } else if (cart_row.getString("type").equalsIgnoreCase("damaged")) {
                        row.put("replace_val", cart_row.getInt("product_uom_qty"));
                    }
                    // The reward is taken from any matching line, whatever its type; when several
                    // match, the last one wins.
                    if (cart_row.hasField("reward")) {
                        row.put("reward_val", cart_row.getInt("reward"));
                    }
                }
            }
        }

        // A combo row uses only the combo card; the variant and product layouts are hidden.
        if((row.hasField("combo_scheme") && row.getBoolean("combo_scheme")) || (row.hasField("user_combo") && row.getBoolean("user_combo"))){
            CartViewHolder holder_replica =((CartViewHolder)view);
            holder_replica.schemeRowParent.setVisibility(View.VISIBLE);
            holder_replica.variantHeaderParent.setVisibility(View.GONE);
            holder_replica.quick_cart_parent.setVisibility(View.GONE);
            holder_replica.normalCartParent.setVisibility(View.GONE);
            // The value is rounded with MathHelper.roundConfig and prefixed with the currency
            // symbol, for example "₹ 120.00".
            if(row.hasField("combo_value")){
                holder_replica.comboValue.setText(MainActivity.currency_symbol
                        + " " + MathHelper.roundConfig(row.getString("combo_value")));
            }
            holder_replica.schemeProductCardName.setText(row.getString("name"));
            // The presence of user_combo, not its value, picks the user combo branch here, while
            // the check above reads its boolean value.
            if(row.hasField("user_combo")){
                holder_replica.actionsLayout.setVisibility(View.VISIBLE);
                String combo_details = "";
                if(row.hasField("products_json")){
                    try {
                        JSONArray jsonArray = row.getJSONArray("products_json");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Entries without both name and qty are left out. Each kept entry
                            // becomes one line, for example "Soap - 2". If parsing fails, the
                            // failure is logged and the details text is not set.
                            if(object!=null && object.has("name") && object.has("qty")){
                                combo_details += object.getString("name") + " - " + object.getInt("qty") + "\n";
                            }
                        }
                        ((CartViewHolder)view).schemeDetails.setText(combo_details);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                ((CartViewHolder)view).removeUserCombo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "Yes" marks the combo inactive locally, starts a sync of favourites,
                        // then reloads the tabs so the combo disappears.
                        BaseFragment.ShowAlertDialog(mContext, "Remove this Combo?", "Are you sure you want to remove this combo?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                try {
                                    OEValues values = new OEValues();
                                    values.put("active", false);
                                    new UserProductFavoritesDB(mContext).update(values, row.getInt("id"));
                                    BaseFragment.PerformBackGroundTask(mContext, "Syncing combo", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            UserProductFavoritesDB.performSync(mContext);
                                            return null;
                                        }
                                    });
                                    LoadDataAndSetupTabs();
                                    sDialog.dismiss();
                                }catch (Exception ex){
                                    // Any failure is rethrown unchecked from the dialog click
                                    // handler.
                                    throw new RuntimeException(ex);
                                }
                            }
                        }, "No", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        });
                    }
                });
                ((CartViewHolder)view).editUserCombo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductsDB.showFavoriteEditPopup(mContext, customer_id, row.getInt("id"), cart.territoryProductList, "P");
                    }
                });
            }else{
                holder_replica.schemeDetails.setText(row.getString("desc"));
                holder_replica.actionsLayout.setVisibility(View.GONE);
            }
            holder_replica.schemeValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text leaves the previous qty in place instead of setting 0.
                    if(!s.toString().equalsIgnoreCase("")){
                        row.put("qty", Integer.parseInt(s.toString()));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Resolves the combo's member products from the territory list. It writes
                    // sch_criteria_qty onto those shared territory rows, so the per-combo quantity
                    // of the combo edited last is what they carry. Members not found in the
                    // territory list are skipped without notice.
                    final List<OEDataRow> comboProds = new ArrayList<>();
                    if(row.hasField("user_combo")){
                        if(row.hasField("products_json")){
                            try {
                                JSONArray jsonArray = row.getJSONArray("products_json");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    for(OEDataRow prod_row : cart.territoryProductList){
                                        if(prod_row.getInt("id").equals(object.getInt("id"))){
                                            prod_row.put("sch_criteria_qty", object.getInt("qty"));
                                            comboProds.add(prod_row);
                                            break;
                                        }
                                    }
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }else if (row.hasField("combo_scheme")) {
                        // Scheme combos read their members from schemeCriteriaRows under the row's
                        // scheme_id. Each criteria value is the quantity of that product per
                        // combo.
                        for (OEDataRow criteria_row : schemeCriteriaRows.get(row.getInt("scheme_id"))) {
                            for (OEDataRow prod_row : cart.territoryProductList) {
                                if (prod_row.getInt("id").equals(criteria_row.getM2ORecord("product_id").getID())) {
                                    prod_row.put("sch_criteria_qty", criteria_row.getInt("value"));
                                    comboProds.add(prod_row);
                                    break;
                                }
                            }
                        }
                    }
                    //Let's remove the existing combo items from the cart
                    for(OEDataRow combo_item : comboProds){
                        Iterator<OEDataRow> itr = cart.cartItemList.iterator();
                        while (itr.hasNext()) {
                            OEDataRow cartitem = itr.next();
                            if(combo_item.getInt("id").equals(cartitem.getInt("product_id"))){
                                itr.remove();
                            }
                        }
                    }
                    boolean stockPass = true;
                    String stockPopupData = "";
                    for(OEDataRow combo_item : comboProds){
                        // The quantity checked is the combo count times the per-combo quantity: 3
                        // combos of a member needing 4 units checks 12 units. A non-empty result
                        // is the message to show; the first failing member stops the loop.
                        stockPopupData = PerformStockCheck(type,row.getInt("qty") * combo_item.getInt("sch_criteria_qty"), combo_item, Integer.parseInt(combo_item.getM2ORecord("uom_id").getValue()));
                        if(!stockPopupData.isEmpty()){
                            stockPass = false;
                            break;
                        }
                    }
                    // Members are added only when every one passed and there is at least one.
                    // Otherwise the combo count is forced back to 0 and the text set to "0", and
                    // that setText runs this watcher again with qty 0.
                    if(stockPass && comboProds.size() > 0) {
                        for (OEDataRow combo_item : comboProds) {
                            makeSaleEntry(combo_item, row.getInt("qty") * combo_item.getInt("sch_criteria_qty"), null);
                        }
                    }else{
                        row.put("qty", 0);
                        holder_replica.schemeValue.setText("0");
                        //Dialog for stock
                        BaseFragment.ShowAlertDialog(getActivity(), "Product Stock",stockPopupData);
                    }

                }
            });
            holder_replica.incSchemeQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer mQty = 0;
                    try{
                        mQty =  Integer.parseInt(""+holder_replica.schemeValue.getText().toString());
                    }catch (Exception ex){

                    }
                    // Capped at 9999. Text that does not parse counts as 0, so the first press
                    // gives 1. The setText drives the watcher above, which updates the cart.
                    if(mQty<9999){
                        mQty +=1;
                        holder_replica.schemeValue.setText(String.valueOf(mQty));
                    }
                }
            });
            holder_replica.decSchemeQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer mQty = 0;
                    try{
                        mQty =  Integer.parseInt(""+holder_replica.schemeValue.getText().toString());
                    }catch (Exception ex){

                    }
                    // Floors at 0. The setText drives the watcher above, which updates the cart.
                    if(mQty>0){
                        mQty -=1;
                        holder_replica.schemeValue.setText(String.valueOf(mQty));
                    }
                }
            });
        }else{

            // The variant header is used only when grouping is on and the template has more than
            // one variant in the territory.
            if (groupVariants && row.hasField("territory_variant_count") && row.getInt("territory_variant_count") > 1) {
                ((CartViewHolder) view).variantHeaderParent.setVisibility(View.VISIBLE);
                ((CartViewHolder) view).quick_cart_parent.setVisibility(View.GONE);
                ((CartViewHolder) view).normalCartParent.setVisibility(View.GONE);
                try {
                    ProductTemplateDB tempDB = new ProductTemplateDB(mContext);
                    templateRow = tempDB.select(row.getM2ORecord("product_tmpl_id").getID());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                /*
                 * Search count
                 * */

                if(row.hasField("matched_ids") && ((List)row.get("matched_ids")).size()>0) {
                    ((CartViewHolder) view).search_count.setVisibility(View.VISIBLE);
                    ((CartViewHolder) view).search_count.setText(((List) row.get("matched_ids")).size() + " Matches");
                }else{
                    ((CartViewHolder) view).search_count.setVisibility(View.GONE);
                }
                try {
                    // A recorded local file is shown when it exists. If the name is recorded but
                    // the file is gone, the placeholder is shown and no new download is started.
                    if (templateRow.hasField("image_small_path")) {
                        ((CartViewHolder) view).variant_image = templateRow.getString("image_small_path");
                        if (templateRow.hasField("image_small_local")) {
                            final File image_file = new File(getActivity().getExternalFilesDir("salesdiary") + "/" + templateRow.getString("image_small_local"));
                            if (image_file.exists()) {
                                Bitmap bmp = BitmapFactory.decodeFile(image_file.getAbsolutePath());
                                ((CartViewHolder) view).variant_cart_image.setImageBitmap(bmp);
                            } else {
                                ((CartViewHolder) view).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                            }
                        } else {
                            ((CartViewHolder) view).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                            // No local copy is recorded: the placeholder is shown while the image
                            // downloads. The file name is then saved to the template table and the
                            // row, so later binds read the local file.
                            final AdapterItemHolder holder2 = view;
                            BaseFragment.PerformBackGroundTask(mContext, "Fetch Image", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // This callback reads the templateRow field when it runs,
                                    // which by then may hold a later bound template.
                                    String filename = FileHelper.downloadFile(mContext, new ProductTemplateDB(mContext), templateRow.getString("image_small_path"), "png");
                                    OEValues file = new OEValues();
                                    file.put("image_small_local", filename);
                                    new ProductTemplateDB(mContext).update(file, templateRow.getInt("id"));
                                    templateRow.put("image_small_local", filename);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    if (templateRow.hasField("image_small_local")) {
                                        final File image_file2 = new File(getActivity().getExternalFilesDir("salesdiary") + "/" + templateRow.getString("image_small_local"));
                                        if (image_file2.exists()) {
                                            // The holder may have been rebound to another row
                                            // while the download ran. The bitmap is set only if it
                                            // still points at this image path.
                                            if (((CartViewHolder) holder2).variant_image.equalsIgnoreCase(templateRow.getString("image_small_path"))) {
                                                Bitmap bmp1 = BitmapFactory.decodeFile(image_file2.getAbsolutePath());
                                                ((CartViewHolder) holder2).variant_cart_image.setImageBitmap(bmp1);
                                            }
                                        } else {
                                            ((CartViewHolder) holder2).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                        }
                                    } else {
                                        ((CartViewHolder) holder2).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                                    }
                                    return null;
                                }
                            });
                        }
                    } else if (row.hasField("image")) {
                        //Base Image
                        ((CartViewHolder) view).variant_cart_image.setImageBitmap(Base64Helper.getBitmapImage(mContext, templateRow.getString("image")));
                    } else {
                        ((CartViewHolder) view).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                    }
                } catch (Exception ex) {
                    ((CartViewHolder) view).variant_cart_image.setImageResource(R.drawable.ic_product_placeholder);
                }
            } else {
                ((CartViewHolder) view).variantHeaderParent.setVisibility(View.GONE);
                if (feature_quickcart) {
                    ((CartViewHolder) view).quick_cart_parent.setVisibility(View.VISIBLE);
                    ((CartViewHolder) view).normalCartParent.setVisibility(View.GONE);
                } else {
                    ((CartViewHolder) view).normalCartParent.setVisibility(View.VISIBLE);
                    ((CartViewHolder) view).quick_cart_parent.setVisibility(View.GONE);
                }
                renderProductView(row, ((CartViewHolder) view));
            }
            ((CartViewHolder) view).normalCartParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowItemPickerPopup(getActivity(), row);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            ((CartViewHolder) view).quick_cart_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowItemPickerPopup(getActivity(), row);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            ((CartViewHolder) view).normalSaleValue.setText(row.getString("sale_val"));
            ((CartViewHolder) view).saleValue.setText(row.getString("sale_val"));
            ((CartViewHolder) view).returnValue.setText(row.getString("return_val"));
            ((CartViewHolder) view).replaceValue.setText(row.getString("replace_val"));
            ((CartViewHolder) view).sampleValue.setText(row.getString("sample_val"));
            // Zero and negative stock both show as 0.
            if (row.getInt("stock_val") > 0) {
                ((CartViewHolder) view).stockValue.setText(row.getString("stock_val"));
            } else {
                ((CartViewHolder) view).stockValue.setText("0");
            }

            if (row.getInt("stock_val") > 0) {
                ((CartViewHolder) view).stockValue.setText(row.getString("stock_val"));
            } else {
                ((CartViewHolder) view).stockValue.setText("0");
            }
            ((CartViewHolder) view).rewardValue.setText(row.getString("reward_val"));

            if (has_favourites) {
                ((CartViewHolder) view).addToFavoritesQuick.setVisibility(View.VISIBLE);
                ((CartViewHolder) view).addToFavoritesNormal.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) view).addToFavoritesQuick.setVisibility(View.GONE);
                ((CartViewHolder) view).addToFavoritesNormal.setVisibility(View.GONE);
            }

            // Inactive products hide the quick cart heart and get no favourite click handlers. The
            // normal heart keeps the visibility set above.
            if (!row.getBoolean("active")) {
                ((CartViewHolder) view).addToFavoritesQuick.setVisibility(View.GONE);
            } else { //Favourite status
                if (row.hasField("is_primary_favorite")) {
                    if (row.getBoolean("is_primary_favorite")) {
                        ((CartViewHolder) view).addToFavoritesQuick.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                        ((CartViewHolder) view).addToFavoritesNormal.setImageResource(R.drawable.ic_002_favorite_heart_filled);
                    } else {
                        ((CartViewHolder) view).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                        ((CartViewHolder) view).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
                    }
                } else {
                    ((CartViewHolder) view).addToFavoritesQuick.setImageResource(R.drawable.ic_001_heart_outline);
                    ((CartViewHolder) view).addToFavoritesNormal.setImageResource(R.drawable.ic_001_heart_outline);
                }
                final AdapterItemHolder finalHolder = view;
                ((CartViewHolder) view).addToFavoritesQuick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToFavorite(row, ((CartViewHolder) finalHolder).addToFavoritesQuick);
                    }
                });

                ((CartViewHolder) view).addToFavoritesNormal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToFavorite(row, ((CartViewHolder) finalHolder).addToFavoritesNormal);
                    }
                });
            }
            ((CartViewHolder) view).mbqWarningText.setVisibility(View.GONE);
            ((CartViewHolder) view).normalMBQWarningText.setVisibility(View.GONE);
            // templateRow is set only when a variant header binds, so these fields show whichever
            // template was loaded most recently.
            if (templateRow.hasField("name")) {
                ((CartViewHolder) view).template_name.setText(templateRow.getString("name"));
            }
            if (templateRow.hasField("list_price")) {
                ((CartViewHolder) view).template_price.setText(MainActivity.currency_symbol + " " + templateRow.getString("list_price"));
            }
            if (templateRow.hasField("default_code")) {
                ((CartViewHolder) view).template_code.setText(templateRow.getString("default_code"));
            }

            if (templateRow.hasField("uom_id")) {
                ((CartViewHolder) view).template_uom.setText(templateRow.getM2ORecordValue("uom_id", "name"));
            }

            // templateRow is a field that each variant header bind overwrites. This final copy
            // keeps the template of this bind for the click handler.
            final OEDataRow finalTemplateRow3 = templateRow;
            ((CartViewHolder) view).add_variant.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // Nothing opens while popupShown is set.
                    if (!popupShown) {
                        // Without the grid module, the plain popup always receives every variant
                        // of the template, ignoring any search match.
                        if (!ModulesConfig.IsInstalled("feature_variants_grid", mContext)) {
                            showVariantsPopup(finalTemplateRow3.getString("name"), variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows());
                        } else {
                            List<OEDataRow> mList = new ArrayList<>();
                            // Search results keep only the variants whose id is in matched_ids, in
                            // child-row order. An id listed twice in matched_ids is added twice.
                            if (row.hasField("matched_ids")) {
                                //Working on variants filtering.
                                filteredVariants = new ArrayList<>();

                                for (OEDataRow r : variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows()) {
                                    for (int i : (List<Integer>) row.get("matched_ids")) {
                                        if (r.getInt("id").equals(i)) {
                                            mList.add(r);
                                        }
                                    }
                                }

                            } else {
                                //Main product searches.
                                String attr = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).getAttribute("mode") != null ? variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).getAttribute("mode").toString() : "";
                                // On the Recommended tab, with a template group in product mode,
                                // only variants carrying a non-empty mbqName are offered.
                                if (attr.equalsIgnoreCase("product") && mViewPager.getAdapter().getPageTitle(mViewPager.getCurrentItem()).toString().contains("Recommended")) {
                                    //Keep only the variants that have an mbqName.
                                    for (OEDataRow r : variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows()) {
                                        if (r.hasField("mbqName")) {
                                            if (!r.getString("mbqName").equalsIgnoreCase("")) {
                                                mList.add(r);
                                            }
                                        }
                                    }
                                } else {
                                    // The group's own child list is passed, not a copy.
                                    mList = variantGroups.get(row.getM2ORecord("product_tmpl_id").getValue()).get_childRows();
                                }
                            }

                            showVariantsGridPopup(finalTemplateRow3.getString("name"), mList, false, false);

                        }
                    }


                }
            });

            //Retailer Stock
            if (feature_retailer_stock && feature_update_stock_while_ordering) {
                ((CartViewHolder) view).stockUpdate.setVisibility(View.VISIBLE);
                ((CartViewHolder) view).stockUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)) {
                                ShowRetailerStockPickerPopup(getActivity(), row);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                ((CartViewHolder) view).stockUpdate.setVisibility(View.GONE);
            }

            //Retailer Reward
            if (feature_retailer_rewards) {
                ((CartViewHolder) view).rewardLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) view).rewardLayout.setVisibility(View.GONE);
            }

            // This reads the key schemesAvailable, while the block below reads schemesAvalilable;
            // they are separate keys, and each block acts only on its own.
            if (row.hasField("schemesAvailable") && row.getInt("schemesAvailable") > 0) {
                try {
                    removeExcludedScheme(row);
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }

            //Scheme Handling
            if (schemesAvailable.size() > 0 && row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") == 1) {
                int mScheme = 0;
                int criteria_id = 0;
                String criteria_mode = "";
                //Find the scheme mode. category,product,brand,template
                if (row.getInt("category_scheme") == 1) {
                    criteria_mode = "category";
                    for (OEDataRow sc : schemesAvailable) {
                        if (sc.hasField("criteria_type") && sc.getString("criteria_type").equalsIgnoreCase("category") && sc.hasField("criteria_category_id")) {
                            if (row.getM2ORecord("categ_id").getID() == sc.getInt("criteria_category_id")) {
                                mScheme = sc.getInt("scheme_id");
                                criteria_id = row.getM2ORecord("categ_id").getID();
                                break;
                            }
                        }
                    }
                } else if (row.getInt("product_scheme") == 1) {
                    criteria_mode = "product";
                    for (OEDataRow sc : schemesAvailable) {
                        if (sc.hasField("criteria_type") && sc.getString("criteria_type").equalsIgnoreCase("product") && sc.hasField("criteria_product_id")) {
                            if (row.getInt("id").equals(sc.getInt("criteria_product_id"))) {
                                mScheme = sc.getInt("scheme_id");
                                criteria_id = row.getInt("id");
                                break;
                            }
                        }
                    }
                } else if (row.getInt("brand_scheme") == 1) {
                    criteria_mode = "brand";
                    for (OEDataRow sc : schemesAvailable) {
                        if (sc.hasField("criteria_type") && sc.getString("criteria_type").equalsIgnoreCase("brand") && sc.hasField("criteria_brand_id")) {
                            if (row.getM2ORecord("brand_id").getID() == sc.getInt("criteria_brand_id")) {
                                mScheme = sc.getInt("scheme_id");
                                criteria_id = row.getM2ORecord("brand_id").getID();
                                break;
                            }
                        }
                    }
                } else if (row.getInt("template_scheme") == 1) {
                    criteria_mode = "template";
                    for (OEDataRow sc : schemesAvailable) {
                        if (sc.hasField("criteria_type") && sc.getString("criteria_type").equalsIgnoreCase("template") && sc.hasField("criteria_template_id")) {
                            if (row.getM2ORecord("product_tmpl_id").getID() == sc.getInt("criteria_template_id")) {
                                mScheme = sc.getInt("scheme_id");
                                criteria_id = row.getM2ORecord("product_tmpl_id").getID();
                                break;
                            }
                        }

                    }
                }
                // A scheme id of 0 means no scheme in the list matched this row's criteria, so
                // both scheme labels are hidden.
                if (mScheme > 0) {
                    try {
                        SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                        final OEDataRow schemeRow = schemeDB.select(mScheme);
                        String text_to_be_shown = "";
                        // The scheme name is shown only when it exists and the name feature module
                        // is installed; otherwise the detail text is generated from the matched
                        // criteria.
                        if (schemeRow.hasField("name") && ModulesConfig.IsInstalled("feature_show_scheme_name", mContext)) {
                            text_to_be_shown = schemeRow.getString("name");
                        } else {
                            text_to_be_shown = SaleSchemeDB.GenerateAdvanceSchemeDetails(mContext, schemeRow, criteria_mode, criteria_id, "selector");
                        }
                        ((CartViewHolder) view).schemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) view).schemeName.setText(text_to_be_shown);
                        ((CartViewHolder) view).normalSchemeName.setVisibility(View.VISIBLE);
                        ((CartViewHolder) view).normalSchemeName.setText(text_to_be_shown);
                        // A description of exactly "<p><br></p>" is treated as empty and gets no
                        // description popup.
                        if (schemeRow.hasField("description") && !schemeRow.getString("description").equalsIgnoreCase("<p><br></p>")) {
                            ((CartViewHolder) view).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        showDescPopup(mContext, schemeRow.getString("description"));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            ((CartViewHolder) view).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        showDescPopup(mContext, schemeRow.getString("description"));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }

                        // Set after the description listener on purpose: setOnClickListener
                        // replaces the earlier one, so and_combo schemes open the details popup
                        // instead of the description.
                        if (schemeRow.hasField("criteria_mode") && schemeRow.getString("criteria_mode").equalsIgnoreCase("and_combo")) {
                            ((CartViewHolder) view).schemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }
                        if (schemeRow.hasField("criteria_mode") && schemeRow.getString("criteria_mode").equalsIgnoreCase("and_combo")) {
                            ((CartViewHolder) view).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSchemeDetailsPopup(row);
                                }
                            });
                        }


                    } catch (Exception e) {
                        // On failure the error text is shown, and the label visibility keeps
                        // whatever the recycled holder had.
                        e.printStackTrace();
                        ((CartViewHolder) view).schemeName.setText("Scheme Configuration Error");
                        ((CartViewHolder) view).normalSchemeName.setText("Scheme Configuration Error");
                    }
                } else {
                    ((CartViewHolder) view).schemeName.setVisibility(View.GONE);
                    ((CartViewHolder) view).normalSchemeName.setVisibility(View.GONE);
                }

            } else if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 1) {
                //Means more than one scheme have been found.Need to show user the view to of scheme select.
                ((CartViewHolder) view).schemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) view).schemeName.setText(row.getInt("schemesAvalilable") + " schemes Available.");
                ((CartViewHolder) view).schemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSchemeDetailsPopup(row);
                    }
                });

                ((CartViewHolder) view).normalSchemeName.setVisibility(View.VISIBLE);
                ((CartViewHolder) view).normalSchemeName.setText(row.getInt("schemesAvalilable") + " schemes Available.");
                ((CartViewHolder) view).normalSchemeName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSchemeDetailsPopup(row);
                    }
                });
            } else {
                ((CartViewHolder) view).schemeName.setVisibility(View.GONE);
                ((CartViewHolder) view).normalSchemeName.setVisibility(View.GONE);
            }

            // The stock entry layout depends only on the update stock flag, not on retailer stock.
            if (feature_update_stock_while_ordering) {
                ((CartViewHolder) view).stockLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) view).stockLayout.setVisibility(View.GONE);
            }

            //Sample Related
            if (featureSample && !feature_sample_parent_link && feature_show_sample_quickcart) {
                ((CartViewHolder) view).sampleLayout.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) view).sampleLayout.setVisibility(View.GONE);
            }

            if (featureSample) {
                ((CartViewHolder) view).normalSampleValue.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) view).normalSampleValue.setVisibility(View.GONE);
            }

            //Variants of this template already in the cart
            List<OEDataRow> cartVariants = new ArrayList<>();
            // Cart lines are tied to this template through prod_template_id. Any match switches
            // the button to "Update" and lists those lines.
            for (OEDataRow cart_row : cart.cartItemList) {
                if (cart_row.hasField("prod_template_id") && cart_row.getInt("prod_template_id").equals(row.getM2ORecord("product_tmpl_id").getID())) {
                    cartVariants.add(cart_row);
                }
            }
            if (cartVariants.size() > 0) {
                ((CartViewHolder) view).add_variant.setText("Update");
                ((CartViewHolder) view).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_primary));
                ((CartViewHolder) view).variantChildRV.setVisibility(View.VISIBLE);
                displayVariantsDetailsOnly(mContext, ((CartViewHolder) view).variantChildRV, cartVariants, row.getM2ORecordValue("uom_id", "name"));
            } else {
                ((CartViewHolder) view).add_variant.setText("Add Variant");
                ((CartViewHolder) view).add_variant.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_corner_green_medium));
                ((CartViewHolder) view).variantChildRV.setVisibility(View.GONE);
            }

            // mbqCount belongs to the quick cart layout and mbqCount1 to the normal layout.
            final CartViewHolder finalViewReplica1234 = ((CartViewHolder) view);
            final TextView mbqCount = finalViewReplica1234.mbqWarningText;
            final TextView mbqCount1 = finalViewReplica1234.normalMBQWarningText;

            final EditText mainSaleText = finalViewReplica1234.normalSaleValue;
            // These buttons always edit normalSaleValue and report to the normal warning text,
            // even in quick cart mode. Text that does not parse is logged and nothing is
            // committed.
            finalViewReplica1234.increaseQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int qty = 0;
                        if (!mainSaleText.getText().toString().equalsIgnoreCase("")) {
                            qty = Integer.parseInt(mainSaleText.getText().toString());
                        }
                        // Text that parses to a negative number is left as it is. makeSaleEntry is
                        // still called with that value.
                        if (qty >= 0) {
                            qty += 1;
                            mainSaleText.setText("" + qty);
                        }
                        makeSaleEntry(row, qty, mbqCount1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            finalViewReplica1234.decreaseQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int qty = 0;
                        if (!mainSaleText.getText().toString().equalsIgnoreCase("")) {
                            qty = Integer.parseInt(mainSaleText.getText().toString());
                        }
                        // The quantity floors at 0; at 0 a sale entry of 0 is still made on every
                        // press.
                        if (qty > 0) {
                            qty = qty - 1;
                            mainSaleText.setText("" + qty);
                        }
                        makeSaleEntry(row, qty, mbqCount1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });


            // Only the sale field of the active layout gets the watcher and focus handling; the
            // other one is display only.
            if (!feature_quickcart) {
                final EditText saleEditText = ((CartViewHolder) view).normalSaleValue;
                saleEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Typing only records which field, row, type and text are pending. The
                        // cart itself changes here only when the field loses focus.
                        finalQtyValue = saleEditText.getText().toString();
                        lastItem = saleEditText;
                        lastItemType = "normal";
                        lastSelectedRow = row;
                        lastSelectedLayout = ((CartViewHolder) finalViewReplica1234);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                saleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // While onReturn is set, the next focus change is consumed without
                        // committing a quantity, and the flag is cleared so the following one
                        // commits.
                        if (onReturn) {
                            onReturn = false;

                        } else {
                            if (!hasFocus) {
                                int qty = 0;
                                // Empty text commits 0, which still goes through makeSaleEntry.
                                if (!saleEditText.getText().toString().equalsIgnoreCase("")) {
                                    qty = Integer.parseInt(saleEditText.getText().toString());
                                }

                                makeSaleEntry(row, qty, mbqCount1);
                            }

                        }

                    }
                });

            } else {
                final EditText saleEditText = ((CartViewHolder) view).saleValue;
                saleEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        finalQtyValue = saleEditText.getText().toString();
                        lastItem = saleEditText;
                        lastItemType = "normal";
                        lastSelectedRow = row;
                        lastSelectedLayout = ((CartViewHolder) finalViewReplica1234);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                ((CartViewHolder) view).saleValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (onReturn) {
                            onReturn = false;

                        } else {
                            if (!hasFocus) {
                                int qty = 0;
                                if (!saleEditText.getText().toString().equalsIgnoreCase("")) {
                                    qty = Integer.parseInt(saleEditText.getText().toString());
                                }

                                // The quick cart field reports to the quick cart warning text,
                                // mbqCount, not mbqCount1.
                                makeSaleEntry(row, qty, mbqCount);
                            }

                        }

                    }
                });
            }

            final EditText sampleEditText = ((CartViewHolder) view).sampleValue;
            sampleEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = sampleEditText.getText().toString();
                    lastItem = sampleEditText;
                    lastItemType = "sample";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            sampleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // "0" and empty text both commit a sample quantity of 0. Unlike the sale
                        // and replace fields, this field does not look at onReturn.
                        if (!sampleEditText.getText().toString().equals("0") && !sampleEditText.getText().toString().equals("")) {
                            lastItem = sampleEditText;
                            lastItemType = "sample";
                            lastSelectedRow = row;
                            int qty = Integer.parseInt(sampleEditText.getText().toString());
                            makeSampleEntry(row, qty);
                        } else {
                            makeSampleEntry(row, 0);
                        }
                    }
                }
            });

            //Return Edit Text
            final EditText returnText = ((CartViewHolder) view).returnValue;
            returnText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = returnText.getText().toString();
                    lastItem = returnText;
                    lastItemType = "return";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            returnText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // "0" and empty text both commit a return of 0. This field does not look
                        // at onReturn either.
                        if (!returnText.getText().toString().equals("0") && !returnText.getText().toString().equals("")) {
                            int qty = Integer.parseInt(returnText.getText().toString());
                            makeReturnEntry(row, qty);
                        } else {
                            makeReturnEntry(row, 0);
                        }
                    }
                }
            });


            final EditText replaceText = ((CartViewHolder) view).replaceValue;
            replaceText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = replaceText.getText().toString();
                    lastItem = replaceText;
                    lastItemType = "replace";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            replaceText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (onReturn) {
                        onReturn = false;
                        //Don't do anything
                    } else {
                        if (!hasFocus) {
                            // "0" and empty text both commit a replacement of 0.
                            if (!replaceText.getText().toString().equals("0") && !replaceText.getText().toString().equals("")) {
                                int qty = Integer.parseInt(replaceText.getText().toString());
                                makeReplaceEntry(row, qty);
                            } else {
                                makeReplaceEntry(row, 0);
                            }
                        }
                    }

                }
            });

            //Stock entry
            final EditText stockEntryView = ((CartViewHolder) view).stockValue;
            stockEntryView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = stockEntryView.getText().toString();
                    lastItem = stockEntryView;
                    lastItemType = "stock";
                    lastSelectedRow = row;
                    lastSelectedLayout = ((CartViewHolder) finalViewReplica1234);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            stockEntryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Empty text commits nothing. A 0 is sent only when a positive stock_qty was
                    // recorded before, so a row that never had stock does not get a zero entry.
                    // Any other value is committed and cached in stock_qty: 5 then 0 sends both, 0
                    // alone sends nothing.
                    if (!hasFocus) {
                        if (!stockEntryView.getText().toString().equals("")) {
                            int qty = Integer.parseInt(stockEntryView.getText().toString());
                            if (qty == 0) {
                                if (row.getInt("stock_qty") > 0) {
                                    makeStockEntry(row, qty);
                                    row.put("stock_qty", 0);
                                }
                            } else {
                                makeStockEntry(row, qty);
                                row.put("stock_qty", qty);
                            }
                        }
                    }
                }
            });


            //Reward
            final EditText rewardEntryView = ((CartViewHolder) view).rewardValue;
            rewardEntryView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    finalQtyValue = rewardEntryView.getText().toString();
                    lastItem = rewardEntryView;
                    lastItemType = "reward";
                    lastSelectedRow = row;
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            rewardEntryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // A reward of 0 or empty text is never committed, so clearing the field
                        // does not change the recorded reward.
                        if (!rewardEntryView.getText().toString().equals("0") && !rewardEntryView.getText().toString().equals("")) {
                            int qty = Integer.parseInt(rewardEntryView.getText().toString());
                            makeRewardEntry(row, qty);
                        }
                    }
                }
            });


            // In edit mode the order type decides which single entry section is shown. Empty,
            // "none", the text "null" and "sale" all mean sale. This runs after the sample
            // visibility above and overrides it. An unknown type hides all four sections.
            if (order_edit_mode) {
                if (cart.order_type.equalsIgnoreCase("") || cart.order_type.equalsIgnoreCase("none") || cart.order_type.equalsIgnoreCase("null") || cart.order_type.equalsIgnoreCase("sale")) {
                    ((CartViewHolder) view).saleLayout.setVisibility(View.VISIBLE);
                    ((CartViewHolder) view).sampleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) view).returnLayout.setVisibility(View.GONE);
                    ((CartViewHolder) view).replaceLayout.setVisibility(View.GONE);
                } else {
                    //if there is some other type
                    ((CartViewHolder) view).saleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) view).sampleLayout.setVisibility(View.GONE);
                    ((CartViewHolder) view).returnLayout.setVisibility(View.GONE);
                    ((CartViewHolder) view).replaceLayout.setVisibility(View.GONE);

                    if (cart.order_type.equalsIgnoreCase("replace")) {
                        ((CartViewHolder) view).replaceLayout.setVisibility(View.VISIBLE);
                    }

                    if (cart.order_type.equalsIgnoreCase("return")) {
                        ((CartViewHolder) view).returnLayout.setVisibility(View.VISIBLE);
                    }

                    if (cart.order_type.equalsIgnoreCase("sample")) {
                        ((CartViewHolder) view).sampleLayout.setVisibility(View.VISIBLE);
                    }
                }

            }

        }


        return view.itemView;
    }

    /**
     * Starts as an empty row rather than null.
     */
    OEDataRow lastSelectedRow = new OEDataRow();

    private String type = "";
    private int customer_id;
    /**
     * When set, the next focus change of the sale or replace field is skipped once and the flag is
     * cleared.
     */
    boolean onReturn = false;
    boolean order_edit_mode = false; //Enabled if we are trying to edit an already created order.

}
