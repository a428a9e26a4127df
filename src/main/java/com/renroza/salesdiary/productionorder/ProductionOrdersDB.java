/*
 * Keeps the local "production_order" table in step with the server's order records of type "M", in
 * both directions. Uploads send beat activities first, then the order headers. When the server
 * gives a new id for a header that had a negative local id, the matching item rows are re-pointed
 * to that id. Error-flagged headers go next, and the order items go last. Downloads pull headers
 * for a domain and then pull the items of those headers by order_id. Some paths delete the
 * matching local rows inside the pull callback. Every entry point is static and builds fresh table
 * helpers from a Context, so the database is the only state they share.
 */
package com.renroza.salesdiary.productionorder;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.deliveryplan.DeliveryplanDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.orders.OrderEInvoiceDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Table helper for production orders. It has no fields of its own, and the static sync methods
 * below each create their own instances.
 */
public class ProductionOrdersDB extends TrackEventDB {

	/**
	 * Server model name paired with this table. Every download domain below adds type = "M", so
	 * only that kind of record comes back.
	 */
	@Override
	public String getModelName() {
		return "sale.orders";
	}

	@Override
	public String getTableName() {
		return "production_order";
	}

	/**
	 * The base constructor may throw, so each caller here wraps construction in its own try or
	 * declares the exception.
	 */
	public ProductionOrdersDB(Context context) throws Exception {
		super(context);
	}

