package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cart state for a production order. Lines are built as OEDataRow entries in cartItemList, and the
 * type checks go through the static singleCartInstance, so that instance must be set before any
 * line is added.
 */
public class POCartObject {
	public static final BaseLogger aLog;
	public static final String TAG;

	public Context context = null;
	
	/**
	 * Set by the OEDataRow overload of AddProduct before it delegates, and read when the line is
	 * built. Other callers get whatever value the last such call left.
	 */
	String percent_price = "";

	private static POCartObject singleCartInstance = null;
		
	public Bundle bundle;
	
	public int partner_id = 0;
	public OEDataRow retailerObject;
	
	public List<OEDataRow> cartItemList= new ArrayList<OEDataRow>();
	public long territory_id = 0;
	public boolean editmode=false;
	public String order_mid = "";

	/**
	 * Replaces the cart with a fresh list, then appends one line per item through AddProduct.
	 * Items that AddProduct rejects or fails on are left out, so the cart can end up shorter than
	 * product_list.
	 */
	public void populateCartItemlist(List<OEDataRow> product_list, int order_id) {
		cartItemList = new ArrayList<OEDataRow>();
		for (OEDataRow item : product_list) {
			OEDataRow product = item.getM2ORecord("product_id").browse();
			int foc_product_id = 0;
			try {
				if(item .hasField ("foc_product_id") ) {
					foc_product_id = item.getM2ORecord("foc_product_id").getID();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			float scheme_discount = 0;
			if(item.hasField("scheme_discount")){
				scheme_discount = item.getFloat("scheme_discount");
			}

			
			int tax = 0;
			// Tax comes from the first source that has it: the item itself, then the
			// territory-product row, then the product. Any exception here leaves the tax at 0.
			if (item .hasField ("taxmaster_id") ) {
				tax = item .getM2ORecord ("taxmaster_id").getID();
			}
			else {				
				OEDataRow taxrecord = new OEDataRow();
				try {
					TerritoryProductDB terrProdDB = new TerritoryProductDB(context);
					List<OEDataRow> prodTaxes = terrProdDB.selectRaw("territory_id = " 
						+ territory_id + " and product_id = " 
						+ item.getM2ORecord("product_id").getValue());
					
					// The territory record is used only when exactly one matches
					if( prodTaxes != null && prodTaxes.size() == 1 ) {
						taxrecord = prodTaxes.get(0);
					}
					
					// taxrecord starts as an empty row, so when no single territory row matched,
					// this branch is skipped and the product's tax is used.
					if(taxrecord != null &&  taxrecord .hasField ("taxmaster_id") ) {
						tax = taxrecord .getM2ORecord ("taxmaster_id").getID();
					}
					else if (product.hasField("taxmaster_id") ) {
						tax = product.getM2ORecord("taxmaster_id").getID();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			int scheme_id = 0;
			if(item.hasField("scheme_id")){
				scheme_id = item.getM2ORecord("scheme_id").getID();
			}
			
			String image = "";
			try {
				if (product.hasField("image_small")) {
					image = product.getString("image_small");
				} else if (product.hasField("image")) {
					image = product.getString("image");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			int quantity = item.getInt("product_uom_qty");
			// A return line's quantity is passed negated, e.g. 5 becomes -5.
			if(item.hasField("type") && item.getString("type").equalsIgnoreCase("return")){				
				quantity = quantity * -1;
			}
			
			int reason_id = 0;
			if(item.hasField("replacement_reason_id") ){
				reason_id = item.getM2ORecord("replacement_reason_id").getID();
			}
			double extra_margin = 0;
			if(product .hasField ("extra_margin") ) {
				extra_margin = product.getDouble("extra_margin");
			}
			
			double fixed_cost = 0;
			if(item.hasField("fixed_cost")){
				fixed_cost = item.getDouble("fixed_cost");
			}
			double mrp = 0.0;
			// A positive t_mrp takes precedence; a missing or zero t_mrp falls back to mrp.
			if(product .hasField ("t_mrp") && product.getDouble("t_mrp") > 0 ) {
				mrp = product.getDouble ("t_mrp");
			}
			else {
				mrp = product.getDouble("mrp");
			}
			
			double tax_source = 0;
			if(product.hasField("tax_source")){
				tax_source = product.getDouble("tax_source");
			}
			double purchase_price = 0;
			if(product.hasField("purchase_price")){
				purchase_price = product.getDouble("purchase_price");
			}
			double spr_margin=0;
			// The spr margin is used only with module_spr installed. The product's field wins over
			// d_com in the line's config_json.
			if( ModulesConfig.IsInstalled("module_spr", context ) ) {
				if(product .hasField ("spr_margin") ) {
					spr_margin = product.getDouble("spr_margin");
				} else if(item .hasField ("config_json") ){
					try {
				        JSONObject json = new JSONObject(item .getString("config_json"));
				        if(json.has("d_com")) {
				        	spr_margin = json.getDouble("d_com");
				        }
				        
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }
				}
				
			}
			int product_tmpl_id = product.getM2ORecord("product_tmpl_id").getID();
			JSONObject others = new JSONObject();
			if(item .hasField ("config_json") ) {
				others = item .getJSON ("config_json");
			}
			if(product .hasField ("attribute_json") ) {
				try {
					JSONObject json = new JSONObject(product .getString ("attribute_json") );
					double unitMeasure = 1;
					if(json.has("Unit Measure")) {
						unitMeasure = json.getDouble("Unit Measure");
				    }
					
					// Card rate is the price per unit measure, e.g. lst_price 120 with Unit
					// Measure 12 gives 10. A cardRate already saved in config_json overrides it,
					// and updatedCardRate on the product overrides both.
					double cardRate = product.getDouble("lst_price") / unitMeasure;
					if(others.has("cardRate")) {
						cardRate = others.getDouble("cardRate");
					}
					
					others.put("cardRate", cardRate);
					others.put("unitMeasure", json.getDouble("Unit Measure"));
					if(product.hasField ("updatedCardRate") ) {
						unitMeasure=json.getDouble("Unit Measure");
						cardRate = product.getDouble("updatedCardRate");
						others.put("cardRate", product .getDouble("updatedCardRate"));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				if(product .hasField ("volume") ) {
					others.put("volume", product .getDouble ("volume"));
				}
				
				if(product .hasField ("weight") ) {
					others.put("weight", product .getDouble ("weight"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The reward count is forwarded only when positive; otherwise 0 is passed, which
			// AddProduct treats as no reward.
			if(item .hasField ("rewards")  && item.getInt("rewards")> 0 ) {
				
				AddProduct(item.getString("mid"), item.getInt("id"),
						image, item.getString("name"),
						product.getInt("id"), product.getString("default_code"),
						item.getDouble("price_unit"), item
								.getM2ORecord("product_uom").getID(),
						quantity, order_id, item.getBoolean("foc"), foc_product_id,
						item.getString("type"), tax, item.getFloat("discount"), scheme_id, reason_id, item.getInt("rewards"), item.getString("UOMName"),
						scheme_discount, extra_margin, fixed_cost, mrp, tax_source, product_tmpl_id, purchase_price, spr_margin, others);
			}
			else {
				AddProduct(item.getString("mid"), item.getInt("id"),
						image, item.getString("name"),
						product.getInt("id"), product.getString("default_code"),
						item.getDouble("price_unit"), item
								.getM2ORecord("product_uom").getID(),
						quantity, order_id, item.getBoolean("foc"), foc_product_id,
						item.getString("type"), tax, item.getFloat("discount"), scheme_id, reason_id, 0, item.getString("UOMName"),
						scheme_discount, extra_margin, fixed_cost, mrp, tax_source, product_tmpl_id, purchase_price, spr_margin, others);
			}
		}
	}
	
	/**
	 * Builds a new cart line from a product row. The line gets no mid and id 0, so it is not tied
	 * to a stored order line.
	 */
	public void AddProduct(OEDataRow product, Float price_unit,
			int product_uom, int product_uom_qty, boolean foc, int foc_product_id,
			int order_id, String type, Float discount, int scheme_id, int reason_id, String UOMName,
			Float scheme_discount) {

		String image = "";
		try {

			if (product.hasField("image_small")) {
				image = product.getString("image_small");
			} else if (product.hasField("image")) {
				image = product.getString("image");
			}
			
			// Must run before the delegation below, because the line-building overload reads this
			// field rather than a parameter.
			if (product .hasField ("percent_price")) {
				percent_price = product .getString ("percent_price");
			}
			else {
				percent_price = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		double extra_margin = 0;
		if(product .hasField ("extra_margin") ) {
			extra_margin = product.getDouble("extra_margin");
		}
		
		double fixed_cost = 0;
		if(product.hasField("fixed_cost")){
			fixed_cost = product.getDouble("fixed_cost");
		}

		double mrp = 0.0;
		if(product .hasField ("t_mrp") && product.getDouble("t_mrp") > 0 ) {
			mrp = product.getDouble ("t_mrp");
		}
		else {
			mrp = product.getDouble("mrp");
		}
		
		double tax_source = 0;
		if(product.hasField("tax_source")){
			tax_source = product.getDouble("tax_source");
		}
		
		double purchase_price = 0;
		if(product.hasField("purchase_price")){
			purchase_price = product.getDouble("purchase_price");
		}
		Float tdiscount=0.0f;
		// With feature_mrp_discount, a product discount also resets the unit price to mrp, so the
		// discount applies to mrp.
		if(ModulesConfig.IsInstalled("feature_mrp_discount", context)){
			if(product.hasField("mrp_discount")){
				tdiscount = product.getFloat("mrp_discount");
				price_unit = (float) mrp;
			}
			else if(bundle .containsKey ("reorder") && product .hasField ("discount") ) {
				tdiscount = product.getFloat("discount");
				price_unit = (float) mrp;
			}
			else {
				tdiscount=discount;
			}
		}
		else if(ModulesConfig.IsInstalled("feature_price_value_discount", context)){
			if(product .hasField ("mrp_discount") ){
				float attr = 1;
				try {
					if(product .hasField("attribute_json")) {
						JSONObject json_obj = product .getJSON("attribute_json");
						if(json_obj != null && json_obj.has("Unit Measure")){
							attr = Float.parseFloat(json_obj.getDouble("Unit Measure") + "");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					attr = 1;
				}
				// Converts a flat mrp_discount per unit measure into a percent of lst_price, e.g.
				// 2 × 6 × 100 / 60 gives 20. The unit price is left unchanged here.
				tdiscount = product .getFloat ("mrp_discount") * attr * 100.0f / product.getFloat("lst_price");
			}
			else if(bundle .containsKey ("reorder") && product .hasField ("discount") ) {
				tdiscount = product.getFloat("discount");
			}
			else {
				tdiscount=discount;
			}
		}
		else{
			tdiscount=discount;
		}
		double spr_margin=0;
		if( product .hasField ("spr_margin") && ModulesConfig.IsInstalled("module_spr", context ) ) {
			spr_margin = product.getDouble("spr_margin");
		}
		int product_tmpl_id = product.getM2ORecord("product_tmpl_id").getID();
		JSONObject others = new JSONObject();
		try {
			
			double unitMeasure = 1;
			if(product .hasField("attribute_json")) {
				JSONObject json = new JSONObject(product .getString("attribute_json") );
				if(json.has("Unit Measure")) {
					unitMeasure = json.getDouble("Unit Measure");
			    }
			}
			
			// Without attribute_json or a Unit Measure entry, the divisor stays 1 and the card
			// rate equals lst_price.
			others.put("cardRate", product.getDouble("lst_price") / unitMeasure);
			others.put("unitMeasure", unitMeasure);
			
			if(product.hasField ("updatedCardRate") ) {
				others.put("updatedCardRate", product .getDouble ("updatedCardRate"));
			}
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(product .hasField ("volume") ) {
				others.put("volume", product .getDouble ("volume"));
			}
			
			if(product .hasField ("weight") ) {
				others.put("weight", product .getDouble ("weight"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A positive territory tax takes precedence over the product's own tax; with neither, the
		// line is added with tax 0.
		if(product .hasField ("territory_taxmaster_id") && product .getInt ("territory_taxmaster_id") > 0) {
			AddProduct("", 0, image, product.getString("name"),
					product.getInt("id"), product.getString("default_code"),
					price_unit, product_uom, product_uom_qty, order_id, foc, foc_product_id,
					type, product .getInt ("territory_taxmaster_id"), tdiscount, scheme_id, reason_id, 0, UOMName,
					scheme_discount, extra_margin, fixed_cost, mrp, tax_source, product_tmpl_id, purchase_price, spr_margin, others);
		}
		else if(product .hasField ("taxmaster_id") && product .getM2ORecord ("taxmaster_id").getID() > 0) {
			AddProduct("", 0, image, product.getString("name"),
					product.getInt("id"), product.getString("default_code"),
					price_unit, product_uom, product_uom_qty, order_id, foc, foc_product_id,
					type, product .getM2ORecord ("taxmaster_id").getID(), tdiscount, scheme_id, reason_id, 0, UOMName,
					scheme_discount, extra_margin, fixed_cost, mrp, tax_source, product_tmpl_id, purchase_price, spr_margin, others);
		}
		else {		
			AddProduct("", 0, image, product.getString("name"),
					product.getInt("id"), product.getString("default_code"),
					price_unit, product_uom, product_uom_qty, order_id, foc, foc_product_id,
					type, 0, tdiscount, scheme_id, reason_id, 0, UOMName,
					scheme_discount, extra_margin, fixed_cost, mrp, tax_source, product_tmpl_id, purchase_price, spr_margin, others);
		}
	}

	/**
	 * Appends one line to cartItemList. A rejected line only shows a toast, and an exception is
	 * logged and adds nothing. order_id here is the distributor id; the order itself is looked up
	 * from order_mid.
	 */
	public void AddProduct(String mid, int id, String image,
			String name, int product_id, String default_code, double price_unit,
			int product_uom, int product_uom_qty, long order_id, boolean foc, int foc_product_id,
			String type, int tax_id, Float discount, int scheme_id, int reason_id, int reward, String UOMName,
			float scheme_discount, double extra_margin, double fixed_cost, double mrp,
			double tax_source, int product_tmpl_id, double purchase_price, double spr_margin, JSONObject others) {

	    if(BaseLogger.isDebugEnabled()){
		 aLog.info(TAG + ".Add Product()");
		}

		try {	
			// A sample (foc) line must reference a parent item, otherwise it is refused before
			// anything is added.
			if(singleCartInstance .type .equalsIgnoreCase ("S") && ModulesConfig.IsInstalled ("feature_sample_parent_link", context)) {
				if(foc && foc_product_id == 0) {
					Toast.makeText(context, "Please add a non sample item before adding a sample item to cart", Toast.LENGTH_LONG).show();
					return;
				}
			}
			else if(singleCartInstance .type .equalsIgnoreCase ("P") && ModulesConfig.IsInstalled ("feature_primary_sample_parent_link", context)) {
				if(foc && foc_product_id == 0) {
					Toast.makeText(context, "Please add a non sample item before adding a sample item to cart", Toast.LENGTH_LONG).show();
					return;
				}
			}
			// order_id carries the distributor id of the line
			OEDataRow orderRow = GetOrderFromMID(context, order_mid, "M");
			// In edit mode, a product whose distributor differs from the order's distributor is
			// refused.
			if(editmode && order_id > 0 && orderRow != null) {
				if(orderRow .hasField ("distributor_id") && orderRow.getM2ORecord("distributor_id").getID() != order_id) {
					Toast.makeText(context, "The product you have selected does not belong to the distributor of this order", Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			
			
			OEDataRow cartData = new OEDataRow();
			OEDataRow poLine = null;
			// A nonzero id means a stored line. Its row is read from the items table for the cart
			// type so that reusable and delivered quantities carry over.
			if (id != 0) {
				cartData.put("id", id);
				if(singleCartInstance .type .equalsIgnoreCase ("P") ) {
					poLine = new PrimaryOrderItemsDB (context).select(id);
				}
				else if(singleCartInstance .type .equalsIgnoreCase ("T") ) {
					poLine = new TertiaryOrderItemsDB (context).select(id);
				}
				else if(singleCartInstance .type .equalsIgnoreCase ("M") ) {
					poLine = new ProductionOrderItemsDB (context).select(id);
				}
				else {
					poLine = new OrderItemDB (context).select(id);
				}
				// poLine is not checked for null here; if select returns none, the exception is
				// caught below and the line is not added.
				if(poLine .hasField ("reusable_qty") && poLine .getInt ("reusable_qty") > 0) {
					cartData.put("reusable_qty", poLine .getInt ("reusable_qty"));
				}
				
				if(poLine .hasField ("qty_delivered")) {
					cartData.put("qty_delivered", poLine .getInt ("qty_delivered"));
				}
				
			}
			OEDataRow uomdata = new ProductUomDB(context).select(product_uom);
			OEDataRow productFields = new ProductsDB(context).select(product_id);
			// An empty mid is never stored, so new lines carry no mid key.
			if (!mid.equalsIgnoreCase(""))
				cartData.put("mid", mid);

			cartData.put("product_uom_qty", product_uom_qty);
			cartData.put("correct_uom", uomdata.getInt("factor_inv"));
			cartData.put("name", name);
			cartData.put("type", type);

			// Return lines store the quantity with its sign flipped, e.g. 3 is kept as -3.
			if (type.equalsIgnoreCase("return")) {
				cartData.put("product_uom_qty", product_uom_qty * -1);
				cartData.put("price_unit", price_unit);
			} else {
				cartData.put("price_unit", price_unit);
			}

			cartData.put("price_total", 0);
			cartData.put("price_subtotal", 0);

			cartData.put("reference_price", price_unit);
			cartData.put("categ_id", productFields.getM2ORecord("categ_id")
					.getID());
			cartData.put("product_tmpl_id", productFields.getM2ORecord("product_tmpl_id").getID());
			cartData.put("brand_id", productFields.getM2ORecord("brand_id")
					.getID());
			cartData.put("image", image);
			cartData.put("UOMName", UOMName);
			cartData.put("state", "draft");
			
			OEDataRow order = GetOrderFromMID (context, order_mid, type);
			if(order != null)
			cartData.put("order_id", order .getInt ("id"));
			
			cartData.put("product_id", product_id);
			cartData.put("product_uom", product_uom);
			cartData.put("default_code", default_code);
			cartData.put("foc", foc);
			cartData.put("distributor_id",order_id);
			
			if(others != null) {
				cartData.put("others", others);
			}

			// A tax is kept only for secondary (S) or primary (P) carts with the matching tax
			// feature installed; every other case stores 0.
			if(singleCartInstance .type .equalsIgnoreCase ("S") && ModulesConfig.IsInstalled ("feature_secondary_tax", context) && tax_id > 0) {
				cartData.put("taxmaster_id", tax_id);
			}
			else if(singleCartInstance .type .equalsIgnoreCase ("P") && ModulesConfig.IsInstalled ("feature_primary_tax", context) && tax_id > 0) {
				cartData.put("taxmaster_id", tax_id);
			}
			else {
				cartData.put("taxmaster_id", 0);
			}
			
			if(product_tmpl_id > 0) {
				cartData.put("prod_template_id", product_tmpl_id);
			}
			
			// foc_product_id is dropped unless the line is foc or has a replacement reason.
			if (!foc && reason_id <= 0) {
				cartData.put("foc_product_id", 0);
			} else {
				cartData.put("foc_product_id", foc_product_id);
			}

			if (type.equalsIgnoreCase("damaged")) {
				if (reason_id != 0)
					cartData.put("replacement_reason_id", reason_id);
			}
			
			if(reward > 0) {
				cartData.put("reward", reward);
			}
			
			
			
			// A non-positive discount falls back to extra_margin, so the discount field always
			// holds one of the two.
			if (discount > 0) {
				cartData.put("discount", discount);
			}
			else {
				cartData.put("discount", extra_margin);
			}
			
			cartData.put("fixed_cost", fixed_cost);
			cartData.put("mrp", mrp);
			
			cartData.put("tax_source", tax_source);
			
			cartData.put("scheme_discount", scheme_discount);
			
			// Reward lines record the scheme as reward_scheme_id instead of scheme_id.
			if(reward > 0) {
				cartData.put("reward_scheme_id", scheme_id);
			} else {				
				cartData.put("scheme_id", scheme_id);
			}
			
			if(scheme_id != 0){
				try {
					OEDataRow orow = new SaleSchemeDB(context).select(scheme_id);
					if(orow != null){
						cartData.put("scheme_code", orow.getString("code"));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			cartData.put("percent_price", percent_price);
						
			cartData.put("purchase_price", purchase_price);
			// Must stay after the discount was set above: a positive discount on the stored line
			// overrides it under feature_mrp_discount.
			if(ModulesConfig.IsInstalled ("feature_mrp_discount", context) && poLine != null && poLine.hasField("discount") && poLine.getDouble("discount") >0){
				cartData.put("discount", poLine.getFloat("discount"));
			}
			if(spr_margin>0 && ModulesConfig.IsInstalled("module_spr", context )) {
				cartData.put("spr_margin", spr_margin);
				
			}		
			
			
			cartItemList.add(cartData);
		
		} catch (Exception e) {
			aLog.performLogging("Add product to cart", "Error : "
					+ e.getMessage() + " : "
					+ e.getStackTrace()[0].getMethodName() + " : "
					+ e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
		}
	}

	/**
	 * Loads the retailer by mid only while no partner id is known, and adopts it when its id
	 * differs. The loop body runs exactly once; both paths break.
	 */
	public void UPDATE_ID_FROM_MID()
	{
		do
		{
            try
	        {
				if(singleCartInstance .partner_id <= 0) {
					RetailerDB rdb = new RetailerDB(context);
					OEDataRow partnerObj=rdb.select(retailerObject.getString("mid"));
					
					// Retailers without a payment mode are treated as cash.
					if(!partnerObj .hasField("payment_mode")){
						partnerObj .put("payment_mode", "cash");
					}
					if(partnerObj != null && partner_id != partnerObj.getInt("id")) {
						partner_id=partnerObj.getInt("id");
						retailerObject=partnerObj;

	            	}
				}	            
	        }
	        catch(Exception e)
	        {
	            aLog.performLogging("Update ID from MID", "Error : " + e.getMessage()+
	            		" : " + e.getStackTrace()[0].getMethodName() +
	            		" : " + e.getStackTrace()[0].getLineNumber(),
	            		Level.SEVERE)
	            		;
	            break;
	        }
        
	        
        	break;
        }
        while(true);
	}
	
}
