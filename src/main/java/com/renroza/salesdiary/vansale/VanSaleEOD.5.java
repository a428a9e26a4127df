package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.expensetracker.ExpenseMasterDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.print.PrintPreview;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.stocks.StockTransferDB;
import com.renroza.salesdiary.util.MathHelper;
import com.google.firebase.perf.metrics.Trace;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Handles end-of-day closing of a van sale: stock transfer, completing the sale,
 * attendance and expense updates, and building order summaries.
 */
public class VanSaleEOD extends BaseFragment {

	private StringBuilder beatPlanIds;
	ComboCartObject cartobj;
	CheckBox chk_update_stock;
	Context context;
	String endTime;
	String eodReason;
	String eodRemarks;
	String eodType;
	List<OEDataRow> products_list;
	Button returnStock;
	List<OEDataRow> scheduleList;
	String startTime;
	public JSONArray stock_json;
	private Integer supplier_territory_id;
	TextView	tvBalanceAmount;
	TextView	tvChequeAmount;
	TextView	tvTotalPayableAmt;
	private int userid;
	OEDataRow vansaleRow;
	private String vansaleScheduleDate;
	int vansale_id;
	String workedTime;
	String cash = "0.00";
	Integer totalComputedDeviation;
	boolean eodMarked;
	private String territory_ids;
	int supplier_id;
	double cash_amount;
	double cash_amount_from_orders;
	double cash_tcs_from_orders;
	String productListIds;
	String time;
	List<OEDataRow> expenseMasterRows;
	long selectedMasterID;
	double daValue;
	double taValue;
	double saValue;