	/**
	 * Pulls draft orders of type "M" for the users returned by getMembersList, then pulls the
	 * items of those orders from inside the pull callback. It does nothing unless the feature flag
	 * is installed. It returns false only when an exception is thrown, so a skipped run still
	 * reports true.
	 */
	public static boolean downloadUnconfirmedOrders(final Context mContext) {
		try {
			if(ModulesConfig.IsInstalled("feature_allow_confirm_order",mContext)) {

				ODomain domain = new ODomain();
				ResUsersDB users = new ResUsersDB(mContext);
				domain.add("user_id", "in", users.getMembersList());
				domain.add("state", "=", "draft");
				domain.add("type", "=", "M");

				ProductionOrdersDB orders = new ProductionOrdersDB(mContext);

				OEHelper oe = orders.getOEInstance();
				oe.PullFromServer(domain, true, new BaseSyncHandleCallBack() {
					@Override
					public boolean SyncHandleCallBack(OdooResult res) throws Exception {
						JSONArray orders = res.getSyncRecordsJSONArray();

						ODomain domain=new ODomain();

						List<Integer> order_conds=new ArrayList<>();

						for(int i=0; i<orders.length();i++){

							JSONObject order=orders.getJSONObject(i);

							// Only positive ids are kept. Elsewhere in this class negative ids are
							// temporary local ids that are swapped for server ids after upload.
							int order_id=order.getInt("id");
							if(order_id>0)
								order_conds.add(order.getInt("id"));
						}
						domain.add("order_id","in",order_conds);

						// Items are fetched in one request for all pulled headers. For example,
						// headers 12 and 15 give the domain order_id in [12, 15].
						new ProductionOrderItemsDB(mContext).getOEInstance().PullFromServer(domain);

						return true;
					}
				});
			}
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Records are grouped by their order date by default.
	 */
	@Override
	public String DefaultGroupKey(){
		return "date_order";
	}

	/**
	 * Upload order matters. Beat activities go first, and any reply other than "SyncComplete"
	 * (ignoring case) stops the run with false before an order is sent. Then come the headers,
	 * then the error-flagged headers, and the items last. Because of this order, the items already
	 * carry the server ids written by UpdateOrderDependencies.
	 */
	public static boolean uploadPOs(final Context context) throws Exception {

		String send_absent = BeatOrdersService.PerformUpload(context);
		if(!send_absent.equalsIgnoreCase("SyncComplete"))
			return false;

		ProductionOrdersDB orders= new ProductionOrdersDB(context);
		OEHelper oe = orders.getOEInstance();

		JSONObject data;
		// The loop repeats until SelectForUpload returns null. The where clause admits only rows
		// whose partner_id and activity_id are both above zero and whose track_id is at least
		// zero.
		do {
			data =  orders.SelectForUpload("track_id >= ? and partner_id > ? and activity_id > ?", new String[]{"0","0","0"}, true, false,10);
			if(data != null) {
				// Attachments are added in two passes over the same array. The file at
				// bill_local_path fills "datas", and the file at return_local_path fills
				// "return_datas".
				data.put("data", FileHelper.addAttachmentData(context, (JSONArray)data.get("data"), "bill_local_path", "", orders, "datas"));

				data.put("data", FileHelper.addAttachmentData(context, (JSONArray)data.get("data"), "return_local_path", "", orders, "return_datas"));
			}

			oe.PushToServer(data, new BaseSyncHandleCallBack(){
				@Override
				public boolean SyncHandleCallBack(OdooResult res) throws Exception{
					JSONArray records=res.getSyncRecordsJSONArray();
					for(int i=0;i<records.length();i++){
						JSONObject record = records.getJSONObject(i);

						// A "new_id" that contains the text "error" marks a record the server
						// rejected. Such records keep their local id, and their items are left as
						// they are.
						if(!record.getString("new_id").contains("error")){
							// Only negative old ids are local-only rows. For example, old_id -4
							// and new_id 230 move every item row with order_id -4 to 230.
							if(record.getInt("old_id")<0){
								UpdateOrderDependencies(context, record.getInt("old_id"), record.getInt("new_id"));
								//check for child
								if(record.has("child_result")){
									JSONArray result = record.getJSONObject("child_result").getJSONArray("order_line");
									for(int j=0;j<result.length();j++){
										JSONObject child = result.getJSONObject(j);

										child.getString("new_id").contains("error");
									}
								}
							}
						}
					}
					return true;
				}
			});
		}
		while(data!= null);

		// Error-flagged orders are retried here. A false result ends the upload before any item is
		// pushed.
		if(!SyncErrorOrders(context)) return false;

		ProductionOrderItemsDB items=new ProductionOrderItemsDB(context);
		oe=items.getOEInstance();

		// Items are pushed after every header pass has finished, so the order_id of each item
		// already holds the server value.
		oe.PushToServer(items.SelectForUpload(), new BaseSyncHandleCallBack() {
			@Override
			public boolean SyncHandleCallBack(OdooResult res) throws Exception {

				JSONArray records=res.getSyncRecordsJSONArray();
				for(int i=0;i<records.length();i++){
					JSONObject record=records.getJSONObject(i);

					if(!record.getString("new_id").contains("error")){
						record.getInt("old_id");
					}
				}

				return true;
			}
		});
		return true;
	}

	/**
	 * Uploads one order chosen by its row id and then downloads it again. Beat activities are sent
	 * first, but their result is ignored here. Any exception makes the method return false instead
	 * of propagating.
	 */
	public static boolean SyncIndividualOrder(final Context context, final OEDataRow data) throws Exception {
		ProductionOrdersDB orders= new ProductionOrdersDB(context);

		boolean success=true;
		try {

			BeatOrdersService.PerformUpload(context);

			JSONObject params=orders.SelectForUpload("id=?", new String[]{data.getString("id")}, true, false, false);

			if(params!=null){
				params.put("data", FileHelper.addAttachmentData(context, (JSONArray)params.get("data"), "bill_local_path", "", orders, "datas"));

				params.put("data", FileHelper.addAttachmentData(context, (JSONArray)params.get("data"), "return_local_path", "", orders, "return_datas"));
			}

			orders.getOEInstance().PushToServer(params, new BaseSyncHandleCallBack() {

				@Override
				public boolean SyncHandleCallBack(OdooResult res) throws Exception {

					JSONArray records=res.getSyncRecordsJSONArray();
					for(int i=0;i<records.length();i++){
						JSONObject record=records.getJSONObject(i);

						if(!record.getString("new_id").contains("error")){
							if(record.getInt("old_id")<0){
								UpdateOrderDependencies(context, record.getInt("old_id"), record.getInt("new_id"));
								//check for child
								if(record.has("child_result")){
									JSONArray result = record.getJSONObject("child_result").getJSONArray("order_line");
									for(int j=0;j<result.length();j++){
										JSONObject child = result.getJSONObject(j);

										child.getString("new_id").contains("error");
									}
								}
								// The row passed in takes the server id, so the following download
								// asks for the right record. For example, a row with id -7 and a
								// reply of old_id -7, new_id 311 ends with id 311.
								if(data.getInt("id").equals(record.getInt("old_id"))){
									data.put("id", record.getInt("new_id"));
								}
							}
						}
					}
					return true;
				}
			});

			// This runs after the push has returned, with the id that may have just been
			// rewritten.
			DownloadIndividualOrder(context, data);
		}
		catch (Exception e){
			success=false;
		}

		return success;
	}

	/**
	 * Pulls a single order of type "M" by id, then pulls the items of each returned header. It
	 * returns false only on an exception; a skipped pull still returns true.
	 */
	public static boolean DownloadIndividualOrder(final Context context, final OEDataRow data) throws Exception {

		boolean success=true;
		final ProductionOrdersDB orders=new ProductionOrdersDB(context);
		try {

			ODomain domain = new ODomain();
			domain.add("id", "=", data.getInt("id"));
			domain.add("type", "=", "M");

			OEDataRow order=orders.select(data.getInt("id"));

			// skip download while local changes are still pending upload
			if(!(order!=null && order.getInt("sync_status")==(OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()))){
				orders.getOEInstance().PullFromServer(domain,true,new BaseSyncHandleCallBack() {

					@Override
					public boolean SyncHandleCallBack(OdooResult res) throws Exception {

						JSONArray records=res.getSyncRecordsJSONArray();
						for(int i=0;i<records.length();i++){
							JSONObject record=records.getJSONObject(i);

							ODomain domain=new ODomain();


							domain.add("order_id","=",record.getInt("id"));

							new ProductionOrderItemsDB(context).getOEInstance().PullFromServer(domain);

						}
						return true;
					}
				});
			}
		}
		catch (Exception e){
			success=false;
		}

		return success;
	}

	/**
	 * Orders of type "M" are fetched for the given partner ids, or otherwise for all local
	 * retailers, plus projects when that module is installed.
	 */
	public static void DownloadSPR(Context context, List<Integer> ids) throws Exception {

		ODomain domain=new ODomain();

		// A null or empty list falls back to every local retailer id, and also to every project id
		// when the projects module is installed.
		if(ids!=null && ids.size()>0) {
			domain.add("partner_id", "in", ids);
		}
		else{

			List<Integer>partner_ids=new ArrayList<>();

			partner_ids.addAll(new RetailerDB(context).ids());

			if(ModulesConfig.IsInstalled("module_projects",context))
			{
				ProjectsDB projectsDB=new ProjectsDB(context);
				partner_ids.addAll(projectsDB.ids());
			}

			domain.add("partner_id","in",partner_ids);
		}
		domain.add("type","=","M");

		final ProductionOrdersDB productionOrdersDB =new ProductionOrdersDB(context);
		productionOrdersDB.getOEInstance().PullFromServer(domain);

		// The ids come from all synced rows in the table, not just the ones pulled above, so items
		// are refreshed for every synced order.
		final List<Integer>orderids=new ProductionOrdersDB(context).getSyncedIds();
		if(orderids.size()>0) {

			ODomain order_line_domain=new ODomain();
			order_line_domain.add("order_id", "in", orderids);

			final ProductionOrderItemsDB productionOrderItemsDB=new ProductionOrderItemsDB(context);
			productionOrderItemsDB.getOEInstance().PullFromServer(order_line_domain, false, new BaseSyncHandleCallBack() {
				@Override
				public boolean SyncHandleCallBack(OdooResult res) throws Exception{
					// List text becomes the id list of the clause, e.g. [3, 7] gives "order_id in
					// (3, 7)".
					String where = "order_id in ("+orderids.toString().replace("[", "").replace("]", "") + ")";
					productionOrderItemsDB.RemoveDataRaw(where);
					return true;
				}
			});
		}

	}

	/**
	 * Moves item rows from a temporary order id to the server id and passes the UN_SYNCED status
	 * with the update. Errors are logged and not rethrown, so one failed update does not stop the
	 * callback loop that called it.
	 */
	public static void UpdateOrderDependencies(Context context, int oldId, Integer newId) {
		try {
			OEValues values = new OEValues();
			values.put("order_id", newId);

			String where = "order_id = ?";
			// The old id is passed as a string bind argument. For example, -3 becomes "-3" in the
			// where clause order_id = ?.
			new ProductionOrderItemsDB(context).update(values, where, new String[]{"" + oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);
		}
		catch (Exception e){
			aLog.error(e);
		}
	}


	/**
	 * Refreshes production orders that rows of the orders table point to through parent_id, and
	 * fetches each order's e-invoice along the way. A null reload_ids means every order row with a
	 * parent, and a list limits the run to those order ids. The method returns a status message
	 * instead of throwing.
	 */
	public static String performSyncData(final Context mContext, List<Object> reload_ids){
		String message=TAG;

		if(BaseLogger.isDebugEnabled())
			aLog.info(TAG+"DownloadPurchaseOrders()");

		try {

			final ProductionOrdersDB productionOrdersDB =new ProductionOrdersDB(mContext);

			ODomain domain = new ODomain();

			ArrayList<Integer> parent_ids=new ArrayList<>();

			List<OEDataRow>orders;

			// The list is turned into SQL by removing its brackets. For example, [4, 9] gives "id
			// in(4, 9)".
			if(reload_ids==null)
				orders=new OrdersDB(mContext).selectRaw("parent_id > 0");
			else
				orders=new OrdersDB(mContext).selectRaw("id in("+reload_ids.toString().replace("[", "").replace("]", "") + ")");

			// E-invoices are fetched one order at a time. A failure is swallowed inside
			// DownloadEInvoice, so the loop carries on.
			for (OEDataRow order:orders) {
				DownloadEInvoice(order, mContext);
			}

			for (OEDataRow order:orders) {

				// The contains check keeps each parent id once. For example, parents 5, 5 and 8
				// give [5, 8].
				if(order.hasField("parent_id") && !parent_ids.contains(order.getM2ORecord("parent_id").getID())){
					parent_ids.add(order.getM2ORecord("parent_id").getID());
				}
			}

			domain.add("id", "in", parent_ids);
			domain.add("type","=","M");

			// The callback deletes the local header rows whose ids are in the parent list.
			productionOrdersDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
				@Override
				public boolean SyncHandleCallBack(OdooResult res) throws Exception{
					String where = "id in (" + parent_ids.toString().replace("[", "").replace("]", "") + ")";
					productionOrdersDB.RemoveDataRaw(where);
					return true;
				}
			});



			// The ids come from all synced header rows, so the item pull covers every synced order
			// and not only the reloaded parents.
			final List<Integer>orderids=productionOrdersDB.getSyncedIds();
			if(orderids.size()>0) {

				ODomain order_line_domain=new ODomain();

				order_line_domain.add("order_id", "in", orderids);

				final ProductionOrderItemsDB 		productionOrderItemsDB=new ProductionOrderItemsDB(mContext);
				productionOrderItemsDB.getOEInstance().PullFromServer(order_line_domain, false, new BaseSyncHandleCallBack() {
					@Override
					public boolean SyncHandleCallBack(OdooResult res) throws Exception{
						String where = "order_id in ("+orderids.toString().replace("[", "").replace("]", "") + ")";
						productionOrderItemsDB.RemoveDataRaw(where);
						return true;
					}
				});
			}

			// The message is set only after both pulls have returned without an exception.
			message="Purchase Orders Sync Complete";

		} catch (LogHandledExecption e){
			message+=" : Error Occured Syncing!!";
		}
		catch (Exception e){
			aLog.error(e);
			message="Error Occured !!";
		}

		return message;
	}

	/**
	 * Asks the server method getEinvoiceForOrder for one order. A local copy is stored only when
	 * the status is "completed" or "cancelled" (ignoring case). An error reply, a null result or
	 * any other status leaves the local table unchanged. Exceptions are printed and swallowed.
	 */
	private static void DownloadEInvoice(final OEDataRow order,final Context context) {

		try {
			JSONObject args=new JSONObject();
			args.put("order_id",order.getInt("id"));

			// This response object is handed to callMethod, and the value callMethod returns
			// replaces it.
			OdooSyncResponse result=new OdooSyncResponse();

			OrderEInvoiceDB orderEinvoices=new OrderEInvoiceDB(context);

			result=orderEinvoices.callMethod("getEinvoiceForOrder", args, result);

			if(result.get().error!=null){
				result.get().error.getErrorMessage();
			}
			else{
				if(result.get().result!=null && (result.get().result.getString("status").equalsIgnoreCase("completed") || result.get().result.getString("status").equalsIgnoreCase("cancelled"))){


					OEValues orderEinvoice=new OEValues();
					orderEinvoice.put("order_id",result.get().result.getString("order_id"));
					orderEinvoice.put("signed_qr",result.get().result.getString("signed_qr"));
					orderEinvoice.put("status",result.get().result.getString("status"));
					orderEinvoice.put("irn",result.get().result.getString("irn"));

					int einvoiceOrderId=result.get().result.getInt("order_id");
					// Rows for the same order_id are deleted before the insert, so each order
					// keeps a single e-invoice row after a refresh.
					new OrderEInvoiceDB(context).RemoveDataRaw("order_id="+einvoiceOrderId);

					new OrderEInvoiceDB(context).create(orderEinvoice);

					result.get().result.getString("status").equalsIgnoreCase("cancelled");
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}


	// ErrorOrder
	public static boolean SyncErrorOrders(final Context context) throws Exception {

		final ProductionOrdersDB orders= new ProductionOrdersDB(context);

		boolean success=true;
		try {

			JSONObject data= orders.SelectErrorUpload(true, false, true);

			orders.getOEInstance().PushToServer(data, new BaseSyncHandleCallBack() {
				@Override
				public boolean SyncHandleCallBack(OdooResult res) throws Exception {

					JSONArray records=res.getSyncRecordsJSONArray();
					for(int i=0;i<records.length();i++){
						JSONObject record=records.getJSONObject(i);

						// Both tests must hold: the server accepted the record, and the record had
						// a temporary negative id.
						if(!record.getString("new_id").contains("error") && record.getInt("old_id")<0){
							UpdateOrderDependencies(context, record.getInt("old_id"), record.getInt("new_id"));
							//check for child
							if(record.has("child_result")){
								JSONArray result = record.getJSONObject("child_result").getJSONArray("order_line");
								for(int j=0;j<result.length();j++){
									JSONObject child = result.getJSONObject(j);

									child.getString("new_id").contains("error");
								}
							}
						}
					}
					return true;
				}
			});
		}
		catch (Exception e){
			success=false;
		}

		return success;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {

		List<OEColumn> columns = super.getModelColumns();

		columns.add(new OEColumn("name", "Name", BaseFields.varchar(20),66));
		columns.add(new OEColumn("po", "PO", BaseFields.varchar(35),2));
		columns.add(new OEColumn("date_order", "Order Date", BaseFields.datetime()));
		columns.add(new OEColumn("date_delivered", "Delivered Date", BaseFields.datetime(),1024));
		columns.add(new OEColumn("validity_date", "Validity Date", BaseFields.date(),1024));
		columns.add(new OEColumn("partner_id", "Customer", BaseFields.integer()));
		columns.add(new OEColumn("lead_id", "Lead ID", BaseFields.integer()));
		columns.add(new OEColumn("pricelist_id", "Price List", BaseFields.manyToOne(new PricelistDB(mContext)),2));
		// Items link back to their header through order_id, which is the column
		// UpdateOrderDependencies rewrites after an upload.
		columns.add(new OEColumn("order_line", "Order Items", BaseFields.oneToMany(new ProductionOrderItemsDB(mContext), "order_id")));
		columns.add(new OEColumn("payment_line", "Payment Items", BaseFields.oneToMany(new SaleOrderPaymentDB(mContext), "order_id")));
		columns.add(new OEColumn("note", "Note", BaseFields.text(), 2));
		columns.add(new OEColumn("order_type", "order type", BaseFields.text(), 2));

		columns.add(new OEColumn("state", "State", BaseFields.varchar(20), 2 ));
		columns.add (new OEColumn("amount_total", "Total", BaseFields.numeric()));
		columns.add(new OEColumn("user_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)) ,514));
		columns.add(new OEColumn("team_id", "Sales Team", BaseFields.manyToOne(new SalesTeamDB(mContext)) ,1538));
		columns.add(new OEColumn("type", "Type", BaseFields.text(), 2 ));
		columns.add(new OEColumn("distributor_id", "Supplier", BaseFields.integer(),1024));
		columns.add(new OEColumn("company_id", "Company", BaseFields.manyToOne(new ResCompanyDB(mContext))));
		columns.add(new OEColumn("territory_id", "Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext)),1536));
		columns.add(new OEColumn("supplier_territory_id", "Supplier Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext)),1536));
		columns.add(new OEColumn("dp_id", "Delivery plan id", BaseFields.manyToOne(new DeliveryplanDB(mContext)) ,1536 ));
		columns.add(new OEColumn("delivery_sequence", "Delivery Sequence", BaseFields.integer(),1 ));
		columns.add(new OEColumn("delivery_distance", "Distance", BaseFields.numeric(),1 ));
		columns.add(new OEColumn("invoice_no", "Invoice No", BaseFields.varchar(80)));

		List<SpinnerObject> d_status = new ArrayList<>();

		// Each pair holds a stored key and its display text, and the same keys "new" and "partial"
		// are used again for payment status.
		d_status.add(new SpinnerObject("new", "Not Delivered"));
		d_status.add(new SpinnerObject("partial", "Partially Delivered"));
		d_status.add(new SpinnerObject("delivered", "Delivered"));
		d_status.add(new SpinnerObject("dispatched", "Dispatched"));

		columns.add(new OEColumn("d_status","Delivery Status", BaseFields.Selection(d_status)));

		List<SpinnerObject> p_status = new ArrayList<>();

		p_status.add(new SpinnerObject("new", "Not Paid"));
		p_status.add(new SpinnerObject("partial", "Partially Paid"));
		p_status.add(new SpinnerObject("paid","Paid"));

		columns.add(new OEColumn("p_status","Payment Status", BaseFields.Selection(p_status)));

		columns.add(new OEColumn("scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)),1024));
		columns.add (new OEColumn("discount", "Discount", BaseFields.numeric()));
		columns.add (new OEColumn("amount_untaxed", "Subtotal", BaseFields.numeric()));
		columns.add (new OEColumn("amount_tax", "Tax", BaseFields.numeric()));
		columns.add (new OEColumn("vansale_id", "Tax", BaseFields.manyToOne(new VanSaleDB(mContext)), 1536));
		columns.add(new OEColumn("tracking_ref", "tracking", BaseFields.text()));
		columns.add(new OEColumn("activity_id", "Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext))));
		// On upload, "datas" is filled from the file at bill_local_path by
		// FileHelper.addAttachmentData.
		columns.add(new OEColumn("datas", "Bill Datas", BaseFields.blob(), 1 ));
		columns.add(new OEColumn("bill_store_fname", "Image Path", BaseFields.varchar(256)));
		columns.add(new OEColumn("bill_local_path", "Local File Path", BaseFields.file(), 1 ));
		columns.add(new OEColumn("partner_invoice_id", "Partner Billing ID", BaseFields.integer()));
		columns.add(new OEColumn("partner_shipping_id", "Partner Shipping ID", BaseFields.integer()));

		columns.add(new OEColumn("inv_supplier_id", "Supplier ID", BaseFields.integer()));
		columns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));

		return columns;
	}
}
