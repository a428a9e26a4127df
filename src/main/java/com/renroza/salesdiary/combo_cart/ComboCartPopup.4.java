package com.renroza.salesdiary.combo_cart;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public class ComboCartPopup {
	public PopupWindow cartPopupWindow;
	BaseLogger aLog = BaseLogger.getLogger(ComboCartPopup.class);
	Context mContext;
	TextView deliveryDate;
	TextView deliveredDate;
	CheckBox chk_delivery;
	EditText productionOrderNumber;
	EditText invoiceNumber;
	EditText grnNumber;
	EditText grvNumber;
	EditText cart_special_instructions;
	EditText customerName;
	EditText customerMobileNumber;
	ComboCartObject cartobj;
	private boolean OrderConfirmingInProgress = false;
	boolean special_instruction;
	int backgroundWaitLoop;
	public void updateStock() throws Exception {
		// Each row is written on its own and a failure is only printed, so one bad row never stops
		// the rest. Only rows with a sale or stock entry above zero are written.
		for(OEDataRow stockItemListObj : cartobj.stockItemList ){
			try {
				if (stockItemListObj.getInt("sale_val") >0 ||  stockItemListObj.getInt("stock_val") >0 ) {
					OEValues values = new OEValues();
					values.put("retailer_id", cartobj.retailerObject.getInt("id"));
					values.put("product_id", stockItemListObj.getInt("id"));
					// An entered stock count wins over the stored stock_qty. Example: stock_val
					// 10, sale_val 3 gives quantity 13, closing_qty 10, inward_qty 3. With
					// stock_val 0 and stock_qty 7 it gives quantity 10, closing_qty 7.
					if(stockItemListObj.getInt("stock_val")>0) {
						values.put("quantity", stockItemListObj.getInt("stock_val") + stockItemListObj.getInt("sale_val"));
						values.put("closing_qty", stockItemListObj.getInt("stock_val"));
					} else {
						values.put("quantity",stockItemListObj.getInt("stock_qty") + stockItemListObj.getInt("sale_val"));
						values.put("closing_qty", stockItemListObj.getInt("stock_qty"));
					}
					if (stockItemListObj.getInt("sale_val") > 0) {
						values.put("inward_qty", stockItemListObj.getInt("sale_val"));
					}else{
						values.put("inward_qty", 0);
					}
					values.put("stock_date", OEDate.getDate());
					values.put("uom_id", Integer.parseInt(stockItemListObj.getM2ORecord("uom_id").getValue()));
					// Stays 0 when no matching stock activity row is found.
					int mID =0;
					OEDataRow  activityObj = new BeatOrdersDB(mContext).select(RetailerProductStockDB.getStockActivityMID(mContext,
							cartobj.retailerObject.getInt("id").intValue(), cartobj.beatplanid, cartobj.beatscheduleid, false, false));
					if(activityObj !=null && activityObj.hasField("id")){
						mID = activityObj.getInt("id");
					}
					values.put("activity_id", mID);
					new RetailerProductStockDB(mContext).create(values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void confirmOrderLogic() {
		if(cartobj.comments.equalsIgnoreCase("delivery") && !ModulesConfig.IsInstalled("feature_allow_background_sync_while_ordering",mContext)){
			BaseFragment.PerformAsyncTask(mContext, "Delivering . . .", new Callable<String>() {
				@Override
				public String call() throws Exception {
					// Wait up to 60 * 200 ms for a running background sync to finish
					backgroundWaitLoop = 0;
					// With no sync running, the loop exits at once with a count of 0.
					do {
						if (SalesOfficerTrackService.background_sync_inprogress) {
							Thread.sleep(200);
							backgroundWaitLoop++;
						}
					} while (backgroundWaitLoop < 60 && SalesOfficerTrackService.background_sync_inprogress);
					return null;
				}
			}, new Callable<String>() {
				@Override
				public String call() throws Exception {
					// A count of 60 means the whole wait was used up, and the order is not
					// started.
					if (backgroundWaitLoop >= 60) {
						BaseFragment.ShowAlertDialog(mContext, "Failed!!", "Background sync in progress, please try later.");
					} else {
						StartConfirmOrder();
					}
					return null;
				}
			});
		}else {
			StartConfirmOrder();
		}
	}
	private void StartConfirmOrder(){
		// These values are copied before the popup fields below are read into cartobj, so the
		// delivery path gets the values as they stood at this point.
		final OEDataRow deliveryObj;
		deliveryObj = new OEDataRow();
		deliveryObj.put("order_mid", cartobj.order_mid);
		deliveryObj.put("schedule_id", cartobj.beatscheduleid);
		deliveryObj.put("beat_plan_id", cartobj.beatplanid);
		deliveryObj.put("territory_id", cartobj.territory_id);
		deliveryObj.put("distributor_id", cartobj.distributor_id);
		deliveryObj.put("TotalItemCount", cartobj.TotalItemCount);
		deliveryObj.put("payment_mode", cartobj.retailerObject.getString("payment_mode"));
		deliveryObj.put("partner_invoice_id", cartobj.partner_invoice_id);
		deliveryObj.put("partner_shipping_id", cartobj.partner_shipping_id);
		deliveryObj.put("inv_supplier_id", cartobj.inv_supplier_id);
		deliveryObj.put("local_file_path", cartobj.local_file_path);
		deliveryObj.put("deliveryConfirmationType",cartobj.deliveryConfirmationType);
		deliveryObj.put("orderDeliveryVerifiedViaOTP",cartobj.orderDeliveryVerifiedViaOTP);
		deliveryObj.put("podRequired",cartobj.podRequired);
		deliveryObj.put("otpContact",cartobj.otpContact);
		deliveryObj.put("special_instructions",cartobj.special_instructions);

		if(hasErrors(cartobj.comments)){
			return;
		}
		// This guard covers only the synchronous part. The flag is cleared when this method
		// returns, which can be before the async callbacks below have run.
		if (OrderConfirmingInProgress) {
			return;
		} else {
			OrderConfirmingInProgress = true;
		}
		try {
			cartobj.customer_name = customerName.getText().toString();
			cartobj.customer_mobile = customerMobileNumber.getText().toString();
			// Auto-delivery features override the checkbox for S and P, and T is never marked
			// delivered. Any other case takes the checkbox.
			if (cartobj.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_auto_delivery", mContext)) {
				cartobj.MarkDelivered = true;
			} else if (cartobj.type.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_primary_auto_delivery", mContext)) {
				cartobj.MarkDelivered = true;
			} else if (cartobj.type.equalsIgnoreCase("T")) {
				cartobj.MarkDelivered = false;
			} else {
				cartobj.MarkDelivered = chk_delivery.isChecked();
			}
			if(ModulesConfig.IsInstalled("feature_strict_upload_bill",mContext) && cartobj.local_file_path==null){
			Toast.makeText(mContext, "Kindly Upload Bill Before Delivering Order", Toast.LENGTH_SHORT).show();
			} else if (cartobj.cartItemList.size() > 0) {
				if(!cartobj.comments.equalsIgnoreCase("delivery") &&
						ModulesConfig.IsInstalled("feature_delivery_date", mContext) &&
						!deliveryDate.getText().toString().equalsIgnoreCase("")) {
					String displayDeliveryDate = deliveryDate.getText().toString();
					// Text already in the server format fails the first parse and is kept
					// unchanged. The second parse only checks it, and any error there reaches the
					// outer catch.
					try {
						Date dateObj = new SimpleDateFormat(OEDate.androidDayFormat).parse(displayDeliveryDate);
						displayDeliveryDate = new SimpleDateFormat(OEDate.serverFilterDayFormat).format(dateObj);
					} catch (Exception e) {
						new SimpleDateFormat(OEDate.serverFilterDayFormat).parse(displayDeliveryDate);
					}
					cartobj.delivery_date = displayDeliveryDate;
				}
				if ((cartobj.type.equalsIgnoreCase("S")) && (cartobj.comments.equalsIgnoreCase("delivery") ||
						ModulesConfig.IsInstalled("feature_auto_delivery", mContext)) && ModulesConfig.IsInstalled("feature_pick_delivered_date", mContext)) {
					String displayDeliveryDate = deliveredDate.getText().toString();
					// The displayed date is parsed with the English locale so month names match
					// the pattern whatever the device language.
					Date dateObj = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).parse(displayDeliveryDate);
					String check = new SimpleDateFormat(OEDate.androidFormat).format(dateObj);
					cartobj.delivered_date = check;
				}
				// Created only when absent, so an existing bundle keeps its other keys. The
				// reference numbers are stored even when empty.
				if (cartobj.bundle == null) {
					cartobj.bundle = new Bundle();
				}
				cartobj.bundle.putString("poNumber", productionOrderNumber.getText().toString());
				cartobj.bundle.putString("invoiceNumber", invoiceNumber.getText().toString());
				cartobj.bundle.putString("grnNumber", grnNumber.getText().toString());
				cartobj.bundle.putString("grvNumber", grvNumber.getText().toString());

				if (special_instruction) {
					cartobj.special_instructions = cart_special_instructions.getText().toString();
				}
				// The order goes ahead only if a date change is allowed or the device clock passes
				// the server check. Otherwise nothing further happens here.
				if (ModulesConfig.IsInstalled("feature_allow_date_change", mContext) || ServerStatusCheck.checkDateTimeIsCorrect(mContext)) {
						BaseFragment.PerformAsyncTask(mContext, "Placing Order", new Callable<String>() {
							@Override
							public String call() throws Exception {
								Thread.sleep(100);
								return null;
							}
						}, new Callable<String>() {
							@Override
							public String call() throws Exception {
								if (cartobj.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_check_tp_stock_before_order", mContext)) {
									String status = performStockCheck(mContext, cartobj.cartItemList);
									// A non-empty status from the stock check stops the order and
									// becomes the task result.
									if (!status.equalsIgnoreCase("")) {
										return status;
									}
								}
								if (cartobj.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_prevent_duplicate_order_check", mContext)) {
									// Counts today's orders for this partner that are not
									// cancelled. Any match asks the user before placing another.
									List<OEDataRow> todaySameOrders = new OrdersDB(mContext).selectRaw(" partner_id=" + cartobj.partner_id +
											" and state!='cancel' and strftime('%Y-%m-%d',date_order) = '" + OEDate.getLocalDay() + "'");
									if(todaySameOrders.size()>0){
											BaseFragment.ShowAlertDialog(mContext, LabelConfigModel.SecondaryNewOrder+" Already Taken", "Already " + todaySameOrders.size() + " " +
													LabelConfigModel.SecondaryNewOrder+" have been placed for this retailer today. Are you sure you want to place another order?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
												@Override
												public void onClick(SweetAlertDialog sweetAlertDialog) {
													try {
														sweetAlertDialog.dismiss();
														if (cartobj.type.equalsIgnoreCase("S") && cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_new_po_delivery", mContext)) {
															cartobj.deliverPOOrder(mContext, deliveryObj);
														} else {
															cartobj.ConfirmOrder();
														}
														postOrderPlacedCall();
													} catch (Exception e) {
														// The listener cannot throw checked exceptions, so
														// they are rethrown unchecked.
														throw new RuntimeException(e);
													}
												}
											}, "No", new SweetAlertDialog.OnSweetClickListener() {
												@Override
												public void onClick(SweetAlertDialog sweetAlertDialog) {
													sweetAlertDialog.dismiss();
												}
											});
										} else {
											// The same placement steps appear in three branches
											// and must be kept in step.
											if (cartobj.type.equalsIgnoreCase("S") && cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_new_po_delivery", mContext)) {
												cartobj.deliverPOOrder(mContext, deliveryObj);
											} else {
												cartobj.ConfirmOrder();
											}
											postOrderPlacedCall();
										}
									}else {
									if (cartobj.type.equalsIgnoreCase("S") && cartobj.comments.equalsIgnoreCase("delivery") && ModulesConfig.IsInstalled("feature_new_po_delivery", mContext)) {
										cartobj.deliverPOOrder(mContext, deliveryObj);
									} else {
										cartobj.ConfirmOrder();
									}
									postOrderPlacedCall();
								}
								return null;
							}
						});
				}
			} else {
				Toast.makeText(mContext, "Add at least 1 item", Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			// Only the first stack frame is logged with the message.
			aLog.performLogging("CREATE ORDER ERROR", "User : " + OEUser.current(mContext).getAndroidName() + " Error : " +
					e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " +
					e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
			Toast.makeText(mContext, "Failed to confirm Order : " + e.getMessage(), Toast.LENGTH_SHORT).show();
			// Any failure while confirming closes the popup.
			if (cartPopupWindow != null) {
				cartPopupWindow.dismiss();
			}
		}
		OrderConfirmingInProgress = false;
	}
	private String postOrderPlacedCall(){
		try {
			// Checked again because placing the order can leave an error in comments. The comments
			// are returned then; otherwise the result is null.
			if (hasErrors(cartobj.comments)) {
				return cartobj.comments;
			}
			if (ModulesConfig.IsInstalled("feature_update_stock_while_ordering", mContext)) {
				updateStock();
			}
			if (ModulesConfig.IsInstalled("feature_update_retailer_stock", mContext)) {
				// Retailer stock moves only for delivered S orders or for any T order.
				if (cartobj.MarkDelivered && cartobj.type.equalsIgnoreCase("S")) {
					updateRetailerStock();
				} else if (cartobj.type.equalsIgnoreCase("T")) {
					updateRetailerStock();
				}
			}
			// Delivery confirmations skip the toast and the back navigation.
			if (!cartobj.comments.equalsIgnoreCase("delivery")) {
				String orderType = "";
				if (cartobj.type.equalsIgnoreCase("S")) {
					orderType = LabelConfigModel.SecondaryNewOrder;
				} else if (cartobj.type.equalsIgnoreCase("P")) {
					orderType = LabelConfigModel.PrimaryPlaceOrder;
				} else if (cartobj.type.equalsIgnoreCase("T")) {
					orderType = LabelConfigModel.TertiaryNewOrder;
				} else {
					orderType = "Order";
				}
				Toast.makeText(mContext, orderType + " Confirmed", Toast.LENGTH_SHORT).show();
				MainActivity mainObj = new AppScope(mContext).main();
				mainObj.setOnBackPressed(null, null);
				mainObj.onBackPressed();
			}
			cartobj.additionalDiscount = 0;
			SecondaryComboProductSelector.orderConfirmed = true;
			Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
			intent.putExtra("status", "order_updated");
			// The package is set so the broadcast reaches only this app's receivers.
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
			cartPopupWindow.dismiss();
		}catch (Exception e){
			e.printStackTrace();
		}
        return null;
	}
}
