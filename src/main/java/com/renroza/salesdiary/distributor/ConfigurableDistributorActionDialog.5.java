package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.payment.NewCollectPayment;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {

	List<OEDataRow> apis;

	private int distributorID=0;

	HashMap<String, List<OEDataRow>> dataMap=new HashMap<>();

	@Override
	public Object databaseHelper(Context context) throws Exception {

		return new DistributorDB(getActivity());
	}

	private boolean checkSyncRequired(){

		try{
			ReportsDB reportsDB=new ReportsDB(mContext);

			// Reset so dataMap only holds rows read in this call.
			dataMap=new HashMap<>();
			// Stops at the first api with no rows for this distributor and returns true, so
			// dataMap then holds only the apis checked before it.
			for(OEDataRow obj:apis){

				List<OEDataRow> daraRows=reportsDB.selectRaw("type = '"+obj.getString("api")+"' and res_id = "+distributorID," Order by" +
						" create_time desc");
				if(daraRows.size()==0){

					return true;
				}else{
					dataMap.put(obj.getString("api"),daraRows);
				}
			}

		}catch (Exception e){
			// Any failure, including a null apis list, falls through and reports no sync needed.
			e.printStackTrace();

		}
		return false;
	}

	public void ShowDistributorSelectionPopupV2(List<Integer> list,final Bundle bundle) {
		List<SpinnerObject> productList = new ArrayList<>();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.distributor_selector_popup, null);

		final Spinner spn_distributor = (Spinner) popupView.findViewById(R.id.spn_distributor);


		// create the popup window
		final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		try {

			DistributorDB db= new DistributorDB(mContext);

			Cursor cr = db.RawQuery("select id,name from res_distributor " +
					"where active='true' and id " +
					"IN (" + list.toString().replace("[", "").replace("]", "") + ")");
			if (cr.moveToFirst()) {
				do {
					productList.add(new SpinnerObject(cr.getInt(0),cr.getString(1)));
				} while (cr.moveToNext());
			} else {

				new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
						.setTitleText("Oops!!")
						.setContentText("Failed to find "+"distributors"+". Contact support team !!")
						.show();
				// Returns before the screen is dimmed or the popup shown, so nothing needs
				// undoing.
				return;
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		ArrayAdapter<SpinnerObject> customer_dataAdapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, productList);
		spn_distributor.setAdapter(customer_dataAdapter);


		Button add = (Button) popupView.findViewById(R.id.btn_add_distributor_to_report);

		add.setText("COLLECT");


		ImageView img = (ImageView) popupView.findViewById(R.id.spn_distributor_image);
		img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_distributor));
		img.setPadding(5, 5, 5, 5);



		add.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) {

				try{

					// The chosen distributor's id is passed on as supplier_id in the caller's
					// bundle.
					bundle.putInt("supplier_id",(int)((SpinnerObject)spn_distributor.getSelectedItem()).getId() );


				scope.main().startChildFragment(new NewCollectPayment(), bundle, true);

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, "Some Error Occurred", Toast.LENGTH_LONG).show();
				}

				// Dismisses even when navigation failed, which also clears the dimming.
				popupWindow.dismiss();

			}
		});
		Button cancel = (Button) popupView.findViewById(R.id.btn_add_distributor_to_report_cancel);
		cancel.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				popupWindow.dismiss();

			}
		});

		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// Every way of closing the popup (outside touch, cancel, collect) resets the foreground
		// alpha set below.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				AppScope appScope = new AppScope(mContext);
				appScope.main().mainframe.getForeground().setAlpha(0);
			}
		});
		final MainActivity main = new AppScope(mContext).main();
		main.mainframe.getForeground().setAlpha(220);
		// Posted so the popup is shown once the drawer layout is attached and can anchor a window.
		main.mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
	}


}