	/**
	 * Requests a "Van To DC" transfer of stock_json from the current partner to the supplier. The
	 * van sale is completed only after the server accepts it. "Resync" repeats the whole request,
	 * and "Close" leaves the van sale open.
	 */
	private void createStockTransfer(final Trace myTrace, final JSONObject config_json, final String comment) {
		// The background callable writes any error into this one-element holder so the UI callable
		// can read it. An empty string means the server accepted the transfer.
		final String error[] = {""};
		PerformAsyncTask(context, "Requesting Stock Transfer", new Callable<String>() {
			@Override
			public String call() throws Exception {

				JSONObject update = new JSONObject();
				update.put("from_id", OEUser.current(context).getPartnerId());
				update.put("to_id", supplier_id);
				update.put("from_territory_id", territory_ids);
				update.put("to_territory_id", supplier_territory_id);
				update.put("type","Van To DC");
				JSONObject con_json = new JSONObject();
				con_json.put("products",stock_json);
				update.put("config_json", con_json);

				OdooSyncResponse response2 = new OdooSyncResponse();
				JSONObject createObject = new JSONObject();
				createObject.put("data", update);
				response2 = new StockTransferDB(context).callMethod("create_stock_transfer", createObject, response2);

				if(response2 != null && response2.get() != null && response2.get().result != null){
					// A results status of 203 is treated as a rejection, and its errmsg is shown
					// to the user. If there is a results object without a status key, error[0]
					// stays empty and the flow continues as a success.
					if(response2.get().result.getJSONObject("results").has("status") && response2.get().result.getJSONObject("results").getInt("status") == 203){
						error[0] = response2.get().result.getJSONObject("results").getString("errmsg");
					}
				}else if(response2 == null || response2.get() == null || response2.get().result == null){
					error[0] = "No Response from server";
				}

				return null;
			}
		}, new Callable<String>() {
			@Override
			public String call() throws Exception {
				// The van sale is completed only when no error was recorded.
				if(error[0].equalsIgnoreCase("")){
					completeVansale(myTrace, config_json, comment);
				}else {
					ShowCustomAlertDialog(context, "Requesting Stock Transfer Error", error[0], "Resync", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								createStockTransfer(myTrace, config_json, comment);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, "Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
				}
				return null;
			}
		});
	}

	/**
	 * With the online feature installed, the server completes the van sale and PostVansaleComplete
	 * runs from its callback. Otherwise van stock rows and the van sale row are written locally
	 * and marked UN_SYNCED.
	 */
	private void completeVansale(Trace myTrace, JSONObject config_json, String comment) throws Exception{
		if(ModulesConfig.IsInstalled("feature_complete_vansale_online", context)){
			//------------Vansale Complete Online--------------
			VanSaleDB.completeVansaleOnline(mContext, territory_ids, vansale_id, tvTotalPayableAmt.getText().toString(), tvChequeAmount.getText().toString(), tvBalanceAmount.getText().toString(), Double.toString(cash_amount), comment,
					config_json, new Callable() {
						@Override
						public Object call() throws Exception {
							// This must be set before PostVansaleComplete, which does nothing
							// while eodMarked is false.
							eodMarked =true;
							PostVansaleComplete();
							myTrace.putAttribute("OnlineEoD", String.valueOf(eodMarked));
							return null;
						}
					});
		}else{
			myTrace.putAttribute("EoD", String.valueOf(false));
			VanStockDB vsdb = new VanStockDB(getActivity());

			for(OEDataRow product : products_list)
			{
				// Only the first matching row is used. If one exists it is updated, otherwise a
				// new row is created.
				List<OEDataRow> vansaleProducts = vsdb.selectRaw("vansale_id = " + vansale_id + " AND product_id = " + product.getInt("product_id"));

				OEValues values = new OEValues();
				// Any quantity field missing from the product is stored as 0.
				if(product.hasField("opening")) {
					values.put("opening", product.getString("opening"));
				}else{
					values.put("opening", 0);
				}

				if(product.hasField("ordered_qty")) {
					values.put("sales", product.getString("ordered_qty"));
				}else{
					values.put("sales", 0);
				}
				if(product.hasField("damage_qty")) {
					values.put("damage", product.getString("damage_qty"));
				}else{
					values.put("damage", 0);
				}

				if(product.hasField("return_qty")) {
					values.put("returns", product.getString("return_qty"));
				}else{
					values.put("returns", 0);
				}

				if(product.hasField("sales_cancel_qty")) {
					values.put("sales_cancel", product.getString("sales_cancel_qty"));
				}else{
					values.put("sales_cancel", 0);
				}

				if(product.hasField("closing")) {
					// When the stock-update box is ticked, closing is written as 0 instead of the
					// product's closing value.
					if(chk_update_stock.isChecked()){
						values.put("closing", 0);
					}else {
						values.put("closing", product.getString("closing"));
					}
				}else{
					values.put("closing", 0);
				}

				if(product.hasField("reusable_qty")) {
					values.put("reused", product.getString("reusable_qty"));
				}else{
					values.put("reused", 0);
				}
				if(product.hasField("sample_qty")) {
					values.put("sample", product.getString("sample_qty"));
				}else{
					values.put("sample", 0);
				}
				if(product.hasField("promo_qty")) {
					values.put("promo", product.getString("promo_qty"));
				}else{
					values.put("promo", 0);
				}

				if(vansaleProducts.size()>0) {
					vsdb.update(values,vansaleProducts.get(0).getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
				} else {
					// A new row needs a product_id. Without one, no row is created for that
					// product. loadin is only set when a row is created and is left unchanged on
					// update.
					if(product.hasField("product_id")) {

						values.put("product_id", product.getString("product_id"));
						values.put("vansale_id", vansale_id);

						if(product.hasField("loadin")) {
							values.put("loadin", product.getString("loadin"));
						}else{
							values.put("loadin", 0);
						}

						vsdb.create(values);
					}
				}
			}

			OEValues values = new OEValues();
			values.put("state","complete");
			values.put("amt_payable",tvTotalPayableAmt.getText().toString());
			values.put("amt_direct",tvChequeAmount.getText().toString());
			values.put("credit",tvBalanceAmount.getText().toString());
			values.put("cash",Double.toString(cash_amount));
			values.put("config_json",config_json);
			values.put("comments",comment);
			// An existing non-empty start_date is kept. It is set to today only when it is absent
			// or empty.
			if(!vansaleRow.hasField("start_date") ||
					(vansaleRow.hasField("start_date") && vansaleRow.getString("start_date").equalsIgnoreCase(""))) {
				values.put("start_date", OEDate.getDate());
			}
			VanSaleDB vdb = new VanSaleDB(getActivity());
			vdb.update(values, vansaleRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
			eodMarked	=true;
			PostVansaleComplete();

			myTrace.putAttribute("EoD", String.valueOf(eodMarked));
		}
	}

	/**
	 * Runs the steps after EOD in this order: attendance check-out, flagging the beat schedules,
	 * expense entries, the location check, and closingVansale. It does nothing unless eodMarked is
	 * true.
	 */
	public void PostVansaleComplete() throws Exception {
		if(eodMarked) {
			// Check-out today's attendance record of the employee
			List<OEDataRow> employees = new HrEmployeeDB(getActivity()).select("user_id = ?", new String[]{"" + userid});
			if(employees.size() > 0) {
				int employee_id = employees.get(0).getInt("id");
				// The check_in window runs from the server start to the server end of
				// vansaleScheduleDate. Only the first attendance found is checked out, and the
				// step is skipped if the user has no employee row.
				List<OEDataRow> attendances = new HrAttendanceDB(getActivity()).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '" + OEDate.getTodayServerStartDate(vansaleScheduleDate) + "' and strftime('%Y-%m-%d %H:%M:%S',check_in)  <= '" + OEDate.getTodayServerEndDate(vansaleScheduleDate) + "'  ", new String[]{"" + employee_id});
				if(attendances.size() > 0) {
					OEValues values = new OEValues();
					values.put("check_out", OEDate.getUTCDate());
					JSONObject json;
					// Existing config_json keys are kept. The EOD keys are added to them or
					// overwrite them.
					if(attendances.get(0).hasField("config_json") && attendances.get(0).getJSON("config_json").length() > 0) {
						json = attendances.get(0).getJSON("config_json");
					} else {
						json = new JSONObject();
					}
					// The fat and lat keys are written only when startTime differs from the row's
					// schedule_date.
					if(!startTime.equalsIgnoreCase(vansaleRow.getString("schedule_date"))) {
						json.put("fat", startTime);
						json.put("lat", endTime);
					}
					json.put("wot", workedTime);
					json.put("eod_type", eodType);
					json.put("eod_remarks", eodRemarks);
					json.put("eod_reason", eodReason);
					values.put("config_json", json);
					new HrAttendanceDB(context).update(values, attendances.get(0).getInt("id"));
				}
			}

			for(OEDataRow schedule : scheduleList) {
				OEValues values = new OEValues();
				values.put("eod", true);
				new BeatScheduleDB(getActivity()).update(values, schedule.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
				// The schedule is flagged eod even when the "Mark EOD" activity type is missing.
				// In that case only the beat activity is skipped and a toast is shown.
				if(new BeatActivityTypeDB(getActivity()).selectRaw("action_type ='Mark EOD'").size() > 0) {
					new BeatOrdersDB(context).CreateBeatActivity("Mark EOD", 0, schedule.getM2ORecord("beat_plan_id").getID(), schedule.getInt("id"), "Mark EOD", 0, null, null, time, false, 0);
				} else {
					Toast.makeText(context, "Mark EOD not Found Contact Administrator", Toast.LENGTH_SHORT).show();
				}
			}

			try {
				chk_update_stock.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// beatPlanIds goes inside a single quoted literal. If no schedule matches,
				// schedule_id is 0.
				List<OEDataRow> schedules = new BeatScheduleDB(mContext).selectRaw("beat_plan_id in ('" + beatPlanIds + "') and strftime('%Y-%m-%d',schedule_date) ='" + vansaleScheduleDate + "'");
				int schedule_id = schedules.size() > 0 ? schedules.get(0).getInt("id") : 0;
				// An existing expense master row takes priority over any earlier selectedMasterID.
				if(expenseMasterRows.size() > 0) {
					selectedMasterID = expenseMasterRows.get(0).getInt("id");
				}
				if(ModulesConfig.IsInstalled("feature_auto_generate_expense", mContext)) {
					// A new master is created only when no id is known. It starts with zero totals
					// and uses the first id in the comma-separated beatPlanIds.
					if(selectedMasterID == 0L) {
						OEValues master = new OEValues();
						master.put("name", OEUser.current(mContext).getName() + "'s Expense Obj for " + vansaleScheduleDate);
						master.put("user_id", OEUser.current(mContext).getUserId());
						master.put("schedule_id", schedule_id);
						master.put("beat_id", beatPlanIds.toString().split(",")[0]);
						master.put("travel_type_id", 0);
						master.put("class_type", 0);
						master.put("total_claim", 0);
						master.put("total_approved", 0);
						master.put("expense_date", vansaleScheduleDate);
						master.put("state", "new");
						master.put("code", "code");
						selectedMasterID = new ExpenseMasterDB(mContext).create(master);
					}

					// Each positive allowance adds an entry and then re-reads the master before
					// adding its amount. The totals therefore accumulate: TA 100 and DA 50 on a
					// claim of 0 give 150. A failure in one allowance is logged, and the others
					// still run.
					if(taValue > 0.0) {
						try {
							makeTravelExpenseEntry();
							OEValues values = new OEValues();
							try {
								OEDataRow master = new ExpenseMasterDB(mContext).select(Integer.parseInt("" + selectedMasterID));
								if(master.hasField("total_claim")) {
									values.put("total_claim", master.getDouble("total_claim") + taValue);
								} else {
									values.put("total_claim", taValue);
								}
								new ExpenseMasterDB(mContext).update(values, selectedMasterID);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if(daValue > 0.0) {
						try {
							makeDAExpenseEntry();
							OEValues values = new OEValues();
							try {
								OEDataRow master = new ExpenseMasterDB(mContext).select(Integer.parseInt("" + selectedMasterID));
								if(master.hasField("total_claim")) {
									values.put("total_claim", master.getDouble("total_claim") + daValue);
								} else {
									values.put("total_claim", daValue);
								}
								new ExpenseMasterDB(mContext).update(values, selectedMasterID);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if(saValue > 0.0) {
						try {
							makeStayExpenseEntry();
							OEValues values = new OEValues();
							try {
								OEDataRow master = new ExpenseMasterDB(mContext).select(Integer.parseInt("" + selectedMasterID));
								if(master.hasField("total_claim")) {
									values.put("total_claim", master.getDouble("total_claim") + saValue);
								} else {
									values.put("total_claim", saValue);
								}
								new ExpenseMasterDB(mContext).update(values, selectedMasterID);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			LocationTracker.getInstance().CheckLocationUpdateStatus();
			returnStock.setVisibility(View.GONE);
			closingVansale();
		}
	}

	/**
	 * Returns an empty string when EOD may be marked. When both mismatches apply, the cash message
	 * replaces the stock message.
	 */
	private String checkMandatories() {
		String message = ModulesConfig.IsInstalled("feature_restrict_mismatch_stock", getActivity()) && totalComputedDeviation.intValue() != 0 ? "Cannot Mark EOD due to Stock Mismatch" : "";
		// A cash difference of more than 2 against the orders blocks EOD
		return ModulesConfig.IsInstalled("feature_restrict_mismatch_payment", getActivity())
				&& Math.abs(MathHelper.roundConfig(cash).doubleValue() - MathHelper.roundConfig("" + (cash_amount_from_orders + cash_tcs_from_orders)).doubleValue()) > 2.0
				? "Cannot Mark EOD due to Cash Mismatch" : message;
	}

	/**
	 * Adds each territory product that has a positive total_quantity to the cart as a "return"
	 * line. Any error is logged, and the products added up to that point stay in the cart.
	 */
	private void ConstructTerritoryProducts(OEDataRow distributor, int vs, boolean isResidualQty){
		String extraCondition = "";
		try {
			// productListIds is expected to end with a comma, which substring drops: "3,7,"
			// becomes "3,7".
			if (!this.productListIds.equalsIgnoreCase("")) {
				String productListIds = this.productListIds;
				extraCondition = " and p.id in (" + productListIds.substring(0, productListIds.length() - 1) + ")";
			}

			String query = "select p.id, p.name, p.default_code, p.ptd, p.uom_id, coalesce(tp.total_quantity,0) as total_quantity, p.taxmaster_id " +
					"from product_product as p inner join territory_product as tp on p.id = tp.product_id  where tp.distributor_id = " +
					distributor.getInt("id") + " and tp.territory_id = " + vs + " and coalesce(tp.total_quantity,0) > 0 and tp.total_quantity != 'null' " + extraCondition;

			DistributorDB db = new DistributorDB(getActivity());
			Cursor cursor = db.RawQuery(query);

			if(cursor.moveToFirst()) {
				do{
					OEDataRow product = new ProductsDB(getActivity()).select(cursor.getInt(0));

					//UoM
					OEDataRow product_uom = new ProductUomDB(context).select(product.getM2ORecord("uom_id").getID());
					List<OEDataRow> ref_uom = new ProductUomDB(context).selectRaw("category_id = "+product_uom.getM2ORecord("category_id").getID()+" and uom_type = 'reference'");

					int productQty =cursor.getInt(5);

					// The unit price is ptd divided by the UoM factor_inv, so ptd 120 with
					// factor_inv 12 gives 10. The first reference UoM of the product's category is
					// used.
					cartobj.AddProduct(product, Float.valueOf(product.getFloat("ptd")/product_uom.getFloat("factor_inv")), ref_uom.get(0).getInt("id"), productQty, false, 0, supplier_id, "return", 0.0f, 0, 0, ref_uom.get(0).getString("name"), 0.0f);

				}while(cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a plain-text summary of each order. If an exception occurs, the remaining orders are
	 * left out and the text built so far is returned.
	 */
	private static StringBuilder getOrderData(Context context, List<OEDataRow> orders_list) {
		StringBuilder data = new StringBuilder();

		try {
			for (OEDataRow order : orders_list) {
				// The retailer block is added only when partner_id has a non-empty value, an id
				// above 0 and a name.
				if(order.getM2ORecord("partner_id").getValue() != null && !(order.getM2ORecord("partner_id").getValue().equals("")) && order.getM2ORecord("partner_id").getID()>0 && order.getM2ORecord("partner_id").browse().hasField("name")){
					OEDataRow retailer = new RetailerDB(context).select(order.getM2ORecord("partner_id").getID());
					data.append("Retailer : " + retailer.getString("name"));
					if (ModulesConfig.IsInstalled("feature_share_retailer_address", context)) {
						data.append(("\n" + retailer.getString("street") + retailer.getString("street2") + retailer.getString("city") + "-" + retailer.getString("pin") + "\n"));
						// phone is preferred over mobile, and either one is printed under the
						// "Mobile" label.
						if(retailer.hasField("phone")) {
							data.append("Mobile : " + retailer.getString("phone") + "\n");
						}else if(retailer.hasField("mobile")){
							data.append("Mobile : " + retailer.getString("mobile") + "\n");
						}
						if(retailer.hasField("email")) {
							data.append("Email : " + retailer.getString("email") + "\n");
						}
						if(retailer.hasField("gstn")) {
							data.append(LabelConfigModel.TaxLabel+" : " + retailer.getString("gstn") + "\n");
						}
					}
				}
				data.append("\nDate     : " + order.getLocalDateTime("date_order") + "\n");
				data.append(LabelConfigModel.SecondaryNewOrder+" No : " + order.getString("name") + "\n");
				data.append("Invoice No : "+order.getString("invoice_no") + "\n");

				// When the distributor has no usable record, "--" is printed.
				if(order.getM2ORecord("distributor_id").getValue() != null && !(order.getM2ORecord("distributor_id").getValue().equals("")) && order.getM2ORecord("distributor_id").getID()>0 && order.getM2ORecord("distributor_id").browse().hasField("name")){
					data.append("Distributor name : " + order.getM2ORecord("distributor_id").browse().getString("name") + "\n");
				} else {
					data.append("Distributor name : --  \n");
				}

				data.append("------------------------------------------");

				data.append(ShowProducts(context, order.getInt("id")));

				String subTotal = order.getString("amount_untaxed");
				data.append("------------------------------------------\n");
				data.append("SubTotal                       :" + PrintPreview.paddingString(subTotal, 13, ' ', true) + "\n");

				// The discount line appears only when the discount is above 0.
				if(order.hasField("discount") && order.getDouble("discount") > 0) {
					String discount = order.getString("discount");
					data.append("Discount                       :" + PrintPreview.paddingString(discount, 13, ' ', true) + "\n");
				}
				String taxes = order.getString("amount_tax");
				data.append("------------------------------------------\n");
				data.append("Taxes                       " + PrintPreview.paddingString(taxes, 13, ' ', true) + "\n");
				String total = order.getString("amount_total");
				data.append("\nTotal                       " + PrintPreview.paddingString("" + MathHelper.roundConfig(total), 13, ' ', true));
				double tcs = order.getDouble("tax_source");
				// The TCS lines appear only when tax_source is non-zero. Total payable is
				// amount_total plus TCS, so 1000 plus 1.5 gives 1001.5 before rounding.
				if(tcs != 0) {
					data.append("\nTCS                         :" + PrintPreview.paddingString("" + MathHelper.roundConfig("" + tcs), 13, ' ', true));

					data.append("\nTotal Payable               :" + PrintPreview.paddingString("" + MathHelper.roundConfig("" + (order.getDouble("amount_total") + tcs)), 13, ' ', true));
				}
				data.append("\n" +
						"-------------------------------------------------------------" +
						"\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

}
