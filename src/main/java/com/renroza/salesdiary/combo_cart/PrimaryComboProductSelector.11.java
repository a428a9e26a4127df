package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.OEDataRowSpinnerAdapter;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class PrimaryComboProductSelector extends BaseTabLayoutFragment {

	private int customer_id, current_selected_uom_id;
	private int customer_territory_id;
	private Bundle bundle;
	String comment;
	Button dismiss;
	TextView productName;
    private boolean feature_category_discount = false;
    HashMap<Integer, Double> categDiscountMap = new HashMap<>();

    private boolean feature_secondary_suggested_order = false;
    private boolean feature_disable_auto_sale = false;
    /**
     * Passed unchanged as the free-of-charge product to every cart entry made here.
     */
    int foc_product_id = 0;

	private boolean unscheduled_visit = false;

	private int beatscheduleid = 0;

    private int supplier_id = 0;

	private int beatplanid;

    ComboCartObject cart;


	public void ShowChangeDistributorPopupNew() {

		List<OEDataRow> arrayList = new ArrayList<>();

		LayoutInflater layoutInflaterf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = layoutInflaterf.inflate(R.layout.distributor_selector_popup, null);

		final Spinner spn_distributor = (Spinner) customView.findViewById(R.id.spn_distributor);

		final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


		try {
			new ResTerritoryDB(mContext).getMyTerritoryIDs();

			String query = "SELECT csr.customer_id , csr.supplier_id, rs.name, A.territory_id, B.name as territory_name " +
					"from customer_supplier_rel csr " +
					" left join res_distributor rd on csr.customer_id = rd.id " +
					" left join res_supplier rs on csr.supplier_id = rs.id "  +
					" left join (select * from territory_product GROUP by territory_id) A on A.distributor_id = csr.supplier_id" +
					" left join (select * from res_territory) B on B.id = A.territory_id"+
					" where csr.customer_id = "  + customer_id;


			// The first spinner entry is the customer's own distributor, built before the query
			// rows, so the spinner opens on it. Its territory_id is customer_territory_id, while
			// its label comes from the bundle's territory_id.
			OEDataRow tooobj = new OEDataRow();
			OEDataRow dist_obj = new DistributorDB(mContext).select(customer_id);
			OEDataRow supplier_obj  = new SupplierDB(mContext).select(dist_obj.getM2ORecord("supplier_id").getID());
			OEDataRow territory_obj = new ResTerritoryDB(mContext).select(bundle.getInt("territory_id"));
			tooobj.put("customer_id",customer_id);
			tooobj.put("supplier_id",dist_obj.getM2ORecord("supplier_id").getID());
			if(supplier_obj!=null) tooobj.put("title","D - " + supplier_obj.getString("name"));
			else tooobj.put("title","Distributor Not Set");
			tooobj.put("territory_id",customer_territory_id);
			if(territory_obj!=null) tooobj.put("details","T - " + territory_obj.getString("name"));
			else tooobj.put("details","Territory Not set");
			arrayList.add(tooobj);

			Cursor cursor = new DistributorDB(mContext).RawQuery(query);

			// With no query rows the popup is never shown, even though the default entry above was
			// built. An exception anywhere in this block is only printed, and the popup still
			// opens with whatever entries were added before it.
			if (cursor.moveToFirst()) {
				do {

					OEDataRow obj = new OEDataRow();
					obj.put("customer_id",cursor.getInt(0));
					obj.put("supplier_id",cursor.getInt(1));
					obj.put("title","D - " + cursor.getString(2));
					obj.put("territory_id",cursor.getInt(3));
					obj.put("details","T - " + cursor.getString(4));
					arrayList.add(obj);

				} while (cursor.moveToNext());

			}
			else {
				SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
				sweetAlertDialog.setTitleText("Oops!!").setContentText("Failed to find distributors. Contact support team !!").show();
				return;
			}

		}catch (Exception e) {e.printStackTrace(); }

		OEDataRowSpinnerAdapter dataAdapter = new OEDataRowSpinnerAdapter(mContext, R.layout.custom_spinner_listitem, arrayList);
		spn_distributor.setAdapter(dataAdapter);

		Button addToDistributorReport =  (Button) customView.findViewById(R.id.btn_add_distributor_to_report);
		addToDistributorReport.setText("SELECT");
		addToDistributorReport.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				try{
					OEDataRow selected_obj = (OEDataRow) spn_distributor.getSelectedItem();
					// The chosen supplier and territory replace the current ones and the page is
					// reloaded. The popup closes even if reading the selection fails.
					supplier_id = selected_obj.getInt("supplier_id");
					customer_territory_id =  selected_obj.getInt("territory_id");
                    RefreshFullPage();
				}catch (Exception e) {
					Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
				}
				popupWindow.dismiss();
			}
		});

		Button cancelPopUp =  (Button) customView.findViewById(R.id.btn_add_distributor_to_report_cancel);
		cancelPopUp.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				popupWindow.dismiss();
			}
		});

		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
			}
		});

		final MainActivity main = new AppScope(getActivity()).main();
		// Dims the main frame behind the popup. Every dismiss path resets the alpha to 0, so a new
		// exit path must do the same.
		main.mainframe.getForeground().setAlpha(220);
		// Showing is posted to the drawer layout so it runs on the UI thread after the current
		// pass. showAtLocation needs the anchor view attached to a window.
		main.mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
	}

	public void DisplayCart(Context context,String comments) throws Exception{
		// The comments are stored on the cart before it is shown, so the popup reads them from
		// there.
		cart.comments=comments;

		if(IsSearchVisible()!=View.GONE){
			try {
				hideOffScreenSearchLayout();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
        // Map Discount
        if(feature_category_discount) {
            for (OEDataRow obj : cart.cartItemList) {
                if(obj.hasField("categ_id")) {
                    if (categDiscountMap.containsKey(obj.getInt("categ_id")))
                        obj.put("discount", categDiscountMap.get(obj.getInt("categ_id")));
                }
            }
        }

        ComboCartPopup orderCartPopup =  ComboCartPopup.getInstance(context);
		// Closing the cart reloads this page so rows match the cart again.
		orderCartPopup.setCartDismissAction(new Callable<String>() {
			@Override
			public String call() throws Exception {
				RefreshPageData();
				return null;
			}
		});
		orderCartPopup.show();
	}


	// Shows the listed products with their warnings in a popup
	private void showMSSasList(List<OEDataRow> warningList,final String type){

		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = layoutInflater.inflate(R.layout.mbq_prods_popup,null);
		final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final LinearLayout layout = (LinearLayout) customView.findViewById(R.id.itemsView);
		ImageView closePopUp = (ImageView) customView.findViewById(R.id.closePopUp);
		Button proceedButton  = (Button) customView.findViewById(R.id.proceedButton);

		closePopUp.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception{
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
			}
		});

		proceedButton.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
				// Proceeding opens the cart with the fragment's stored comment.
				DisplayCart(mContext,comment);
			}
		});

		layout.removeAllViews();
        boolean showProceed = true;
        int count = 0;

		for(OEDataRow item : warningList){
            count++;
			LinearLayout warningView = (LinearLayout)((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mbq_list_item_view, null);

            LinearLayout rowLayout = (LinearLayout) warningView.findViewById(R.id.rowLayout);
			final TextView productName = (TextView) warningView.findViewById(R.id.productName);
            final TextView mbqWarningText = (TextView) warningView.findViewById(R.id.mbqWarningText);
			productName.setText(item.getString("name"));

            // For "mss" lists, any "error" or "missing" row hides Proceed for the whole list,
            // since showProceed is never reset to true for this type.
            if(type.equalsIgnoreCase("mss")) {
				mbqWarningText.setText(item.getString("sugg"));
                if(item.hasField("mbqReason")){
                    if(item.getString("mbqReason").equalsIgnoreCase("error")) {
                        mbqWarningText.setText("Invalid quantity in Cart. Suggested quantity is "+item.getString("sugg"));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        showProceed = false;

                    }
                    else if (item.getString("mbqReason").equalsIgnoreCase("warning")){
                        mbqWarningText.setText("Quantity not sufficient. "+
                                                "Suggested quantity is "+item.getString("sugg")
                                                +", Quantity in cart is "+
                                                (item.hasField("sale_val") ? (item.getInt("sale_val")) : ((item.hasField("stock_val") ? item.getInt("stock_val") : 0) + 0)));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
                    }
                    else if(item.getString("mbqReason").equalsIgnoreCase("missing")) {
                        mbqWarningText.setText("Product not in Cart. Suggested quantity is "+(item.hasField("sugg") ? item.getString("sugg")  : ""));
                        mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                        showProceed = false;
                    }
                }
            }
            else if(type.equalsIgnoreCase("schemes")){
				mbqWarningText.setText("Scheme not availed.");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                showProceed = true;
            }
            else if(type.equalsIgnoreCase("recommendation")){
				mbqWarningText.setText("Product recommendation not met.");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                showProceed = true;
            }
            else if (type.equalsIgnoreCase("focus")){
                mbqWarningText.setText("Focus Product Not Added to Cart");
                mbqWarningText.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                showProceed = true;
            }

            // count starts at 1, so the first row is white and even rows are tinted.
            if(count%2==0) rowLayout.setBackgroundColor(Color.parseColor("#FAFCFF"));
            else rowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));


			layout.addView(warningView);
		}


        if(showProceed)proceedButton.setVisibility(View.VISIBLE);
        else  proceedButton.setVisibility(View.GONE);

        popupWindow.setFocusable(true);
		scope.main().mainframe.getForeground().setAlpha(220);
		scope.main().mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
			}
		});
	}

	private void showStockDetailsPopup(){
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = layoutInflater.inflate(R.layout.stock_details_popup,null);
		final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		Button updateStock = (Button) customView.findViewById(R.id.updateStock);
		Button cancel = (Button) customView.findViewById(R.id.cancel);
		TextView stocksToUpdate = (TextView) customView.findViewById(R.id.stocksToUpdate);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
			}
		});

		String stocks = "";
		for (OEDataRow obj : cart.stockItemList)
			stocks += obj.getString("name") + "(" + obj.getString("stock_val") + ")"+"\n\n";
		stocksToUpdate.setText(stocks);

		updateStock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isSuccess = true;

				// Every item is attempted even after one fails. Rows already created stay saved,
				// and any failure keeps the popup open and shows the failure toast.
				for (OEDataRow obj : cart.stockItemList) {
					try {
						OEValues values = new OEValues();
						values.put("retailer_id", cart.retailerObject.getInt("id"));
						values.put("product_id", obj.getInt("id"));
						// Recorded stock is the counted stock plus the quantity being sold, e.g.
						// stock 4 and sale 6 store 10.
						values.put("quantity", obj.getInt("stock_val") + obj.getInt("sale_val"));
						values.put("stock_date", OEDate.getDate());
						values.put("uom_id", Integer.parseInt(obj.getM2ORecord("uom_id").getValue()));
                        OEDataRow beatplan_row = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext,cart.retailerObject.getInt("id"),cart.beatplanid,cart.beatscheduleid,false,unscheduled_visit));
						// The activity id is 0 when no beat order row matches this visit.
						values.put("activity_id", beatplan_row == null ? 0 : beatplan_row.hasField("id") ? beatplan_row.getInt("id") : 0);
						new RetailerProductStockDB(mContext).create(values);
					} catch (Exception e) { e.printStackTrace(); isSuccess = false; }
				}

				if (isSuccess) {
					popupWindow.dismiss();
					// On success the back handler is cleared before the fragment is popped.
					scope.main().setOnBackPressed(null, null);
					scope.main().getSupportFragmentManager().popBackStack();
					Toast.makeText(mContext,"Stocks updated successfully.",Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(mContext,"Stocks update Failed.",Toast.LENGTH_SHORT).show();
			}
		});

		ImageView closePopUp = (ImageView) customView.findViewById(R.id.closePopUp);
		closePopUp.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception{
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
			}
		});

		popupWindow.setFocusable(true);
		scope.main().mainframe.getForeground().setAlpha(220);
		scope.main().mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
			}
		});

	}


	/**
	 * The field, row holder and entry type of the last edit. The entry methods use them to reset
	 * or update the edited value.
	 */
	EditText lastItem;
	private CartViewHolder lastSelectedLayout;
	String lastItemType;

    /**
     * Reward is stored only if the product is already in the cart, but the display is refreshed
     * either way.
     */
    public void updateReward(OEDataRow currentProduct, int reward_value) {
        OEDataRow productFromCart=null;
        if((productFromCart=productInCart(currentProduct))!=null){
            productFromCart.put("reward",reward_value);
            productFromCart.put("reward_scheme_id",currentProduct.getString("reward_id"));
        }
        updateCartDisplay();
    }

	private boolean makeSampleEntry(OEDataRow thisProduct,int value) {
		int uom_id = Integer.parseInt(thisProduct.getM2ORecord("uom_id").getValue());
		float uom_price = thisProduct.getFloat("lst_price");
		Float discount = 0.0f;

		// The stock check runs only for positive quantities. Zero or negative input clears the
		// sample and sends 0 to the cart. The check uses current_selected_uom_id, while the cart
		// entry uses the product's own uom_id.
		if(value > 0) {
			String result =	PerformStockCheck("sample",value,thisProduct, current_selected_uom_id);
			if(!result.isEmpty())
			{
				BaseFragment.ShowAlertDialog(getActivity(), "Product Stock", result);
				return false;
			}
			thisProduct.put("sample_val", value);
			AddItemtoCart("sample", thisProduct, uom_price, uom_id, value, discount, 0, 0, foc_product_id, 0,
					thisProduct.getString("default_uom_name"), 0.0f);
		}
		else {
			int oldvalue =  0;
			thisProduct.put("sample_val", 0);
			AddItemtoCart("sample", thisProduct, uom_price, uom_id, oldvalue, discount, 0, 0, foc_product_id, 0,
					thisProduct.getString("default_uom_name"), 0.0f);
		}
		return true;
	}

	private boolean makeRewardEntry(OEDataRow thisProduct,int value) {

		// A claim needs an order: when sale_val reads "0", the field is reset to "0" and the entry
		// is refused.
		if(thisProduct.getString("sale_val").equalsIgnoreCase("0")){
			Toast.makeText(mContext, "Cannot Place Claim with out Order", Toast.LENGTH_SHORT).show();
			lastItem.setText("0");
			lastItemType="";
			return false;
		}
		thisProduct.put("reward_val",value);
        updateReward(thisProduct,value);
		return true;

	}

	/**
	 * Returns skip the stock check and accept any value, including 0.
	 */
	private boolean makeReturnEntry(OEDataRow thisProduct,int value) {
		float uom_price = thisProduct.getFloat("lst_price");
		int uom_id = Integer.parseInt(thisProduct.getM2ORecord("uom_id").getValue());
		Float discount = 0.0f;
		AddItemtoCart("return",thisProduct,uom_price,uom_id,value, discount,0,0,foc_product_id,0,
				thisProduct.getString("default_uom_name"),0.0f);
		thisProduct.put("return_val",value);
		return true;
	}

	private boolean makeStockEntry(OEDataRow thisProduct, int value) {
		int stockVal = 0;
		stockVal = value;
		thisProduct.put("stock_val", stockVal);

		// A product is added to the stock list only if it is not already there. Later calls only
		// update its stock_val.
		if (!cart.stockItemList.contains(thisProduct)) {
			cart.stockItemList.add(thisProduct);
			updateCartDisplay();
		}

		// Auto sale fills the sale quantity up to the suggested quantity: with sugg 10 and stock 4
		// the sale becomes 6. It runs only when auto sale is not disabled, suggested orders are on
		// and the stock-while-ordering module is installed. It skips products whose stock already
		// meets or exceeds sugg, and products whose sale_val is not 0, so a sale the user typed is
		// never overwritten.
		if(!feature_disable_auto_sale && (feature_secondary_suggested_order && ModulesConfig.IsInstalled("feature_update_stock_while_ordering",mContext))){
			if (thisProduct.hasField("sugg") && thisProduct.getInt("sugg") > 0 && (stockVal <= thisProduct.getInt("sugg"))) {
				int reduced_value =  thisProduct.getInt("sugg") - stockVal;
				if(reduced_value > 0 && thisProduct.hasField("sale_val") && thisProduct.getInt("sale_val") == 0){
					// lastSelectedLayout must point at the row being edited, because its warning
					// text and sale field are updated here.
					makeSaleEntry(thisProduct, reduced_value, lastSelectedLayout.mbqWarningText);
					lastSelectedLayout.saleValue.setText(""+ reduced_value);
				}
			}
		}

		return true;
	}

	private boolean makeReplaceEntry(OEDataRow thisProduct,int value) {
		int uom_id = Integer.parseInt(thisProduct.getM2ORecord("uom_id").getValue());
		float uom_price = thisProduct.getFloat("lst_price");
		Float discount = 0.0f;

		// If the stock check fails, replace_val keeps its previous value and the edited field is
		// set back to it, so the screen and the row agree.
		if(value > 0) {
			String result =	PerformStockCheck("damaged",value,thisProduct, current_selected_uom_id);
			if(!result.isEmpty())
			{
				int oldvalue =  thisProduct.getInt("replace_val");
				thisProduct.put("replace_val", oldvalue);
				lastItem.setText(""+oldvalue);
				BaseFragment.ShowAlertDialog(getActivity(), "Product Stock",result);
				return false;
			}
			thisProduct.put("replace_val", value);
			AddItemtoCart("damaged", thisProduct, uom_price, uom_id, value, discount, 0, 0, foc_product_id, 0,
					thisProduct.getString("default_uom_name"), 0.0f);
		}
		else {
			int oldvalue =  0;
			thisProduct.put("replace_val", 0);
			AddItemtoCart("damaged", thisProduct, uom_price, uom_id, oldvalue, discount, 0, 0, foc_product_id, 0,
					thisProduct.getString("default_uom_name"), 0.0f);
		}
		lastItemType = "";
		return true;
	}

}
