package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.cart_variants.CatalogImageAdapter;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fragment whose adapters show product variants for the combo cart. The adapter constructors read
 * cart.cartItemList, so cart must be set before any adapter is built.
 */
public class PrimaryComboProductSelector extends BaseTabLayoutFragment {
	CatalogImageAdapter adapter;

	boolean onReturn = false;
	boolean order_edit_mode = false;
	OEDataRow currentSelectedVariant;
	OEDataRow previousSelectedVariant;

	private boolean feature_product_suggestion;
	private boolean feature_mrp_discount = false;
	private boolean feature_secondary_suggested_order = false;

	ComboCartObject cart;


	/**
	 * Outer list adapter with one row per variant group. Each row holds a three-column grid of
	 * that group's variants.
	 */
	public class VariantGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		List<OEDataRow> variants;
		LayoutInflater inflater = null;
		Context mContext;
		View mView;
		HashMap<String, ProductGroupItemAdapter> groupAdapters = null;
		LinkedHashMap<Integer,List<OEDataRow>> variantGroupings;

		public VariantGridAdapter(Context context, List<OEDataRow> objects, View view) {
			this.variants = objects;
			this.mContext = context;
			this.mView = view;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			groupAdapters = new HashMap<>();

			// Groups variants by the id of group_attr_id, and rows without that field go under key
			// 0. LinkedHashMap keeps first-seen order, which onBindViewHolder relies on to map a
			// position to a group.
			variantGroupings = new LinkedHashMap<>();
			for (OEDataRow variant : this.variants) {
				if (variant.hasField("group_attr_id")) {
					int currentVarId = variant.getM2ORecord("group_attr_id").getID();
					if (variantGroupings.containsKey(currentVarId)) {
						variantGroupings.get(currentVarId).add(variant);
					} else {
						List<OEDataRow> vl = new ArrayList<>();
						vl.add(variant);
						variantGroupings.put(currentVarId, vl);
					}
				} else {
					if (variantGroupings.containsKey(0)) {
						variantGroupings.get(0).add(variant);
					} else {
						List<OEDataRow> vl = new ArrayList<>();
						vl.add(variant);
						variantGroupings.put(0, vl);
					}
				}
			}

			// Copies quantities already in the cart onto the variant rows so the grid can show
			// them.
			if(order_edit_mode  || cart.cartItemList.size() > 0 ){

				for (OEDataRow var : objects) {
					// Resets sale_val first so a variant with no matching normal cart line shows
					// 0.
					var.put("sale_val", 0);
					for (OEDataRow item : cart.cartItemList){
						// Matches on product_id against id as strings, ignoring case.
						if (item.getInt("product_id").toString().equalsIgnoreCase(var.getString("id"))){
							// A normal line counts only when its product_uom equals the variant's
							// uom_id. A normal line with another unit sets nothing.
							if (item.getString("type").equalsIgnoreCase("normal") && var.getM2ORecord("uom_id").getID() == item
									.getInt("product_uom")) {
								var.put("sale_val", item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("return")){
								// Return quantities are stored negated, so a return of 3 is kept
								// as -3.
								var.put("return_val",- 1*item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("sample")){
								var.put("sample_val",item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("damaged")){
								var.put("replace_val",item.getInt("product_uom_qty"));
							}
							if(item.hasField("reward")){
								var.put("reward_val",item.getInt("reward"));

							}
							// Copies the discount only when it is above 0, so a zero discount
							// leaves any earlier value in place.
							if(feature_mrp_discount) {
								if (item.hasField("discount") && item.getDouble("discount") > 0) {
									var.put("discount", item.getDouble("discount"));
								}
							}
							// Stops at the first cart line for this product, so later lines for
							// the same product are not applied here.
							break;
						}
					}
				}
			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.grid_variants_list_item, parent, false);
			return new VariantGridItem(view);

		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Position n is the nth group in insertion order. The values are copied to an array on
			// every bind.
			List<OEDataRow> groupVariants = (List<OEDataRow>) variantGroupings.values().toArray()[position];

			String groupName = "Default";
			if (groupVariants.size() > 0) {
				if (groupVariants.get(0).hasField("group_name")) {
					groupName = groupVariants.get(0).getString("group_name");
					((VariantGridItem)holder).groupName.setText(groupName);
				} else {
					((VariantGridItem)holder).groupName.setText("Default");
				}
			}

			// Group adapters are cached by group name, with "Default" used when the name is
			// missing. Groups that share a name reuse the adapter made for the first one bound.
			// The inner grid has nested scrolling turned off so it scrolls with the outer list.
			if (groupAdapters.get(groupName) == null) {
				ProductGroupItemAdapter groupAdapter = new ProductGroupItemAdapter(getActivity(),
						groupVariants, mView);
				groupAdapters.put(groupName, groupAdapter);
			}

			((VariantGridItem) holder).variantsGrid.setLayoutManager(new GridLayoutManager(mContext, 3));
			((VariantGridItem) holder).variantsGrid.setHasFixedSize(false);
			((VariantGridItem) holder).variantsGrid.setNestedScrollingEnabled(false);
			((VariantGridItem) holder).variantsGrid.setAdapter(groupAdapters.get(groupName));

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Refreshes the current and previous selection in their group adapters. A group that has
		 * not been bound yet has no adapter and is skipped. previousSelectedVariant must not be
		 * null.
		 */
		public void updateSelectedItem() {
			String selectedGroup = "Default";
			if (currentSelectedVariant.hasField("group_name")) {
				selectedGroup = currentSelectedVariant.getString("group_name");
			}
			if (groupAdapters.containsKey(selectedGroup)) {
				groupAdapters.get(selectedGroup).updateSelectedItem(currentSelectedVariant);
			}

			// When both selections have the same id, the item was already refreshed above and is
			// not refreshed again.
			if(!previousSelectedVariant.get("id").equals(currentSelectedVariant.get("id"))){
				String previousSelectedGroup = "Default";
				if (previousSelectedVariant.hasField("group_name")) {
					previousSelectedGroup = previousSelectedVariant.getString("group_name");
				}
				if (groupAdapters.containsKey(previousSelectedGroup)) {
					groupAdapters.get(previousSelectedGroup).updateSelectedItem(previousSelectedVariant);
				}
			}

		}

		public class VariantGridItem extends RecyclerView.ViewHolder {
			TextView groupName;
			RecyclerView variantsGrid;

			VariantGridItem(View view) {
				super(view);

				groupName = view.findViewById(R.id.groupName);
				variantsGrid = view.findViewById(R.id.variantsGrid);
			}

		}

		@Override
		public int getItemCount() {
			return variantGroupings.size();
		}

		/**
		 * Rebuilds the groups from a new list. Unlike the constructor, rows without group_attr_id
		 * are left out, and cart quantities are not copied again.
		 */
		public void setData(List<OEDataRow> variantList) {
			this.variants = variantList;
			variantGroupings = new LinkedHashMap<>();
			for (OEDataRow variant : this.variants) {
				if (variant.hasField("group_attr_id")) {
					int currentVarId = variant.getM2ORecord("group_attr_id").getID();
					if (variantGroupings.containsKey(currentVarId)) {
						variantGroupings.get(currentVarId).add(variant);
					} else {
						List<OEDataRow> vl = new ArrayList<>();
						vl.add(variant);
						variantGroupings.put(currentVarId, vl);
					}
				}
			}

			notifyDataSetChanged();
		}

	}

	/**
	 * Flat list adapter that shows one row per variant, with a group header at the start of each
	 * group.
	 */
	public class VariantsProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		List<OEDataRow> variantProducts;
		private int rowLayout;
		private Context mContext;
		String templateName;
		SharedPreferences mPref;
		private boolean ivVisible;
		private boolean visible = true;
		private boolean body_visibility = true;

		public VariantsProductsAdapter(String originalTemplateName, List<OEDataRow> objects, int rowLayout, Context context, Boolean iVisible) {
			this.variantProducts = objects;
			this.rowLayout = rowLayout;
			this.mContext = context;
			this.ivVisible = iVisible;
			this.templateName = originalTemplateName;
			mPref = PreferenceManager.getDefaultSharedPreferences(mContext);

			// sorting the list
			OEDataRow tempProduct = new OEDataRow();
			// Sorts the passed list in place by group_attr_id id, ascending, so the caller's list
			// is reordered too. Every row must have group_attr_id. The header logic in
			// onBindViewHolder needs each group's rows to sit next to each other.
			for (int i = 0; i < objects.size(); i++) {
				for (int j = i + 1; j < objects.size(); j++) {
					if (objects.get(i).getM2ORecord("group_attr_id").getID() > objects.get(j).getM2ORecord("group_attr_id").getID()) {
						tempProduct = objects.get(i);
						objects.set(i, objects.get(j));
						objects.set(j, tempProduct);
					}
				}
			}

			// Same cart copy as the grid adapter, but sale_val is not reset and no loop stops
			// early, so a later matching cart line overwrites an earlier one.
			if(order_edit_mode  || cart.cartItemList.size() > 0 ){

				for (OEDataRow var : objects) {
					for (OEDataRow item : cart.cartItemList){
						if (item.getInt("product_id").toString().equalsIgnoreCase(var.getString("id"))){
							if (item.getString("type").equalsIgnoreCase("normal") && var.getM2ORecord("uom_id").getID() == item
									.getInt("product_uom")) {
								var.put("sale_val", item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("return")){
								var.put("return_val",- 1*item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("sample")){
								var.put("sample_val",item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("damaged")){
								var.put("replace_val",item.getInt("product_uom_qty"));
							}
							if(item.hasField("reward")){
								var.put("reward_val",item.getInt("reward"));

							}
						}
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(rowLayout, parent, false);
			return new VHItem(v );
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder1, int position) {
			final OEDataRow row = variantProducts.get(position);

			// A header is shown on the first row and wherever the group id differs from the row
			// before.
			if(position == 0){
				((VHItem) holder1).groupNameHeader.setVisibility(View.VISIBLE);
			} else if(row.getM2ORecord("group_attr_id").getID() == variantProducts.get(position-1).getM2ORecord("group_attr_id")
					.getID()){
				((VHItem) holder1).groupNameHeader.setVisibility(View.GONE);
			}else{
				((VHItem) holder1).groupNameHeader.setVisibility(View.VISIBLE);
			}

			((VHItem) holder1).normalCartParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					try {
						ShowItemPickerPopup(mContext, row);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			((VHItem) holder1).normalMBQWarningText.setVisibility(View.GONE);
			((VHItem) holder1).normalCartParent.setVisibility(View.VISIBLE);
			((VHItem) holder1).normalProductName.setText(row.getString("variant_name"));
			((VHItem) holder1).groupName.setText(templateName + " - "+row.getString("group_name"));
			final EditText normalSaleEdit = ((VHItem) holder1).normalSaleValue;
			((VHItem) holder1).increaseQty.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Empty text counts as 0. Text that is not a number throws in parseInt; the
					// exception is caught and no entry is made.
					try {
						int currentQty = 0;
						if (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) {
							currentQty = Integer.parseInt(normalSaleEdit.getText().toString());
						}

						// Negative text is not incremented, but makeSaleEntry is still called with
						// that value.
						if (currentQty >= 0) {
							currentQty++;
							normalSaleEdit.setText("" + currentQty);
						}

						makeSaleEntry(row, currentQty, ((VHItem) holder1).normalMBQWarningText);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			EditText normalSaleEdit2 = normalSaleEdit;

			if (row.hasField("extra_margin") && row.getDouble("extra_margin") > 0) {
				((VHItem)holder1).beforeDiscountPrice.setVisibility(View.VISIBLE);
				((VHItem)holder1).beforeDiscountPrice.setPaintFlags(((VHItem)holder1).beforeDiscountPrice
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				((VHItem)holder1).beforeDiscountPrice.setText( MainActivity.currency_symbol + " " + MathHelper.round(row.getDouble("lst_price") + 0,2).doubleValue());
				// extra_margin is a percentage off lst_price. For example, 200 with a margin of 10
				// gives 200 - 20 = 180, shown next to the struck-through 200.
				double priceAfterDiscount =
						row.getDouble("lst_price") - ((row.getDouble("lst_price") * row.getDouble("extra_margin")) / 100);

				((VHItem)holder1).prodPrice.setText(MainActivity.currency_symbol + " "+ MathHelper.round(priceAfterDiscount + 0,2).doubleValue());
			} else {
				((VHItem)holder1).beforeDiscountPrice.setVisibility(View.GONE);
				((VHItem)holder1).prodPrice.setText(MainActivity.currency_symbol + " "+MathHelper.round(row.getDouble("lst_price") + 0,2).doubleValue());
			}

			((VHItem) holder1).decreaseQty.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					try {
						int currentQty = 0;
						if (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) {
							currentQty = Integer.parseInt(normalSaleEdit.getText().toString());
						}

						// The decrease stops at 0. makeSaleEntry still runs when the value stays
						// at 0.
						if (currentQty > 0) {
							currentQty--;
							normalSaleEdit.setText("" + currentQty);
						}

						makeSaleEntry(row, currentQty, ((VHItem) holder1).normalMBQWarningText);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			if (row.hasField("sale_val") && row.getInt("sale_val") > 0) {
				normalSaleEdit2.setText(row.getString("sale_val"));
			}
			normalSaleEdit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean focus) {
					// One focus change is ignored while onReturn is set, and the flag is cleared.
					// Otherwise losing focus records the typed quantity, with empty text taken as
					// 0.
					if (onReturn) {
						onReturn = false;
					} else {
						if (!focus) {
							int qty;
							if (!normalSaleEdit.getText().toString().equalsIgnoreCase("")) {
								qty = Integer.parseInt(normalSaleEdit.getText().toString());
							} else {
								qty = 0;
							}
							makeSaleEntry(row, qty, ((VHItem) holder1).normalMBQWarningText);
						}
					}
				}
			});

			if(feature_secondary_suggested_order){
				// When both are present, sugg takes precedence over qty_recommended. The value is
				// shown divided by factor_inv, so sugg 24 with factor_inv 12 shows 2.0. INVISIBLE
				// keeps the space in the row.
				if (row.hasField("sugg") && row.getInt("sugg") > 0) {
					((VHItem) holder1).normalSuggValue.setVisibility(View.VISIBLE);
					((VHItem) holder1).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("sugg") / row.getDouble("factor_inv"))));
				} else if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0) {
					((VHItem) holder1).normalSuggValue.setVisibility(View.VISIBLE);
					((VHItem) holder1).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
				} else {
					((VHItem) holder1).normalSuggValue.setVisibility(View.INVISIBLE);
				}
			}else if (feature_product_suggestion) {
				if (row.hasField("qty_recommended") && row.getInt("qty_recommended") > 0 ) {
					((VHItem) holder1).normalSuggValue.setVisibility(View.VISIBLE);
					((VHItem) holder1).normalSuggValue.setText("Sugg : " + MathHelper.roundFloat((float) (row.getDouble("qty_recommended") / row.getDouble("factor_inv"))));
				} else {
					((VHItem) holder1).normalSuggValue.setVisibility(View.INVISIBLE);
				}
			} else {
				((VHItem) holder1).normalSuggValue.setVisibility(View.INVISIBLE);
			}

			if (row.hasField("schemesAvalilable") && row.getInt("schemesAvalilable") > 0) {
				((VHItem) holder1).availableSchemes.setVisibility(View.VISIBLE);
				((VHItem) holder1).availableSchemes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showSchemeDetailsPopup(row);
					}
				});
			} else {
				((VHItem) holder1).availableSchemes.setVisibility(View.GONE);
			}
		}


		@Override
		public int getItemCount() {
			return variantProducts != null ? variantProducts.size() : 0;
		}

		public class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener {

			LinearLayout normalCartParent;
			LinearLayout saleLayout;
			TextView normalProductName;
			RelativeLayout groupNameHeader;
			EditText normalSaleValue;
			ImageView increaseQty, decreaseQty;
			TextView groupName, prodPrice, beforeDiscountPrice;
			TextView normalSuggValue;
			TextView normalMBQWarningText;
			ImageView availableSchemes;

			public VHItem(View v) {
				super(v);
				normalCartParent = v.findViewById(R.id.normalCartParent);
				saleLayout = v.findViewById(R.id.saleLayout);
				normalProductName = v.findViewById(R.id.normalProductName);
				groupNameHeader = v.findViewById(R.id.groupNameHeader);
				normalSaleValue = v.findViewById(R.id.normalSaleValue);
				increaseQty = v.findViewById(R.id.increaseQty);
				decreaseQty = v.findViewById(R.id.decreaseQty);
				groupName = v.findViewById(R.id.groupName);
				prodPrice = v.findViewById(R.id.prodPrice);
				beforeDiscountPrice = v.findViewById(R.id.beforeDiscountPrice);
				normalSuggValue = v.findViewById(R.id.normalSuggValue);
				normalMBQWarningText = v.findViewById(R.id.normalMBQWarningText);
				availableSchemes = v.findViewById(R.id.availableSchemes);
			}

			@Override
			public void onClick(View view) {

			}
		}
	}

	/**
	 * Adapter for one group's three-column variant grid, made and cached by VariantGridAdapter.
	 */
	public class ProductGroupItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		List<OEDataRow> variants;
		Context mContext;
		View mView;
		LayoutInflater inflater = null;

		public ProductGroupItemAdapter(Context context, List<OEDataRow> objects, View view) {
			this.variants = objects;
			this.mContext = context;
			this.mView = view;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if(order_edit_mode  || cart.cartItemList.size() > 0 ){

				for (OEDataRow var : objects) {
					// sale_val is reset to 0 before matching. Because no loop stops early, the
					// last matching cart line for a product wins.
					var.put("sale_val", 0);
					for (OEDataRow item : cart.cartItemList){
						if (item.getInt("product_id").toString().equalsIgnoreCase(var.getString("id"))){
							if (item.getString("type").equalsIgnoreCase("normal") && var.getM2ORecord("uom_id").getID() == item
									.getInt("product_uom")) {
								var.put("sale_val", item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("return")){
								var.put("return_val",- 1*item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("sample")){
								var.put("sample_val",item.getInt("product_uom_qty"));
							}
							else if(item.getString("type").equalsIgnoreCase("damaged")){
								var.put("replace_val",item.getInt("product_uom_qty"));
							}
							if(item.hasField("reward")){
								var.put("reward_val",item.getInt("reward"));

							}
						}
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.grid_item_variants, parent, false);
			return new VariantGridItem(view);
		}

		/**
		 * This holder is separate from VariantGridAdapter.VariantGridItem and binds the
		 * grid_item_variants layout.
		 */
		public class VariantGridItem extends RecyclerView.ViewHolder {

			RelativeLayout grid_item_layout;
			TextView variantName;
			TextView saleValue;
			TextView stockValue;
			ImageView priority;
			RelativeLayout stockLayoutParent;
			CardView parentCard;
			ImageView schemeIndicator;

			VariantGridItem(View view) {
				super(view);

				variantName = view.findViewById(R.id.variantName);
				saleValue = view.findViewById(R.id.saleValue);
				stockValue = view.findViewById(R.id.stockValue);
				schemeIndicator = view.findViewById(R.id.schemeIndicator);
				priority = view.findViewById(R.id.priority);
				grid_item_layout = view.findViewById(R.id.grid_item_layout);
				parentCard = view.findViewById(R.id.parentCard);
				stockLayoutParent = view.findViewById(R.id.stockLayoutParent);
			}

		}

	}

}
