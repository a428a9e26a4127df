/*
 * Shows a read-only view of one stock transfer, picked by the integer "transfer_id" in the
 * fragment arguments. onCreate reads the id, and onCreateView loads the transfer row through
 * db(mContext). It then fills the status, distributor, territory and date fields, looking up names
 * in their own tables, and adds one product row for each entry in the row's config_json. It also
 * registers a back-press handler that goes to the home screen when the fragment was opened from a
 * notification, and otherwise goes back normally.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.products.ProductsDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;

import org.json.JSONObject;

public class StockTransferDetails extends BaseFragment {
	/**
	 * Kept as a field so the back-press handler can still check "called_from_notification" after
	 * creation.
	 */
	Bundle bundle;
	/**
	 * Stays 0 when the argument is missing, and onCreateView only loads data for ids above 0.
	 */
	int transfer_id;


	@Override
	protected String setFragmentTitle() {
		return "Transfer Details";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getArguments();
		if (bundle != null && bundle.containsKey("transfer_id")) {
			transfer_id = bundle.getInt("transfer_id");
		} else {
			// The fragment still goes on to build its view after this dialog, but with id 0 no
			// data is filled in.
			ShowAlertDialog(mContext, "Error", "Stock Transfer Not Found");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.stock_transfer_details, container, false);

		TextView from_dis = view.findViewById(R.id.from_dis);
		TextView from_ter = view.findViewById(R.id.from_ter);
		TextView to_dis = view.findViewById(R.id.to_dis);
		TextView to_ter = view.findViewById(R.id.to_ter);
		TextView req_date = view.findViewById(R.id.req_date);
		TextView app_date = view.findViewById(R.id.app_date);
		TextView txvAppDate = view.findViewById(R.id.txvAppDate);
		TextView status = view.findViewById(R.id.status);
		LinearLayout stock_products = view.findViewById(R.id.stock_products);
		LinearLayout cancel = view.findViewById(R.id.cancel);
		LinearLayout productDetails = view.findViewById(R.id.productDetails);

		cancel.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) throws Exception {
				// Goes through the activity's back handling, so the cancel button follows the same
				// path as the callback registered below.
				scope.main().onBackPressed();
			}
		});

		// A single try covers every lookup and JSON read, so the first failure, such as a product
		// entry without "product_id", stops filling at that point. Fields already set keep their
		// values and an error dialog is shown.
		try {


			if (transfer_id > 0) {
				OEDataRow obj = db(mContext).select(transfer_id);
				if (obj != null) {
					if (obj.hasField("status")) {
						// The status is matched case-insensitively, so "Approved" gets green; any
						// other value keeps the default colour but its text is still shown.
						if (obj.getString("status").equalsIgnoreCase("draft")) {
							status.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
						} else if (obj.getString("status").equalsIgnoreCase("approved")) {
							status.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
						} else if (obj.getString("status").equalsIgnoreCase("rejected")) {
							status.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
						}
						status.setText(obj.getString("status"));
					} else {
						status.setVisibility(View.GONE);
					}

					if (obj.hasField("from_id")) {
						DistributorDB distributorDB = new DistributorDB(mContext);
						// from_id is a many-to-one reference whose id is looked up in the local
						// distributor table; if no row or name is found, the field keeps its
						// layout text.
						OEDataRow s = distributorDB.select(obj.getM2ORecord("from_id").getID());
						if (s != null && s.hasField("name")) {
							from_dis.setText(s.getString("name"));
						}
					}
					if (obj.hasField("from_territory_id")) {
						ResTerritoryDB resTerritoryDB = new ResTerritoryDB(mContext);
						OEDataRow s = resTerritoryDB.select(obj.getM2ORecord("from_territory_id").getID());
						if (s != null && s.hasField("name")) {
							from_ter.setText(s.getString("name"));
						}
					}
					if (obj.hasField("to_id")) {
						DistributorDB distributorDB = new DistributorDB(mContext);
						OEDataRow s = distributorDB.select(obj.getM2ORecord("to_id").getID());
						if (s != null && s.hasField("name")) {
							to_dis.setText(s.getString("name"));
						}
					}
					if (obj.hasField("to_territory_id")) {
						ResTerritoryDB resTerritoryDB = new ResTerritoryDB(mContext);
						OEDataRow s = resTerritoryDB.select(obj.getM2ORecord("to_territory_id").getID());
						if (s != null && s.hasField("name")) {
							to_ter.setText(s.getString("name"));
						}
					}
					if (obj.hasField("create_date")) {
						req_date.setText(obj.getLocalDateTime("create_date"));
					}
					// The label and the value are shown or hidden together, so the label never
					// appears without a date.
					if (obj.hasField("app_date")) {
						app_date.setVisibility(View.VISIBLE);
						txvAppDate.setVisibility(View.VISIBLE);
						app_date.setText(obj.getLocalDateTime("app_date"));
					} else {
						app_date.setVisibility(View.GONE);
						txvAppDate.setVisibility(View.GONE);
					}

					stock_products.removeAllViews();

					if (obj.hasField("config_json")) {
						// Rows are built only when "products" exists and is non-empty; each entry
						// must carry an int "product_id" and a "qty".
						if (obj.getJSON("config_json").has("products") && obj.getJSON("config_json").getJSONArray("products").length() > 0) {
							for (int i = 0; i < obj.getJSON("config_json").getJSONArray("products").length(); i++) {
								JSONObject stock_product = obj.getJSON("config_json").getJSONArray("products").getJSONObject(i);
								View productView =
										LayoutInflater.from(mContext).inflate(R.layout.transfer_product_item,
												null, false);

								TextView tvProductName = productView.findViewById(R.id.tvProductName);
								TextView tvCode = productView.findViewById(R.id.tvCode);
								TextView tvQty = productView.findViewById(R.id.tvQty);
								ProductsDB productsDB = new ProductsDB(mContext);
								OEDataRow product = productsDB.select(stock_product.getInt("product_id"));

								// If the product is not found locally, its row is still added, but
								// with empty text fields.
								if (product != null) {
									tvProductName.setText(product.getString("name"));
									tvCode.setText(product.getString("default_code"));
									tvQty.setText(stock_product.getString("qty"));
								}

								stock_products.addView(productView);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ShowAlertDialog(mContext, "Error", "Unable to load stock transfer details");
		}

		// The handler clears itself with setOnBackPressed(null, null) before navigating, so the
		// later onBackPressed call is not caught by this same callback again.
		scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (bundle != null && bundle.containsKey("called_from_notification") && bundle.getBoolean("called_from_notification")) {
					scope.main().setOnBackPressed(null, null);
					scope.main().startHomeFragment();
				} else {
					scope.main().setOnBackPressed(null, null);
					scope.main().onBackPressed();
				}
			}
		}, requireActivity());
		return view;
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		// Supplies StockTransferDB as this fragment's database helper.
		return new StockTransferDB(context);
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		// This screen adds no drawer menu entries.
		return null;
	}
}
