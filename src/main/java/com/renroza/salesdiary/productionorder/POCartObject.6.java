package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.bixolon.PrintBixolonData;
import com.renroza.salesdiary.escposprinter.PrintThermalData;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.print.CustomPrintWebview;
import com.renroza.salesdiary.print.ThermalBluetooth;
import com.renroza.salesdiary.print.ThermalPrint;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Holds the production-order cart rows and opens the share and print popups that work from them.
 */
public class POCartObject {
	public static final BaseLogger aLog;
	public Context context = null;

	public List<OEDataRow> cartItemList = new ArrayList<OEDataRow>();

	int selectedTemplateID;
	public OEDataRow freeItemInCart = new OEDataRow();
	public static PrintBixolonData bixolonPrinter;


	public void sharePopup(final Context mContext, final PrintThermalData printThermalData, final ThermalPrint thermalPrint,
			final String type) {
		try {
			// One-element array so the anonymous listeners below can change the flag. The dismiss
			// listener clears the dimmed foreground only while it is true.
			final boolean[] dismissBackground = new boolean[1];
			dismissBackground[0] = true;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.share_selection_popup, null);
			final PopupWindow popupWindow = new PopupWindow(layout,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (dismissBackground[0]) {
						new AppScope(mContext).main().mainframe.getForeground()
								.setAlpha(0);
					}
				}
			});

			final EditText edittext_tcp_ip = (EditText) layout
					.findViewById(R.id.edittext_tcp_ip);
			final EditText edittext_tcp_port = (EditText) layout
					.findViewById(R.id.edittext_tcp_port);
			final Spinner spnShareTemplate = (Spinner) layout.findViewById(R.id.spnShareTemplate);

			Button btnShareCancel = (Button) layout.findViewById(R.id.btn_share_cancel);
			Button btnShareOk = (Button) layout.findViewById(R.id.btn_share_ok);
			LinearLayout tcpDetailsLyt = (LinearLayout) layout
					.findViewById(R.id.tcpDetailsLyt);
			LinearLayout multishareLyt = (LinearLayout) layout.findViewById(R.id.multishareLyt);

			if (type.equalsIgnoreCase("tcp")) {
				tcpDetailsLyt.setVisibility(View.VISIBLE);
				edittext_tcp_ip.setText(MainActivity.ipAddress);
				edittext_tcp_port.setText(MainActivity.portAddress);
			} else {
				tcpDetailsLyt.setVisibility(View.GONE);
			}

			// Reads templates through the context field, not mContext, so that field must be set
			// before this call.
			List<OEDataRow> shareTeplateList = new ShareTemplateDB(context)
					.selectRaw("type = 'Secondary POS Print'");
			// The spinner gets an adapter only when there is more than one template, and the OK
			// handler reads its selected item.
			if (shareTeplateList.size() > 1) {
				// Show Spinner if multi templates...
				multishareLyt.setVisibility(View.VISIBLE);
				List<SpinnerObject> shareTeplateObj = new ArrayList<SpinnerObject>();
				for (OEDataRow row : shareTeplateList) {
					shareTeplateObj.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
				}
				spnShareTemplate.setAdapter(new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, shareTeplateObj));
			} else {
				multishareLyt.setVisibility(View.GONE);
			}

			btnShareCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			btnShareOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (type.equalsIgnoreCase("tcp")) {
							// The stored address and port change only when both fields are filled.
							// Otherwise a toast is shown and the earlier MainActivity values stay
							// in place.
							if (!edittext_tcp_ip.getText().toString()
									.equalsIgnoreCase("")
									&& !edittext_tcp_port.getText().toString()
									.equalsIgnoreCase("")) {
								MainActivity.ipAddress = edittext_tcp_ip
										.getText().toString();
								MainActivity.portAddress = edittext_tcp_port
										.getText().toString();
							} else {
								Toast.makeText(
										mContext,
										"IP Address and Port Address Cannot be empty",
										Toast.LENGTH_SHORT).show();
							}
						}

						OEDataRow selectedRow = new ShareTemplateDB(mContext)
								.select(((Integer) ((SpinnerObject)spnShareTemplate.getSelectedItem()).getId()));

						// "share" always goes through printThermalData. Every other type picks the
						// printer from the template's printer column: Bixolon, then ESCPOS, and
						// anything else goes to the Bluetooth thermal printer.
						if (type.equalsIgnoreCase("share")) {
							printThermalData.printCustom(selectedRow.getInt("id"));
							dismissBackground[0] = true;
							popupWindow.dismiss();
						} else {
							if (selectedRow.getString("printer").equalsIgnoreCase("Bixolon")) {
								// bixolonPrinter is static and must be assigned before a Bixolon
								// template is chosen.
								bixolonPrinter.printCustom(selectedRow.getInt("id"));
							} else if (selectedRow.getString("printer").equalsIgnoreCase("ESCPOS")) {
								printThermalData.printCustom(selectedRow.getInt("id"));
							} else {
								// When no thermal printer is connected, the template id is passed
								// to the printer selection popup so it can print after a device is
								// picked.
								if (ThermalPrint.isConnect) {
									thermalPrint.printCustom(selectedRow.getInt("id"));
								} else {
									// Keeps the background dimmed because the printer selection
									// popup opens straight after this popup is dismissed.
									dismissBackground[0] = false;
									ThermalBluetooth.showPrinterSelectionPopup(context, thermalPrint,
											selectedRow.getInt("id"));
								}
							}

							popupWindow.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			popupWindow.setFocusable(true);
			// Dims the main frame while the popup shows. The dismiss listener sets the alpha back
			// to 0.
			new AppScope(mContext).main().mainframe.getForeground()
			.setAlpha(220);
			popupWindow.showAtLocation(
					new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void shareCustomTemplatePopup(final Context mContext, final String type,
			List<OEDataRow> shareTeplateList, final CustomPrintWebview customPrintWebview) {
		try {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.share_selection_popup, null);
			final PopupWindow popupWindow = new PopupWindow(layout,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					new AppScope(mContext).main().mainframe.getForeground()
					.setAlpha(0);
				}
			});
			final EditText edittext_tcp_ip = (EditText) layout
					.findViewById(R.id.edittext_tcp_ip);
			final EditText edittext_tcp_port = (EditText) layout
					.findViewById(R.id.edittext_tcp_port);

			final Spinner spnShareTemplate = (Spinner) layout.findViewById(R.id.spnShareTemplate);
			Button btnShareCancel = (Button) layout.findViewById(R.id.btn_share_cancel);
			Button btnShareOk = (Button) layout.findViewById(R.id.btn_share_ok);
			LinearLayout tcpDetailsLyt = (LinearLayout) layout
					.findViewById(R.id.tcpDetailsLyt);
			LinearLayout multishareLyt = (LinearLayout) layout.findViewById(R.id.multishareLyt);
			if (type.equalsIgnoreCase("tcp")) {
				tcpDetailsLyt.setVisibility(View.VISIBLE);
				edittext_tcp_ip.setText(MainActivity.ipAddress);
				edittext_tcp_port.setText(MainActivity.portAddress);
			} else {
				tcpDetailsLyt.setVisibility(View.GONE);
			}

			// Final so the item-selected listener can map a spinner position to a template id.
			// Positions match because the list is built in the same order as the adapter.
			final List<SpinnerObject> shareTeplateObj = new ArrayList<SpinnerObject>();
			if (shareTeplateList.size() > 1) {
				// Show Spinner if multi templates...
				multishareLyt.setVisibility(View.VISIBLE);
				for (OEDataRow row : shareTeplateList) {
					shareTeplateObj.add(new SpinnerObject(row.getInt("id"), row
							.getString("name")));
				}

				spnShareTemplate.setAdapter(new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, shareTeplateObj));
			} else {
				multishareLyt.setVisibility(View.GONE);
			}

			spnShareTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView,
						View selectedItemView, int position, long id) {
					selectedTemplateID = (Integer) shareTeplateObj.get(position).getId();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {

				}

			});

			btnShareCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			btnShareOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// selectedTemplateID is set only by the spinner listener. If it never
						// fires, the field keeps its earlier value, which is 0 on a new object.
						customPrintWebview.setTemplateID(selectedTemplateID);
						new AppScope(context).main().startChildFragment(
								customPrintWebview, null, true);
						popupWindow.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			popupWindow.setFocusable(true);
			new AppScope(mContext).main().mainframe.getForeground()
			.setAlpha(220);
			popupWindow.showAtLocation(
					new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one Products entry per cart row, using the discounted unit price rounded to 2 places.
	 * For example, price 200 with discount 10 gives 200 - 20 = 180. An exception stops the loop,
	 * and the items built so far are returned.
	 */
	public ArrayList<Products> getProductList() {
		final ArrayList<Products> productsList = new ArrayList<Products>();

		try{
			if (cartItemList != null && cartItemList.size() > 0) {
				for (OEDataRow row : cartItemList) {
					OEDataRow productRow = new ProductsDB(context).select(row.getInt("product_id"));
					productsList.add(new Products(row.getString("name"), ""+MathHelper.round(
							(row.getDouble("price_unit") - ((row
									.getDouble("price_unit") * row
									.getDouble("discount")) / 100)), 2), row
									.getInt("product_uom_qty"),productRow.getString("mrp")));
				}
			}
		}catch(Exception ex){
			aLog.performLogging("Fetch Products List", "Error : "+ex.getMessage()
					+" : "+ex.getStackTrace()[0].getMethodName()
					+" : "+ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
		}
		return productsList;
	}

	/**
	 * Returns true when any cart row carries this scheme id. Errors are logged and give false.
	 */
	public boolean CheckSchemeUsed(int schemeId) {
		try {
			if (cartItemList != null && cartItemList.size() > 0) {
				for (OEDataRow row : cartItemList) {
					// getInt gives an Integer, so equals compares by value rather than by
					// reference.
					if (row.hasField("scheme_id") && row.getInt("scheme_id").equals(schemeId))
						return true;
				}
			}
		} catch (Exception ex) {
			aLog.performLogging("Check Scheme Used", "Error : "+ex.getMessage()
					+" : "+ex.getStackTrace()[0].getMethodName()
					+" : "+ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
		}

		return false;
	}
	/**
	 * Resets freeItemInCart on every call. After a false result it is an empty row. After true it
	 * is the first matching row itself, and that row must have foc set.
	 */
	public boolean CheckFreeItemAdded(int schemeId){
		freeItemInCart = new OEDataRow();
		try {
			if (cartItemList != null && cartItemList.size() > 0) {
				for (OEDataRow row : cartItemList) {
					if (row.hasField("scheme_id") && row.getInt("scheme_id").equals(schemeId)
							&& row.hasField("foc") && row.getBoolean("foc")){
						freeItemInCart = row;
						return true;
					}
				}
			}
		} catch (Exception ex) {
			aLog.performLogging("Check free item added", "Error : "+ex.getMessage()
					+" : "+ex.getStackTrace()[0].getMethodName()
					+" : "+ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
		}

		return false;
	}
}
