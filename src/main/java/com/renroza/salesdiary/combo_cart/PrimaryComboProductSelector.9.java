package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import java.util.List;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;

public class PrimaryComboProductSelector extends BaseTabLayoutFragment {

	private boolean feature_mrp_discount = false;
	ComboCartObject cart;

	private Bundle bundle;
	int scheme_id = 0;
	boolean order_edit_mode = false;
	private int supplier_id = 0;
	ImageView cartImage;

	TextView cartTotal, cartItems;

	Button dismiss;

	PopupWindow popupWindow;

	List<OEDataRow> uomData;

	/**
	 * Lets the quantity be split across UOMs of the product's UOM category. The total is written
	 * back in base units.
	 */
	private void ShowUOMPicker(Context context, OEDataRow cur_row, EditText cur_text) throws Exception {

		LayoutInflater layoutInflater
				= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.uom_picker_popup, null);

		popupWindow = new PopupWindow(
				popupView, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		LinearLayout uom_layout = popupView.findViewById(R.id.uom_layout);

		TextView productName = popupView.findViewById(R.id.templateName);
		productName.setText(cur_row.getString("name"));

		ProductUomDB UomDb = new ProductUomDB(context);

		// Only active, visible UOMs of the same category as the product's UOM, ordered by
		// sequence.
		uomData = UomDb.selectRaw("active = 'true'" +
						" and hide_in_stock = 'false' " +
						" and category_id = " + cur_row.getM2ORecord("uom_id").browse().getM2ORecord("category_id").getID()
				, " Order By sequence asc");

		if (uomData.size() > 0) {
			JSONObject uom_json = new JSONObject();
			if (cur_row.hasField("uom_json")) {
				uom_json = cur_row.getJSON("uom_json");
			}
			uom_layout.setVisibility(View.VISIBLE);
			uom_layout.removeAllViews();

			for (int i = 0; i < uomData.size(); i++) {

				OEDataRow curRow = uomData.get(i);

				LayoutInflater row_inflater
						= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				LinearLayout inflated_layout = (LinearLayout) row_inflater.inflate(R.layout.audit_product_grid_item, null);

				EditText value = (EditText) inflated_layout.findViewById(R.id.value);
				TextView UomName = (TextView) inflated_layout.findViewById(R.id.uomName);

				value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							// Lost focus from the edit box - store the entered quantity
							if(value.getText().toString().equalsIgnoreCase("")) {
								return;
							}
							curRow.put("qty", value.getText());
						}
					}
				});

				// Keeps "qty" in step with every edit, so OK sees the latest value even when focus
				// never left the box.
				value.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						curRow.put("qty", s.toString());
					}
				});

				UomName.setText(curRow.getString("name"));

				// Previously entered quantities are keyed by UOM id, so reopening the picker
				// refills each box.
				if(uom_json.has(curRow.getString("id"))) {
					value.setText(uom_json.getString(curRow.getString("id")));
				}

				uom_layout.addView(inflated_layout);
			}
		}

		Button dismiss = (Button)popupView.findViewById(R.id.cancelNumButton);
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		Button ok = (Button)popupView.findViewById(R.id.okNumButton);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject uom_json = new JSONObject();
				int total_qty = 0;
				for (OEDataRow curRow : uomData) {
					try {
						// Rows left empty count as 0 and still get an entry in uom_json. Rows
						// without factor_inv are left out of both the total and uom_json.
						if (!curRow.hasField("qty"))
							curRow.put("qty", 0);
						if (curRow.hasField("factor_inv") && curRow.hasField("qty")) {
							// Example: 2 of a UOM with factor_inv 12 plus 3 with factor_inv 1
							// gives 27.
							total_qty += (curRow.getInt("factor_inv") * curRow.getInt("qty"));
							uom_json.put(curRow.getString("id"), curRow.getInt("qty"));
						}
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}

				// uom_json is kept on the row for the next opening. sale_val and the text box get
				// the base-unit total.
				cur_row.put("uom_json", uom_json);
				cur_row.put("sale_val", total_qty);
				cur_text.setText("" + total_qty);
				popupWindow.dismiss();
			}
		});

		// Focusable so the boxes inside can take the keyboard. This also lets a touch outside
		// dismiss the popup.
		popupWindow.setFocusable(true);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clears the dim on every dismiss path, whether cancel, OK or an outside touch.
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
			}
		});

		new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220); // dim
		// Posted so it runs after the current layout pass. The fragment's keyboard is hidden
		// first, then the popup is shown centred, 50 px down.
		scope.main().mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)
						getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

				popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER,
						0,50);

			}
		});


	}

	/**
	 * A quantity i above zero adds a line or overwrites the matching one. Zero or less removes it,
	 * or zeroes it in edit mode so the line stays in the list.
	 */
	public void AddItemtoCart(String type, OEDataRow product, Float price,
							  int uom_id, int i, Float discount, int scheme_id, int booking_uom_id, int user_entered_qty, int reason_id,
							  String user_dis, float user_scheme_discount) {
		// A distributor_id of zero or less means no distributor.
		int cardType = 0;
		if (product.hasField("distributor_id")) {
			cardType = (product.getInt("distributor_id") > 0) ? product.getInt("distributor_id") : 0;
		}
		// Mark the order as SAMPLE only - though the selling price is applied.
		boolean isSample = false;
		if (type.equalsIgnoreCase("sample")) {
			isSample = true;
		}
		// Any type outside the four known ones is treated as "normal". This happens before the
		// lookup, so the cart is searched with the normalized type.
		if(!(type.equalsIgnoreCase("sample") || type.equalsIgnoreCase("normal") || type.equalsIgnoreCase("return")
			|| type.equalsIgnoreCase("damaged"))){
			type = "normal";
		}
		OEDataRow pObj = productInCart(type, product.getInt("id"), uom_id, price, cardType, scheme_id);
		if (i > 0) {
			if (pObj == null) {
				// Add the Item Qty to cart
				cart.AddProduct(product, price, uom_id, i, isSample, user_entered_qty, supplier_id, type, discount, scheme_id, reason_id, user_dis, user_scheme_discount);
			}
			else {
				try {
					ProductsDB productsDB = new ProductsDB(mContext);
					OEDataRow dataRow = productsDB.select(product.getInt("id"));

					ProductUomDB productUomDB = new ProductUomDB(mContext);
					OEDataRow sUom = productUomDB.select(dataRow.getM2ORecord("uom_id").getID());

					// Return quantities are negated only when no booking UOM is given.
					if (booking_uom_id > 0) {
						pObj.put("product_uom_qty", i);
					} else {
						if (type.equalsIgnoreCase("return")) {
							i = i * -1;
						}
						pObj.put("product_uom_qty", i);
					}
					if (discount > 0) {
						pObj.put("discount", discount);
					}
					JSONObject custom_data = new JSONObject();
					if (product.hasField("uom_json")) {
						custom_data.put("uom_json", product.getJSON("uom_json"));
					}
					//update volume/weight here
					if(product.hasField("volume")){
						// Volume and weight are stored per selected UOM. When it differs from the
						// product's base UOM, they are divided by the base UOM factor_inv.
						// Example: volume 12, factor_inv 12 gives 1.
						double selectedUOmVolume = product.getDouble("volume");
						if(dataRow.hasField("uom_id") && sUom.getInt("id") != uom_id) {
							if(sUom.hasField("factor_inv")){
								selectedUOmVolume = selectedUOmVolume/sUom.getInt("factor_inv");
							}
						}

						custom_data.put("volume", selectedUOmVolume);
					}
					if(product.hasField("weight")){
						double selectedUOmWeight = product.getDouble("weight");
						if(dataRow.hasField("uom_id") && sUom.getInt("id") != uom_id) {
							if (sUom.hasField("factor_inv")) {
								selectedUOmWeight = selectedUOmWeight / sUom.getInt("factor_inv");
							}
						}
						custom_data.put("weight", selectedUOmWeight);
					}
					double unitMeasure = 1;
					if(product.hasField("attribute_json")){
						JSONObject attributeJson = new JSONObject(product.getString("attribute_json"));
						if(attributeJson.has("Unit Measure")){
							unitMeasure = attributeJson.getDouble("Unit Measure");
						}
					}

					// The card rate is per unit measure. Example: lst_price 100 with "Unit
					// Measure" 4 gives 25. Without the attribute the divisor is 1.
					custom_data.put("cardRate", product.getDouble("lst_price")/unitMeasure);
					custom_data.put("unitMeasure", unitMeasure);
					custom_data.put("custom_product",product.getBoolean("custom_product"));
					// base_price comes from the first field present: old_lst_price, then
					// orginal_prod_price, then unit_price.
					if (product.hasField("old_lst_price")) {
						custom_data.put("base_price", product.getDouble("old_lst_price"));
					} else if (product.hasField("orginal_prod_price")) {
						custom_data.put("base_price", product.getDouble("orginal_prod_price"));
					} else if (product.hasField("unit_price")) {
						custom_data.put("base_price", product.getDouble("unit_price"));
					}

					if (ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)) {
						if (dataRow.hasField("uom_id") && sUom.hasField("factor_inv")) {
							custom_data.put("base_price", (float)(price / sUom.getInt("factor_inv")));
						}
					}
					if(product.hasField("updatedCardRate")){
						custom_data.put("updatedCardRate", product.getDouble("updatedCardRate"));
					}
					pObj.put("others",custom_data);
					pObj.put("price_unit", price);

					if (product.hasField("mrp_discount")) {
						if (product.getInt("mrp_discount") > 0) {
							if (ModulesConfig.IsInstalled("feature_mrp_discount", mContext)) {
								double af_dis_price = (product.hasField("t_mrp") && product.getDouble("t_mrp") > 0) ? product.getDouble("t_mrp") : product.getDouble("mrp");
								pObj.put("discount", product.getDouble("mrp_discount"));
								pObj.put("price_unit", af_dis_price);
							} else {
								pObj.put("discount", product.getDouble("mrp_discount"));
							}
							pObj.put("user_dis", product.getDouble("mrp_discount"));
						}
					}
					// This runs after the MRP block, so it divides whichever price_unit was set
					// there, t_mrp or mrp included.
					if(ModulesConfig.IsInstalled("feature_show_uom_popup", mContext)){
						if(dataRow.hasField("uom_id") && sUom.hasField("factor_inv")){
							pObj.put("price_unit", ((float)pObj.getFloat("price_unit")/sUom.getInt("factor_inv")));
						}
					}
					pObj.put("scheme_discount", user_scheme_discount);
					pObj.put("scheme_id", scheme_id);
					pObj.put("reason_id", reason_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			if (pObj != null) {
				if (order_edit_mode) {
					cart.cartItemList.get(cart.cartItemList.indexOf(pObj)).put("product_uom_qty", 0);
				}
				else {
					// Remove the item from the ArrayList
					cart.cartItemList.remove(pObj);
				}
				// Check if it has any free good pack associated
				if (!pObj.getBoolean("foc")) {
					// Check for any free association here for this product
					for (OEDataRow foc_line : cart.cartItemList) {
						if (!foc_line.getBoolean("foc")) continue;
						if (Objects.equals(foc_line.getInt("foc_product_id"), pObj.getInt("product_id"))) {
							if (order_edit_mode) {
								cart.cartItemList.get(cart.cartItemList.indexOf(foc_line)).put("product_uom_qty", 0);
							}
							else {
								cart.cartItemList.remove(foc_line);
							}
						}
					}
				}
			}
		}
		// check for sale schemes
		if (scheme_id > 0 && type.equalsIgnoreCase("normal")) {
			try {
				SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
				// get the scheme details and check if the qty threshold is met
				OEDataRow scheme = schemeDB.select(scheme_id);
				if (i >= scheme.getInt("qps_uom_qty")) {
					int reward_qty = 0;
					int scheme_fold = 0;
					// Integer division counts complete thresholds. Example: qps_uom_qty 10 and i
					// 25 give 2 folds.
					scheme_fold = i / scheme.getInt("qps_uom_qty");
					reward_qty = scheme.getInt("promo_uom_qty");
					if (scheme.getString("reward_type").equalsIgnoreCase("product")) {
						// check if the free good pack product is in the cart
						if (!product.getBoolean("foc")) {
							for (OEDataRow foc_line : cart.cartItemList) {
								if (!foc_line.getBoolean("foc")) continue;
								if (Objects.equals(foc_line.getInt("foc_product_id"), product.getInt("id"))) {
									int foc_qty = 0;
									// Example: promo_uom_qty 1 with 2 folds sets the free line to
									// 2.
									foc_qty = scheme.getInt("promo_uom_qty")*scheme_fold;
									// Found the free good product in cart, adjust the qty here
									cart.cartItemList.get(cart.cartItemList.indexOf(foc_line)).put("product_uom_qty", foc_qty);
								}
							}
						}
					}
					// if Discount % is scheme type
					else if (scheme.getString("reward_type").equalsIgnoreCase("discount")) {
						if (scheme_fold > 0)
							cart.cartItemList.get(cart.cartItemList.indexOf(product)).put("discount",
									(((product.getFloat("price_unit") * i) * scheme.getFloat("margin")) / 100));
						else // Remove the discount added here.
							cart.cartItemList.get(cart.cartItemList.indexOf(product)).put("discount", 0);
					}
					else if (scheme.getString("reward_type").equalsIgnoreCase("amount")) {
						// Apply the discount for this
						if (scheme_fold > 0)
							cart.cartItemList.get(cart.cartItemList.indexOf(product)).put("discount", (scheme_fold * scheme.getFloat("reward_amount")));
						else // Remove the discount added here.
							cart.cartItemList.get(cart.cartItemList.indexOf(product)).put("discount", 0);
					}
				}
				else {
					// Delete the scheme from the Cart.
					if (scheme.hasField("reward_type") && scheme.getString("reward_type").equals("product")) {
						for (OEDataRow foc_line : cart.cartItemList) {
							if (!foc_line.getBoolean("foc")) continue;
							if (foc_line.hasField("scheme_id") && foc_line.getInt("scheme_id").equals(scheme_id) &&
									foc_line.getInt("product_id").equals(scheme.getM2ORecord("promo_product_id").getID())) {
								//Its a foc line check and delete the FOC product added.
								if (order_edit_mode) {
									cart.cartItemList.get(cart.cartItemList.indexOf(foc_line)).put("product_uom_qty", 0);
								}
								else {
									// Look for Normal seller in cart and remove the scheme from that product line.
									for (OEDataRow data : cart.cartItemList) {
										if (data.hasField("scheme_id") && data.getInt("scheme_id").equals(scheme_id) &&
												data.getInt("product_id").equals(foc_line.getInt("product_id"))) {
											cart.cartItemList.get(cart.cartItemList.indexOf(data)).put("scheme_id", 0);
											cart.cartItemList.get(cart.cartItemList.indexOf(data)).put("discount", 0);
										}
									}
									cart.cartItemList.remove(foc_line);
								}

							}
						}
					}
					else {
						for (OEDataRow d_line : cart.cartItemList) {
							// Removing the scheme associated to this scheme ID
							if (d_line.hasField("scheme_id") && d_line.getInt("scheme_id").equals(scheme_id) &&
									d_line.getInt("product_id").equals(scheme.getM2ORecord("qps_product_id").getID())) {
								cart.cartItemList.get(cart.cartItemList.indexOf(d_line)).put("scheme_id", 0);
								cart.cartItemList.get(cart.cartItemList.indexOf(d_line)).put("discount", 0);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reorder flows fill the cart without refreshing the display after each item. bundle must
		// be set before this is called.
		if(!bundle.containsKey("reorder")){
			updateCartDisplay();
		}
	}

	/**
	 * Looks up a normal line using the product's own UOM, distributor and lst_price.
	 */
	public OEDataRow productInCart(OEDataRow Product) {
		int uom_id = (Product.hasField("uom_id")) ? Product.getM2ORecord("uom_id").getID() : 0;
		int cardtype = (Product.hasField("distributor_id")) ? Product.getInt("distributor_id") : 0;
		int product_scheme_id = (Product.hasField("scheme_id")) ? Product.getInt("scheme_id") : 0;
		// the lookup uses the fragment's current scheme
		return productInCart("normal",Product.getInt("id"), uom_id, Product.getFloat("lst_price"), cardtype, scheme_id);
	}

	/**
	 * Returns the first line whose type, product and UOM match. Lines without a "type" field are
	 * never matched. A line with a distributor_id must also match cardtype.
	 */
	private OEDataRow productInCart(String line_type, int product_id, int uom_id, float price, int cardtype, int scheme_id) {
		for (OEDataRow dataRow : cart.cartItemList) {
			if (!dataRow.hasField("type")) {
				continue;
			}
			if (dataRow.getString("type").equalsIgnoreCase(line_type) &&
					dataRow.getInt("product_id").equals(product_id) &&
					dataRow.getInt("product_uom").equals(uom_id)) {
				// With price edit, MRP discount or card rate on, the price is ignored, so one line
				// holds a product whatever price it was entered at.
				if (ModulesConfig.IsInstalled("feature_primary_product_priceedit", mContext) ||
						feature_mrp_discount || ModulesConfig.IsInstalled("feature_card_rate", mContext)) {
					if (dataRow.hasField("distributor_id") && !dataRow.getInt("distributor_id").equals(cardtype)) continue;
					return dataRow;
				} else {
					// Otherwise reference_price must equal the given price after rounding. Damaged
					// lines skip the price check.
					if ((!line_type.equalsIgnoreCase("damaged") && !MathHelper.roundFloat(dataRow.getFloat("reference_price")).equals(MathHelper.roundFloat(price)))
							|| (dataRow.hasField("distributor_id") && !dataRow.getInt("distributor_id").equals(cardtype)))
						continue;
					return dataRow;
				}
			}
		}
		return null;
	}

	/**
	 * Three states: items show the total and count, stock only shows "Update Stocks", and an empty
	 * cart resets everything to white.
	 */
	private void updateCartDisplay() {
		if (cart != null) {
			cart.ComputeTotal();
			if (cart.cartItemList.size() > 0) {
				cartTotal.setText(MainActivity.currency_symbol + " " + MathHelper.round(cart.TotalAmount,2));
				cartItems.setText(cart.cartItemList.size() + " items");
				cartItems.setVisibility(View.VISIBLE);
				setGreencallStatus();
			}
			else if (cart.stockItemList.size() > 0) {
				cartTotal.setText("Update Stocks");
			}
			else {
				cartTotal.setText("Cart empty");
				cartItems.setText("");
				cartItems.setVisibility(View.GONE);
				cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorWhite));
				cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
				cartItems.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
			}
		}
	}

	/**
	 * Green when the total reaches retailer_abv and the item count reaches retailer_als. Otherwise
	 * the icon is yellow and each label is coloured by its own target.
	 */
	private void setGreencallStatus() {
		if(cart.check_greencall && cartImage != null && cartTotal != null && cartItems != null){
			// The difference is cut to an int. Example: abv 1000 and total 999.5 leave 0.5, which
			// becomes 0 and counts as met.
			int abvDiffValue = MathHelper.round(cart.retailer_abv - cart.TotalAmount, 2).intValue();
			int alsDiffValue = MathHelper.roundUP(cart.retailer_als - cart.TotalItemCount +"");

			if(abvDiffValue <= 0 && alsDiffValue <= 0){
				cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorGreen));
				cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
				cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
			}
			else{
				cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorYellow));
				if(alsDiffValue <= 0){
					cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
				}
				else {
					cartItems.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
				}
				if(abvDiffValue <= 0){
					cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
				}
				else {
					cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
				}
			}
		}
	}

}
