package com.renroza.salesdiary.retailer;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.RetailerAudit.RetailAuditSessionDB;
import com.renroza.salesdiary.RetailerStockAudit.RetailerStockMasterDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.distributor.DistributorRetailerRelDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a retailer's action cards (stocks, demos, orders, supplied orders, invoices, schemes) as
 * horizontal lists. Each loader catches its own exceptions, so one failing card leaves the others
 * loaded.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {
	int retailer_id;
	String retailer_mid;
	private String comment;
	int beatplanid;
	int beatscheduleid;
	String starting_date;
	int territory_id;
	double partner_latitude;
	double partner_longitude;
	int activeVisitID;
	String selectedVCAction;
	boolean unscheduled_visit;
	private boolean allowActivity;
	private String noActivityReason;
	boolean allowOrder;
	boolean allowPurchaseOrder;
	private boolean isCheckedIn;
	boolean isVirtualCall;

	private LinearLayout layoutNoActivity;
	private TextView txtNoActivities;

	// region Stock
	RecyclerView stocksRV;
	private StocksAdapter mStocksAdapter;
	private LinearLayoutManager mActivityLayoutManager;
	private TextView tvViewAllStocks;
	LinearLayout stockLayout;
	private LinearLayout layoutNoStocks;
	TextView distributor_stockcard_stock_qty;
	TextView distributor_stockcard_stock_value;
	TextView distributor_stockcard_out_of_stock;
	//endregion

	// Region Demo
	private ProductsDemoAdapter mDemoAdapter;
	private TextView tvViewAllDemos;
	private LinearLayoutManager mDemoLayoutManager;
	private RecyclerView rvDemos;
	//endregion

	private RecyclerView rvOrders;
	private OrdersAdapter mOrderAdapter;
	private LinearLayoutManager mOrderLayoutManager;

	private RecyclerView rvInvoices;

	//region Schemes
	private LinearLayoutManager mSchmesLayoutManager;
	private RecyclerView rvSchemes;
	private SchemesAdapter mSchemesAdapter;
	private LinearLayout layoutNoSchemes;
	private LinearLayout layoutScheme;
	//endregion

	//region MultiBillSchemes
	private RecyclerView rvMultiBillSchemes;
	private MultiSchemesAdapter mMultiSchemesAdapter;
	private LinearLayoutManager mMultiSchmesLayoutManager;
	private LinearLayout layoutNoMultiSchemes;
	private LinearLayout layoutMultiScheme;
	//endregion

	//region Supplier Orders
	private RecyclerView rvSuppliedOrders;
	private SuppliedOrdersAdapter suppliedOrdersAdapter;
	private LinearLayoutManager mSuppliedOrderLayoutManager;
	//endregion

	// region Stocks
	private void loadStocks() {
		try {

			tvViewAllStocks.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					// Reads the field at click time, so a later change to allowActivity affects
					// this button.
					if (allowActivity) {
						UpdateRetailerStock();
					} else {
						Toast.makeText(mContext, "Please Check-In to update Stocks.", Toast.LENGTH_SHORT).show();
					}
				}
			});

			// With advanced stock audit installed, the per-audit list replaces the summary card.
			// Otherwise only the summary card is shown.
			if (ModulesConfig.IsInstalled("feature_advanced_retailer_stock_audit",mContext)){
				stockLayout.setVisibility(View.GONE);
				stocksRV.setVisibility(View.VISIBLE);
			}else {
				stockLayout.setVisibility(View.VISIBLE);
				stocksRV.setVisibility(View.GONE);
			}

			Bundle args = new Bundle();
			args.putInt("beat_plan_id", beatplanid);
			args.putInt("retailer_id", retailer_id);
			args.putInt("beat_schedule_id", beatscheduleid);
			args.putInt("territory_id", territory_id);

			List<OEDataRow> products = new ArrayList<>();
			// The list always begins with one blank row ahead of the audit rows, so index 0 is
			// never an audit entry and the list is never empty.
			products.add(new OEDataRow());
			RetailerStockMasterDB rm = new RetailerStockMasterDB(mContext);
			products.addAll(rm.selectRaw("retailer_id = "+ retailer_id, "order by audit_date desc"));

			mStocksAdapter = new StocksAdapter(getActivity(), products, args);
			stocksRV.setAdapter(mStocksAdapter);
			stocksRV.setHasFixedSize(true);
			stocksRV.setNestedScrollingEnabled(false);

			mStocksAdapter.notifyDataSetChanged();
			mActivityLayoutManager
					= new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			stocksRV.setLayoutManager(mActivityLayoutManager);


			// Per product, the max(stock_date) aggregate makes SQLite take quantity from the
			// latest stock row. Rows whose product has no price are dropped by "value is not
			// null". For example, product A with latest qty 3 at price 10 and product B with qty 2
			// at price 5 give count 2, qty 5, value 40.
			String sqlLastStockingEntry = "select count(product_id), sum(qty), sum(value) from ( select distinct(rps.product_id) as product_id, max(rps.stock_date)," +
					"rps.quantity as qty, (pp.lst_price * rps.quantity) as value from retailer_product_stock rps  left join product_product pp on pp.id = rps.product_id where rps.retailer_id = " + retailer_id + " " +
					"and rps.quantity is not null and value is not null group by rps.product_id Order by rps.stock_date desc  )";
			Cursor stockCursor = db(mContext).RawQuery(sqlLastStockingEntry);
			double quantity = 0d;
			double value = 0d;
			int outofStock = 0;
			if (stockCursor.moveToFirst()){
				do{
					quantity = stockCursor.getDouble(1);
					value = stockCursor.getDouble(2);
					ProductsDB p = new ProductsDB(mContext);
					// The aggregate yields a single row, so this loop runs once. Out of stock is
					// all products minus products with a stock entry. For example, 120 products
					// with 45 stocked gives 75.
					outofStock = p.count() - stockCursor.getInt(0);
				}while (stockCursor.moveToNext());
			}
			distributor_stockcard_stock_qty.setText(""+ MathHelper.round(quantity,2));
			distributor_stockcard_stock_value.setText(""+ MathHelper.round(value,2));
			distributor_stockcard_out_of_stock.setText(""+ outofStock);

			layoutNoStocks.setVisibility(View.GONE);

		} catch(Exception e) {
			e.printStackTrace();
			aLog.error(e.getMessage());
		}
	}
	//endregion

	//region Demo Products
	private void loadProductDemos() {
		try {

			tvViewAllDemos.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					try {

						List<Integer> beatActivityIds = new ArrayList<>();

						BeatActivityTypeDB beatActivityType = new BeatActivityTypeDB(mContext);
						List<OEDataRow> beatActivityRows = beatActivityType.selectRaw("action_type = 'Demo'");

						for(OEDataRow row : beatActivityRows) {
							beatActivityIds.add( row.getInt("id") );
						}

						Bundle args = new Bundle();
						args.putInt("retailer_id", retailer_id);
						// The IDs are passed as a list string, e.g. "[4, 7]".
						args.putString("type_ids", beatActivityIds.toString());
						BeatHistoryPage mFrag = new BeatHistoryPage();
						new AppScope(mContext).main().startChildFragment(mFrag, args, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});


			List<OEDataRow> products = new ArrayList<>();
			// The adapter starts with just one blank row; LoadDemos fills in the data
			// asynchronously.
			products.add(new OEDataRow());
			mDemoAdapter = new ProductsDemoAdapter(getActivity(),products, allowActivity, retailer_id, retailer_mid, beatplanid, beatscheduleid, territory_id, comment);
			rvDemos.setAdapter(mDemoAdapter);
			rvDemos.setHasFixedSize(true);
			rvDemos.setNestedScrollingEnabled(false);

			mDemoAdapter.notifyDataSetChanged();
			mDemoLayoutManager
					= new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			rvDemos.setLayoutManager(mDemoLayoutManager);

			new LoadDemos(mContext).execute();

		} catch(Exception e) {
			e.printStackTrace();
			aLog.error(e.getMessage());
		}
	}
	//endregion

	//region Orders
	private void loadOrders() {
		try {

			List<Integer> beatActivityIds = new ArrayList<>();
			BeatActivityTypeDB beatActivityType = new BeatActivityTypeDB(mContext);
			List<OEDataRow> beatActivityRows = beatActivityType.selectRaw("action_type = 'Order' OR action_type = 'No Order'");
			for(OEDataRow row : beatActivityRows) {
				beatActivityIds.add( row.getInt("id") );
			}
			Bundle bundle = new Bundle();
			bundle.putInt("beat_plan_id", beatplanid);
			bundle.putInt("retailer_id", retailer_id);
			bundle.putInt("beat_schedule_id", beatscheduleid);
			bundle.putInt("territory_id", territory_id);
			bundle.putString("type_ids", beatActivityIds.toString());
			bundle.putBoolean("unscheduled_visit", unscheduled_visit);
			bundle.putInt("visit_id", activeVisitID);
			// selectedVCAction must be non-null. When it is empty, no vc_type key is added to the
			// bundle.
			if (!selectedVCAction.equalsIgnoreCase("")) {
				bundle.putString("vc_type", selectedVCAction);
			}
			bundle.putBoolean("checked_in", isCheckedIn);
			bundle.putBoolean("virtual_call", isVirtualCall);

			ArrayList<OEDataRow> stocksRow = new ArrayList<>();
			ArrayList<OEDataRow> suppliedOrderRow = new ArrayList<>();

			// The restrictions are applied in sequence. The secondary-order and purchase-order
			// checks clear allowOrder, the product-return override may set it back, and the audit
			// check may clear it again.
			if (ModulesConfig.IsInstalled("feature_restrict_secondary_order", getActivity())){
				layoutNoActivity.setVisibility(View.GONE);
				txtNoActivities.setVisibility(View.GONE);
				allowOrder = false;
			}

			if (allowPurchaseOrder){
				allowOrder = false;
			}
			// local copy: the overdue-payment override below must not change the field
			boolean allowActivity = this.allowActivity;
			boolean allowPartialDue = false;

			if (ModulesConfig.IsInstalled("feature_productreturn", mContext)) {
				// The override depends on the exact wording of noActivityReason: one message must
				// match in full (case ignored), and the other must appear as a prefix fragment. If
				// that wording changes where the reason is set, the override silently stops
				// applying. noActivityReason must be non-null here.
				if (noActivityReason.equalsIgnoreCase("Kindly clear the Outstanding Balance to place order.")||
						noActivityReason.contains("Payment Overdue, Please clear payment for ")) {
					allowOrder = true;
					allowActivity = true;
					allowPartialDue = true;
				}
			}
			// This check runs after the overdue-payment override above, so a missing closing audit
			// disables ordering even when that override has just re-enabled it. Moving it earlier
			// would let the override win.
			if (ModulesConfig.IsInstalled("feature_audit_mandatory_order", mContext)){
				RetailAuditSessionDB da = new RetailAuditSessionDB(mContext);
				List<OEDataRow> audit = da.selectRaw("status = 'closing' and type = 'custom' and outlet_id = '"+ retailer_id + "'", "order by date desc");
				if (!(audit.size()>0)){
					allowOrder = false;
				}
			}
			mOrderAdapter = new OrdersAdapter(getActivity(), retailer_id, retailer_mid,
					beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude,
					stocksRow, bundle, allowOrder, allowActivity, allowPartialDue);

			rvOrders.setAdapter(mOrderAdapter);
			rvOrders.setHasFixedSize(true);
			rvOrders.setNestedScrollingEnabled(false);

			mOrderAdapter.notifyDataSetChanged();
			mOrderLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			rvOrders.setLayoutManager(mOrderLayoutManager);

			//region Supplied Orders
			if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
				DistributorRetailerRelDB drd = new DistributorRetailerRelDB(mContext);
				List<OEDataRow> distributor = drd.selectRaw("supplier_id =" + retailer_id);
				// Supplied orders appear only for a retailer that is the supplier_id in some
				// distributor-retailer relation. Otherwise the list is hidden.
				if (distributor.size()>0) {
					rvSuppliedOrders.setVisibility(View.VISIBLE);
					suppliedOrdersAdapter = new SuppliedOrdersAdapter(getActivity(), retailer_id, retailer_mid,
							beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude,
							suppliedOrderRow, bundle, allowOrder, allowActivity, allowPartialDue);
					rvSuppliedOrders.setAdapter(suppliedOrdersAdapter);
					rvSuppliedOrders.setHasFixedSize(true);
					rvSuppliedOrders.setNestedScrollingEnabled(false);

					suppliedOrdersAdapter.notifyDataSetChanged();
					mSuppliedOrderLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
					rvSuppliedOrders.setLayoutManager(mSuppliedOrderLayoutManager);
				}else {
					rvSuppliedOrders.setVisibility(View.GONE);
				}
			}else {
				rvSuppliedOrders.setVisibility(View.GONE);
			}
			//endregion

			LoadOrdersData();

		} catch(Exception e) {
			e.printStackTrace();
			aLog.error(e.getMessage());
		}
	}
	/**
	 * Fills mOrderAdapter, so loadOrders must create it first. The list is built as: two blank
	 * rows, then Order/No Order activities since starting_date (newest first), then unlinked
	 * partner orders, then one trailing blank row. The adapter's positions follow this layout.
	 */
	private void LoadOrdersData() {

		List<OEDataRow> activityData = new ArrayList<>();
		List<OEDataRow> suppliedOrderData = new ArrayList<>();

		try {
			String sql = "select so.id as order_id, bo.id as activity_id, bo.device_time, so.amount_total, "
					+ "bo.type_id as type_id, bat.action_type, bat.name, so.mid as mid, so.sync_status as sync_status, "
					+ "so.error_status as error, bo.sync_status as activity_sync_status, bo.error_status as activity_error,"
					+ "so.d_status, p_status, so.state, so.tax_source, so.order_type from "
					+ "beat_orders bo left join sale_order as so on bo.id = so.activity_id "
					+ "left join beat_activity_type bat on bo.type_id = bat.id "

					+ "where bo.retailer_id = " + retailer_id + " and bo.device_time >= '" + starting_date + "' "
					+ "order by bo.device_time desc";
			Cursor cursor = new OrdersDB(mContext).RawQuery(sql);

			List<OEColumn> columns = new ArrayList<>();
			columns.add(new OEColumn("order_id", "Order id", BaseFields.integer()));
			columns.add(new OEColumn("device_time", "Date", BaseFields.datetime()));
			columns.add(new OEColumn("amount_total", "Total Order Amount", BaseFields.numeric()));
			columns.add(new OEColumn("type_id", "Activity type id", BaseFields.integer()));
			columns.add(new OEColumn("action_type", "activity action type", BaseFields.varchar(25)));
			columns.add(new OEColumn("name", "activity name", BaseFields.varchar(50)));
			columns.add(new OEColumn("mid", "order mid", BaseFields.varchar(50)));
			columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
			columns.add(new OEColumn("error", "Error", BaseFields.text()));
			columns.add(new OEColumn("activity_error", "Activity Error", BaseFields.text()));
			columns.add(new OEColumn("activity_sync_status", "Activity Sync Status", BaseFields.integer()));
			columns.add(new OEColumn("activity_id", "Activity id", BaseFields.integer()));
			columns.add(new OEColumn("d_status", "Delivery Status", BaseFields.integer()));
			columns.add(new OEColumn("p_status", "Payment Status", BaseFields.integer()));
			columns.add(new OEColumn("state", "Order Status", BaseFields.integer()));
			columns.add(new OEColumn("tax_source", "Order Status", BaseFields.numeric(0f)));
			columns.add(new OEColumn("order_type", "Order Status", BaseFields.text()));
			cursor.getCount();

			List<Integer> existingOrdersIDs = new ArrayList<>();

			activityData.add(new OEDataRow());
			activityData.add(new OEDataRow());

			if (cursor.moveToFirst()) {
				do {
					// keep only Order / No Order activities
					if (cursor.getString(5) !=null) {
						if (cursor.getString(5).equals("Order") || cursor.getString(5).equals("No Order")) {

							OEDataRow row = new OEDataRow();
							for (OEColumn column : columns) {
								OrdersDB orderDB = new OrdersDB(mContext);
								Object objValue = orderDB.createRowData(column, cursor);
								row.put(column.getName(), objValue);
							}
							activityData.add(row);
							// Collected IDs are excluded from the second order query below.
							if (row.hasField("order_id")) {
								existingOrdersIDs.add(row.getInt("order_id"));
							}
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			OrdersDB orderDB = new OrdersDB(mContext);
			// Orders for this partner that are not tied to a listed activity are added here, so
			// nothing is shown twice. For example, IDs [12, 15] become "id not in (12, 15)". With
			// no IDs the clause is "id not in ()", which SQLite accepts and treats as true for
			// every row.
			List<OEDataRow> NonScheduleOrder = orderDB.selectRaw("partner_id = "+ retailer_id +" and id not in ("+
					existingOrdersIDs.toString().replace("[", "").replace("]", "")+")");

			for (OEDataRow row : NonScheduleOrder){
				// Tagged so these orders carry the same action_type as the activity rows above.
				row.put("action_type","Order");
			}
			activityData.addAll(NonScheduleOrder);
			activityData.add(new OEDataRow());

			mOrderAdapter.setData(getActivity(), retailer_id, beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude, activityData);


			//region Supplied Order
			if (ModulesConfig.IsInstalled("feature_business_groups", mContext)) {
				DistributorRetailerRelDB drd = new DistributorRetailerRelDB(mContext);
				List<OEDataRow> distributor = drd.selectRaw("supplier_id =" + retailer_id);
				if (distributor.size() > 0) {

					OrdersDB orderDB1 = new OrdersDB(mContext);
					// Supplied orders are those where this retailer is the distributor, newest
					// first.
					List<OEDataRow> order = orderDB1.selectRaw("distributor_id = " + retailer_id + " order by date_order desc");
					rvSuppliedOrders.setVisibility(View.VISIBLE);
					// This list also starts and ends with a blank row, matching the layout of the
					// order list.
					suppliedOrderData.add(new OEDataRow());

					for (OEDataRow row : order) {
						row.put("action_type", "Order");
					}

					suppliedOrderData.addAll(order);
					suppliedOrderData.add(new OEDataRow());
					suppliedOrdersAdapter.setData(getActivity(), retailer_id, beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude, suppliedOrderData);
				}
			}
			//endregion
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region invoices
	private void loadInvoices() {
		try {
			AccountInvoicesDB aid = new AccountInvoicesDB(mContext);
			List<OEDataRow> invoices = aid.selectRaw("partner_id = '" + retailer_id + "'");
			InvoicesAdapter invoiceAdapter = new InvoicesAdapter(mContext, retailer_id, retailer_mid,
					beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude, invoices, allowActivity);
			rvInvoices.setAdapter(invoiceAdapter);
			rvInvoices.setHasFixedSize(true);
			rvInvoices.setNestedScrollingEnabled(false);

			invoiceAdapter.notifyDataSetChanged();
			LinearLayoutManager invoiceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			rvInvoices.setLayoutManager(invoiceLayoutManager);


			invoiceAdapter.setData(getActivity(), retailer_id, beatplanid, beatscheduleid, territory_id, partner_latitude, partner_longitude, invoices);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//endregion

	//region Schemes
	private void loadSchemes() {
		try {
			Bundle args = new Bundle();
			args.putInt("beat_plan_id", beatplanid);
			args.putInt("retailer_id", retailer_id);
			args.putInt("beat_schedule_id", beatscheduleid);
			args.putInt("territory_id", territory_id);
			args.putString("type", "S");
			// Without the sale scheme module, the empty-schemes layout is shown and no load is
			// started.
			if (ModulesConfig.IsInstalled("module_sale_scheme", mContext)){
				ArrayList<OEDataRow> schemes = new ArrayList<>();
				mSchemesAdapter = new SchemesAdapter(getActivity(), schemes, args);
				rvSchemes.setAdapter(mSchemesAdapter);
				rvSchemes.setHasFixedSize(true);
				rvSchemes.setNestedScrollingEnabled(false);

				mSchmesLayoutManager
						= new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
				rvSchemes.setLayoutManager(mSchmesLayoutManager);

				new LoadSchemes(mContext).execute();
			}else {
				layoutNoSchemes.setVisibility(View.VISIBLE);
				layoutScheme.setVisibility(View.GONE);
			}

		} catch(Exception e) {
			e.printStackTrace();
			aLog.error(e.getMessage());
		}
	}
	//endregion

	//region MultiBillSchemes
	private void loadMultiBillSchemes() {
		try {
			Bundle args = new Bundle();
			args.putInt("retailer_id", retailer_id);
			args.putString("type", "S");
			// Same module gate as single-bill schemes; this bundle carries only the retailer and
			// the type.
			if (ModulesConfig.IsInstalled("module_sale_scheme", mContext)){
				ArrayList<OEDataRow> schemes = new ArrayList<>();
				mMultiSchemesAdapter = new MultiSchemesAdapter(getActivity(), schemes, args, retailer_id);
				rvMultiBillSchemes.setAdapter(mMultiSchemesAdapter);
				rvMultiBillSchemes.setHasFixedSize(true);
				rvMultiBillSchemes.setNestedScrollingEnabled(false);

				mMultiSchmesLayoutManager
						= new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
				rvMultiBillSchemes.setLayoutManager(mMultiSchmesLayoutManager);

				new LoadMultiBillSchemes(mContext).execute();
			}else {
				layoutNoMultiSchemes.setVisibility(View.VISIBLE);
				layoutMultiScheme.setVisibility(View.GONE);
			}

		} catch(Exception e) {
			e.printStackTrace();
			aLog.error(e.getMessage());
		}
	}
	//endregion
}
