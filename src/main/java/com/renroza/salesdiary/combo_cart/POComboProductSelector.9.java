package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.productionorder.POCartPopup;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class POComboProductSelector extends BaseTabLayoutFragment {


	private boolean feature_stock_restrict = false;
	private boolean feature_secondary_product_credit_days = false;
	private String vansale_mid = "";
	int pricelist_id = 0;
	int scheme_id = 0;
	boolean order_edit_mode = false;
	private boolean unscheduled_visit = false;
	private int beatplanid;
	private int beatscheduleid = 0;
	private int retailer_id;
	private int distributor_id;
	private int territory_id;
	private OEDataRow retailerObj;
	private OEDataRow distributorData;
	OEDataRow currentSelectedVariant;
	POCartObject cart;
	Button dismiss;
	EditText lastItem;
	TextView cartItems, cartTotal, distributorSelect;
	private Bundle bundle;
	private boolean feature_mrp_discount = false;
	private boolean feature_price_discount = false;
	private boolean sprMargin;
	static double mrp_discount, spr_margin;
	ImageView cartImage;

	private void RefreshFullPage(int territory_id, int distributor_id) {
		try {

			if (distributor_id != 0) {
				DistributorDB ddb = new DistributorDB(mContext);
				OEDataRow distributor = ddb.select(distributor_id);
				// distributorData is assigned even when the lookup returns null.
				distributorData = distributor;

				if (distributor != null) {
					distributorSelect.setText(distributor.getString("name"));
				} else {
					distributorSelect.setText("Distributor Not Set");
				}
			} else {
				distributorSelect.setText("Distributor Not Set");
			}

			// The cart is rebuilt for the new territory and distributor, so a change of
			// distributor starts from a fresh cart object.
			cart = POCartObject.Initialize(getActivity(), retailerObj, beatplanid, beatscheduleid, vansale_mid, territory_id,
										   distributor_id, pricelist_id, bundle, unscheduled_visit, "M");

			RefreshPage();
			updateCartDisplay();
		} catch (Exception o_O) {
			o_O.printStackTrace();
		}
	}

	/**
	 * Adds, updates or removes a cart line. A qty of 0 or less removes the line, or zeroes it in
	 * edit mode, together with its FOC rows. Scheme rewards are then recomputed for normal items.
	 */
	public void AddItemtoCart(String type, OEDataRow product, Float price, int uoMid, int qty, Float discount,
							  int schemeid, int replace_quantity, int foc_status, int reasonId, String reasonDesc,
							  float scheme_discount) {
		int distributorId = 0;
		if (product.hasField("distributor_id")) {
			if (product.getInt("distributor_id") > 0) {
				distributorId = product.getInt("distributor_id");
			}
		}
		boolean isSample = type.equalsIgnoreCase("sample");
		if (!type.equalsIgnoreCase("sample") && !type
				.equalsIgnoreCase("normal") && !type.equalsIgnoreCase("return") && !type.equalsIgnoreCase("damaged")) {
			type = "normal";
		}

		// The lookup runs after unknown types are turned into "normal", so they match normal cart
		// rows.
		OEDataRow itemInCart = productInCart(type, product.getInt("id"), uoMid, price, distributorId, schemeid);
		if (type.equalsIgnoreCase("normal")) {
			if (bundle != null && bundle.containsKey("payment_mode") && bundle.getString("payment_mode") != null && bundle
					.getString("payment_mode").toLowerCase().contains("credit") && feature_secondary_product_credit_days) {
				if (cart.productCreditDays == null) {
					if (product.hasField("credit_days")) {
						cart.productCreditDays = product.getInt("credit_days");
					} else {
						cart.productCreditDays = 0;
					}

				}
				int credit_days = (product.hasField("credit_days")) ? product.getInt("credit_days") : 0;
				// The first normal product added on a credit payment mode fixes
				// cart.productCreditDays. Later products with a different value are rejected and
				// their entered qty is reset to 0. For example, with 30-day items in the cart,
				// adding a 45-day item with qty 2 shows the alert and leaves the cart unchanged.
				if (qty > 0 && credit_days != cart.productCreditDays) {
					product.put("sale_val", 0);
					if (lastItem != null) {
						//reset last selected item qty
						lastItem.setText("0");
					}
					BaseFragment.ShowAlertDialog(mContext, "Can not add this product.", "The credit days do not match with other " +
							"products in cart. \n \n You can" + " add only products with credit days of : " + cart.productCreditDays);
					return;
				}
			}
		}
		if (qty > 0) {
			if (itemInCart == null) {
				cart.AddProduct(product, price, uoMid, qty, isSample, foc_status, distributor_id, type, discount, schemeid, reasonId, reasonDesc,
								scheme_discount);
			} else {
				// With replace_quantity set, qty is stored as given. Otherwise returns are stored
				// as negative quantities.
				if (replace_quantity > 0) {
					itemInCart.put("product_uom_qty", qty);
				} else {
					//returns are stored with negative qty
					if (type.equalsIgnoreCase("return")) {
						qty = 0 - qty;
					}
					itemInCart.put("product_uom_qty", qty);
				}

				if (discount > 0) {
					itemInCart.put("discount", discount);
				}
				// The MRP discount wins over the price discount. Either one overwrites the
				// discount set just above.
				if (feature_mrp_discount && mrp_discount > 0) {
					itemInCart.put("discount", mrp_discount);
					//set mrp
					itemInCart.put("price_unit", product.hasField("t_mrp") && product.getDouble("t_mrp") > 0 ? product
							.getDouble("t_mrp") : product.getDouble("mrp"));
				} else if (feature_price_discount && mrp_discount > 0) {
					double uomValue = 1;
					try {
						// If the variant has no usable "Unit Measure", uomValue stays 1.
						if (currentSelectedVariant.hasField("attribute_json")) {
							JSONObject attructs = currentSelectedVariant.getJSON("attribute_json");
							if (attructs != null && attructs.has("Unit Measure")) {
								uomValue = attructs.getDouble("Unit Measure");
							}
						}
					} catch (Exception o_O) {
						o_O.printStackTrace();
					}
					// Turns a flat per-unit amount into a percentage of lst_price, scaled by the
					// variant's "Unit Measure". For example, mrp_discount 2, Unit Measure 5 and
					// lst_price 50 give 2 * 5 * 100 / 50 = 20.
					itemInCart.put("discount", (mrp_discount * uomValue * 100) / product.getDouble("lst_price"));
					itemInCart.put("price_unit", product.getDouble("lst_price"));
				}
				if (sprMargin && spr_margin > 0) {
					itemInCart.put("spr_margin", spr_margin);
				}
				itemInCart.put("scheme_discount", scheme_discount);
				itemInCart.put("scheme_id", schemeid);
				itemInCart.put("reason_id", reasonId);
			}
		} else {
			//Qty <= 0 and product in cart => remove it
			if (itemInCart != null) {
				int index;
				// In edit mode rows are kept with qty 0 instead of being removed.
				if (order_edit_mode) {
					cart.editmode = true;
					//reset qty to 0
					index = cart.cartItemList.indexOf(itemInCart);
					cart.cartItemList.get(index).put("product_uom_qty", 0);
				} else {
					//simply remove from cart
					cart.cartItemList.remove(itemInCart);
					if (cart.cartItemList.size() == 0) {
						// Clearing the credit days once the cart is empty lets the next product
						// set them again. Edit mode never reaches this, because rows there are
						// kept at qty 0.
						cart.productCreditDays = null;
					}
				}
				//continue foc cleaning only if parent product removed
				//like if there was cart of (p FOC_p)(Qty 1) and (p)(Qty 0) - then remove FOC_p from cart
				if (!itemInCart.getBoolean("foc")) {
					for (OEDataRow pInCart : cart.cartItemList) {
						if (pInCart.getBoolean("foc") && Objects
								.equals(pInCart.getInt("foc_product_id"), itemInCart.getInt("product_id"))) {
							//remove this product from basket.
							if (order_edit_mode) {
								index = cart.cartItemList.indexOf(pInCart);
								cart.cartItemList.get(index).put("product_uom_qty", 0);
							} else {
								cart.cartItemList.remove(pInCart);
							}
						}
					}
				}
			}
		}
		if (schemeid > 0 && type.equalsIgnoreCase("normal")) {

			try {
				OEDataRow scheme = (new SaleSchemeDB(mContext)).select(schemeid);
				if (qty >= scheme.getInt("qps_uom_qty")) {
					// Integer division counts whole qualifying blocks. For example, qps_uom_qty 10
					// and qty 25 give 2, so a promo_uom_qty of 3 puts 6 on the FOC row.
					int eligibleTimes = qty / scheme.getInt("qps_uom_qty");
					int promo_qty = scheme.getInt("promo_uom_qty");
					if (scheme.getString("reward_type").equalsIgnoreCase("product")) {
						//update quantity of the promo product in cart
						if (!product.getBoolean("foc")) {
							for (OEDataRow prodInCart : cart.cartItemList) {
								if (prodInCart.getBoolean("foc") && Objects
										.equals(prodInCart.getInt("foc_product_id"), product.getInt("id"))) {
									int promo_total_qty = promo_qty * eligibleTimes;
									int indx = cart.cartItemList.indexOf(prodInCart);
									cart.cartItemList.get(indx).put("product_uom_qty", promo_total_qty);
								}
							}
						}
					} else if (scheme.getString("reward_type").equalsIgnoreCase("discount")) {
						if (eligibleTimes > 0) {
							// The discount reward is a margin percentage of the line value. For
							// example, price_unit 20, qty 5 and margin 10 give 100 * 0.10 = 10.
							float disc = ((product.getFloat("price_unit") * qty) * (scheme.getFloat("margin") / 100));
							int indx = cart.cartItemList.indexOf(product);
							cart.cartItemList.get(indx).put("discount", disc);
						} else {
							int indx = cart.cartItemList.indexOf(product);
							cart.cartItemList.get(indx).put("discount", 0);
						}
					} else if (scheme.getString("reward_type").equalsIgnoreCase("amount")) {//Amount
						if (eligibleTimes > 0) {
							int indx = cart.cartItemList.indexOf(product);
							// The amount reward is a fixed amount for each qualifying block. For
							// example, 2 blocks at reward_amount 15 give a discount of 30.
							cart.cartItemList.get(indx).put("discount", (eligibleTimes * scheme.getFloat("reward_amount")));
						} else {
							int indx = cart.cartItemList.indexOf(product);
							cart.cartItemList.get(indx).put("discount", 0);
						}
					}
				} else {
					if (scheme.hasField("reward_type") && scheme.getString("reward_type").equals("product")) {
						for (OEDataRow prodInCart : cart.cartItemList) {
							if (prodInCart.getBoolean("foc") && prodInCart.hasField("scheme_id") && prodInCart
									.getInt("scheme_id").equals(schemeid) && prodInCart.getInt("product_id")
									.equals(scheme.getM2ORecord("promo_product_id").getID())) {
								//remove this product from basket or update qty to 0 in edit mode
								if (order_edit_mode) {
									int indx = cart.cartItemList.indexOf(prodInCart);
									cart.cartItemList.get(indx).put("product_uom_qty", 0);
								} else {
									//remove scheme from parent product in cart
									for (OEDataRow parentInCart : cart.cartItemList) {
										if (parentInCart.hasField("scheme_id") && parentInCart.getInt("scheme_id")
												.equals(schemeid) && parentInCart.getInt("product_id")
												.equals(prodInCart.getInt("product_id"))) {
											int indx1 = cart.cartItemList.indexOf(parentInCart);
											cart.cartItemList.get(indx1).put("scheme_id", 0);
											cart.cartItemList.get(indx1).put("discount", 0);
										}
									}
									cart.cartItemList.remove(prodInCart);
								}
							}
						}
					} else {
						for (OEDataRow prodInCart : cart.cartItemList) {
							if (prodInCart.hasField("scheme_id") && prodInCart.getInt("scheme_id")
									.equals(schemeid) && prodInCart.getInt("product_id")
									.equals(scheme.getM2ORecord("qps_product_id").getID())) {
								//clear the scheme from the qualifying product
								int indx = cart.cartItemList.indexOf(prodInCart);
								cart.cartItemList.get(indx).put("scheme_id", 0);
								cart.cartItemList.get(indx).put("discount", 0);
							}
						}
					}
				}
			} catch (Exception o_O) {
				o_O.printStackTrace();
			}
		}
		// bundle must be non-null here. During a reorder the display refresh is skipped.
		if (!bundle.containsKey("reorder")) {
			updateCartDisplay();
		}
	}

	public OEDataRow productInCart(OEDataRow product) {
		int uoM = 0;
		int distributorId = 0;
		int schemeId = 0;

		if (product.hasField("uom_id")) {
			uoM = product.getM2ORecord("uom_id").getID();
		}

		if (product.hasField("distributor_id")) {
			distributorId = product.getInt("distributor_id");
		}

		if (product.hasField("scheme_id")) {
			schemeId = product.getInt("scheme_id");
		}

		return productInCart("normal", product.getInt("id"), uoM, product.getFloat("lst_price"), distributorId, scheme_id);
	}

	/**
	 * Returns the first cart row with the same type, product and UoM. Price is compared, after
	 * rounding, only when neither the MRP nor the price discount feature is on and the type is not
	 * damaged. Distributor must match only if the cart row carries a distributor_id. Returns null
	 * when nothing matches.
	 */
	private OEDataRow productInCart(String purchase_type, int productId, int uoM, float price, int distributorId,
									int schemeId) {
		// The loop variable shadows the cart field, so inside the loop cart is a single cart row,
		// not the POCartObject.
		for (OEDataRow cart : cart.cartItemList) {
			//price is only compared when no mrp/price discount is active; distributor always has to match
			if (cart.hasField("type") && cart.getString("type").equalsIgnoreCase(purchase_type) && cart
					.getInt("product_id").equals(productId) && cart.getInt("product_uom").equals(uoM) && (
						feature_mrp_discount || feature_price_discount || purchase_type.equalsIgnoreCase("damaged") || MathHelper
								.roundFloat(cart.getFloat("reference_price"))
								.equals(MathHelper.roundFloat(price))) && (!cart.hasField("distributor_id") || cart
								.getInt("distributor_id").equals(distributorId))) {
				return cart;
			}
		}
		return null;
	}

	/**
	 * ComputeTotal must run before TotalAmount or the item counts are read. The three states are
	 * items in the cart, stock entries only, or empty.
	 */
	private void updateCartDisplay() {
		if (cart != null) {
			cart.ComputeTotal();
			if (cart.cartItemList.size() > 0) {
				cartTotal.setText(MainActivity.currency_symbol + " " + MathHelper.round(cart.TotalAmount, 2));
				cartItems.setText(cart.cartItemList.size() + " items");
				cartItems.setVisibility(View.VISIBLE);

				setGreencallStatus();

			} else if (cart.stockItemList.size() > 0) {
				cartTotal.setText("Update Stocks");
			} else {
				cartTotal.setText("Cart empty");
				cartItems.setText("");
				cartItems.setVisibility(View.GONE);

				cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorWhite));
				cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
				cartItems.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
			}
		}
	}

	private void setGreencallStatus() {
		if (cart.check_greencall) {
			if (cartImage != null && cartTotal != null && cartItems != null) {


				// The cart turns green only when both the total reaches retailer_abv and the item
				// count reaches retailer_als. For example, abv 1000 with a total of 1200 gives
				// -200, which counts as met. Each text view turns green or yellow on its own.
				int greentotal = MathHelper.round(cart.retailer_abv - cart.TotalAmount, 2).intValue();
				int greenSKU = MathHelper.roundUP(cart.retailer_als - cart.TotalItemCount + "");

				if (greentotal <= 0 && greenSKU <= 0) {

					cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorGreen));
					cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
					cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));

				} else {

					cartImage.setColorFilter(mContext.getResources().getColor(R.color.colorYellow));

					if (greenSKU <= 0) {
						cartItems.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
					} else {
						cartItems.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
					}

					if (greentotal <= 0) {
						cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
					} else {
						cartTotal.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
					}

				}
			}
		}
	}

	/**
	 * Returns "" when stock is sufficient, when stock restriction is off, or for returns.
	 * Otherwise it returns a message for the user.
	 */
	public String PerformStockCheck(String purchaseType, int qty, OEDataRow product, int selectedUoM) {
		try {
			if (feature_stock_restrict && !purchaseType.equalsIgnoreCase("return")) {
				String message = "";
				//Calculate stock qty in cart
				float cartItemQty = 0;
				ProductUomDB uomDB = new ProductUomDB(getActivity());
				// Sums, in base UoM through factor_inv, the other non-return lines of this
				// product. The line with the same UoM and type is skipped because the new qty
				// replaces it. For example, 2 boxes with factor_inv 12 count as 24.
				for (OEDataRow cartItem : cart.cartItemList) {
					if (product.getInt("id").equals(cartItem.getInt("product_id")) && !cartItem.getString("type")
							.equalsIgnoreCase("return")) {
						if (cartItem.getInt("product_uom") != product.getM2ORecord("uom_id")
								.getID() || !cartItem.getString("type").equalsIgnoreCase(purchaseType)) {

							if (cartItem.getInt("product_uom") != 0 && (cartItem.getInt("product_uom") != product
									.getM2ORecord("uom_id").getID())) {
								OEDataRow uom = uomDB.select(cartItem.getInt("product_uom"));
								cartItemQty = cartItemQty + cartItem.getInt("product_uom_qty") * uom
										.getFloat("factor_inv");//get qty in base uom
							} else {
								OEDataRow uom = uomDB.select(product.getM2ORecord("uom_id").getID());
								cartItemQty = cartItemQty + cartItem.getInt("product_uom_qty") * uom
										.getFloat("factor_inv");//get qty in base uom
							}
						}
					}
				}
				if (selectedUoM != 0 && selectedUoM != product.getM2ORecord("uom_id").getID()) {
					OEDataRow uom = uomDB.select(selectedUoM);
					// The requested qty is converted to base UoM before comparing with avail_qty.
					// The message converts avail_qty back into the selected UoM.
					if (qty * uom.getFloat("factor_inv") + cartItemQty > product.getInt("avail_qty")) {
						message = "Available stock of " + product.getString("name") + " is " + (Math.round(product
								.getInt("avail_qty") / uom.getFloat("factor_inv"))) + " " + uom.getString(
								"name") + " only";
					}
				} else if (qty + cartItemQty > product.getInt("avail_qty")) {
					message = "Available stock of " + product.getString("name") + " is only " + (Math.round(
							product.getInt("avail_qty") / product.getFloat("factor_inv"))) + " " + product
							.getString("default_uom_name");
				}
				return message;
			}
		} catch (Exception o_O) {
			o_O.printStackTrace();
			return "Failed to add product to cart!!!";
		}
		return "";
	}

	public void DisplayCart(Context context, String comments) throws Exception {
		cart.comments = comments;
		// The search layout is hidden before the popup is shown.
		if (IsSearchVisible() != View.GONE) {
			try {
				hideOffScreenSearchLayout();
			} catch (Exception o_O) {
				o_O.printStackTrace();
			}
		}
		POCartPopup popup = POCartPopup.getInstance(context);
		// Closing the cart popup reloads the page data.
		popup.setCartDismissAction(new Callable<String>() {
			@Override
			public String call() throws Exception {
				RefreshPageData();
				return null;
			}
		});
		popup.show();
	}

	public void ShowChangeDistributorPopup() {
		List<OEDataRow> cmbList = new ArrayList<>();
		PopupWindow popWindow;
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater.inflate(R.layout.distributor_selector_popup, null);
		final Spinner spn_distributor = (Spinner) customView.findViewById(R.id.spn_distributor);
		popWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		try {
			String query;
			String joinquery = "";
			if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
				// With business groups on, only suppliers linked to this retailer through the
				// user's groups are offered. If there are none, a warning is shown and the popup
				// is not opened.
				List<OEDataRow> supplrel = new DistributorRetailerRelDB(mContext).selectRaw("customer_id=" + retailer_id);
				List<Integer> supplierids = new ArrayList<>();
				List<Integer> assignedids = OEUser.current(mContext).getBusinessGroupList();
				//use assigned ids to get supplier
				for (OEDataRow distri : supplrel) {
					if (distri.hasField("bg_id") && (assignedids.contains(distri.getInt("bg_id")) && distri
							.hasField("supplier_id") && !supplierids.contains(distri.getInt("supplier_id")))) {
						supplierids.add(distri.getInt("supplier_id"));
					}
				}
				if (supplierids.size() > 0) {
					// The brackets are stripped from the list text. For example, [3, 7] becomes
					// "3, 7" for the IN clause.
					joinquery = " and tp.distributor_id in (" + supplierids.toString().replace("[", "").replace("]", "") + ") ";
				} else {
					new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText(
							"Oops!!").setContentText("Failed to find distributors. Contact support team !!").show();
					return;
				}
			}
			// One row per distributor and territory pair within the user's territories. The column
			// order is what the cursor reads below.
			query = "select t.name,d.name,tp.distributor_id,tp.territory_id  from territory_product tp  left join " +
					"res_territory t on tp.territory_id = t.id " + "left join res_distributor d on " +
					"tp.distributor_id = d.id where tp.territory_id IN ( " + (new ResTerritoryDB(
					mContext)).getMyTerritoryIDs().toString().replace("[", "").replace("]", "") + " ) " + joinquery + " group by tp" +
					".distributor_id,tp.territory_id";
			Cursor cursor = new DistributorDB(mContext).RawQuery(query);
			if (cursor.moveToFirst()) {
				do {
					OEDataRow row = new OEDataRow();
					row.put("territory_name", cursor.getString(0));
					row.put("distributor_name", cursor.getString(1));
					row.put("distributor_id", cursor.getInt(2));
					row.put("territory_id", cursor.getInt(3));
					//add for use in spinner
					row.put("title", "D - " + cursor.getString(1));
					row.put("details", "T - " + cursor.getString(0));
					cmbList.add(row);
				}
				while (cursor.moveToNext());
			} else {
				// No pairs found means a warning and no popup.
				new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE).setTitleText(
						"Oops!!").setContentText("Failed to find distributors. Contact support team !!").show();
				return;
			}
		} catch (Exception o_O) {
			o_O.printStackTrace();
		}
		spn_distributor.setAdapter(new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, cmbList));
		Button btn_select_distributor = (Button) customView.findViewById(R.id.btn_add_distributor_to_report);
		btn_select_distributor.setText("SELECT");
		btn_select_distributor.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View btnview) {
				try {
					OEDataRow selectedval = (OEDataRow) spn_distributor.getSelectedItem();
					// The selection replaces both ids before the page is rebuilt.
					distributor_id = selectedval.getInt("distributor_id");
					territory_id = selectedval.getInt("territory_id");
					RefreshFullPage(territory_id, distributor_id);
				} catch (Exception o_O) {
					Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
				}
				popWindow.dismiss();
			}
		});
		Button btn_select_distributorCancel = (Button) customView.findViewById(R.id.btn_add_distributor_to_report_cancel);
		btn_select_distributorCancel.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View btn_select_distributor) {
				popWindow.dismiss();
			}
		});
		popWindow.setOutsideTouchable(true);
		popWindow.setFocusable(true);
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
                /*clear the background dimming*/
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
			}
		});
		final MainActivity main = new AppScope(getActivity()).main();
        /*dim background*/
		main.mainframe.getForeground().setAlpha(220);
		// Posting delays showAtLocation until the drawer layout can take a popup.
		main.mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
	}

}
