/*
 * Lists sale-order payments, all of them or only one retailer's when the arguments carry
 * retailer_id, inside the shared list fragment. Records are read into mRecordsList before the base
 * view is built, and each row is shown with an icon for its payment mode, the amount, the order
 * date and a status icon. A Sync menu button runs the payment sync as an async task and then
 * reloads with the same arguments, so the retailer filter survives a sync.
 */
package com.renroza.salesdiary.paylyt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.ResponseListener;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.OEDate;

import java.util.concurrent.Callable;

public class PaymentsList extends BaseListFragment {
	
	Bundle bundle;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are kept in a field so syncData can reload with the same filter.
		bundle = getArguments();
		// Runs before super.onCreateView, so mRecordsList is filled by the time the base view is
		// created.
		LoadData(bundle);
		View root = super.onCreateView(inflater, container, savedInstanceState);
		SetAdditionalMenuButton();
		AllowQuickSearch(true,"Search","amount");
		this.setHasOptionsMenu(true);
		_AllowSearch = true;
		scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Unregisters this handler before popping, so later back presses are not routed
				// here again.
				scope.main().setOnBackPressed(null, null);
				scope.main().getSupportFragmentManager().popBackStack();
			}
		},requireActivity());
		scope.main().setResponseListener(new ResponseListener() {
			@Override
			public void ResultResponse(int requestCode, int resultCode, Intent data) {

			}
		});
		return root;
	}

	private void LoadData(Bundle bundle) {
		try
		{
			if(bundle != null && bundle.containsKey("retailer_id")){
				// The filter is a raw where clause built from the int argument; retailer_id 42
				// gives "partner_id = 42".
				mRecordsList = new SaleOrderPaymentDB(getActivity()).selectRaw("partner_id = " + bundle.getInt("retailer_id"));
			}else {
				mRecordsList = new SaleOrderPaymentDB(getActivity()).select();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// On failure mRecordsList keeps what it held before, so a failed reload after sync
			// leaves the old list.
			Toast.makeText(getActivity(), "Failed to get Payment Data", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public LinearLayout CreateListItemView(Context context, OEDataRow item, View layout) {
		try
		{
			// A recycled row view is filled again; only a null layout is inflated.
			if(layout == null)
			{
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = vi.inflate(R.layout.paymentlistitem, null);
			}
			
			TextView rname = (TextView) layout.findViewById(R.id.paymentitem_retailername);
			ImageView pmode = (ImageView) layout.findViewById(R.id.payment_mode);
			TextView payment_amount = (TextView) layout.findViewById(R.id.payment_amount);
			TextView order_date = (TextView) layout.findViewById(R.id.order_date);
			ImageView payment_status = (ImageView) layout.findViewById(R.id.payment_status);
			rname.setText(OEM2ORecord.CheckMany2OneFieldData(item, "partner_id"));
			if(item.hasField("payment_type"))
			{
				// Every branch below replaces this text with the amount, so it stays only if the
				// comparison below throws.
				payment_amount.setText("₹ " + item.getString("payment_type"));
				// Mode test ignores case: "CASH" picks the cash icon, "cheque" the cheque icon,
				// and any other value, such as "card", the card icon.
				if (item.getString("payment_type").equalsIgnoreCase("cash")){
					pmode.setImageResource(R.drawable.icon_payment_cash);
					payment_amount.setText("₹ " + item.getString("amount"));
					// The order date is read from order_id's date_order, converted to local time
					// and formatted for display.
					order_date.setText("Ordered on "+OEDate.getDisplayDateTime(OEDate.convertToLocalDateTime(OEM2ORecord.CheckMany2OneFieldData(item, "order_id", "date_order"))));
				} else if (item.getString("payment_type").equalsIgnoreCase("cheque")) {
					pmode.setImageResource(R.drawable.icon_payment_cheque);
					payment_amount.setText("₹ " + item.getString("amount"));
					order_date.setText("Ordered on : "+OEDate.getDisplayDateTime(OEDate.convertToLocalDateTime(OEM2ORecord.CheckMany2OneFieldData(item, "order_id", "date_order"))));
				} else {
					pmode.setImageResource(R.drawable.icon_payment_card);
					payment_amount.setText("₹ " + item.getString("amount"));
					order_date.setText("Ordered on "+OEDate.getDisplayDateTime(OEDate.convertToLocalDateTime(OEM2ORecord.CheckMany2OneFieldData(item, "order_id", "date_order"))));
				}
			}
			else
				pmode.setVisibility(View.GONE);
			
			if(item.hasField("state"))
			{
				// draft shows pending and approved shows done, ignoring case; any other state, or
				// none, shows fail.
				if(item.getString("state").equalsIgnoreCase("draft"))
					payment_status.setImageResource(R.drawable.status_pending);
				else if(item.getString("state").equalsIgnoreCase("approved"))
					payment_status.setImageResource(R.drawable.status_done);
				else
					payment_status.setImageResource(R.drawable.status_fail);
			}
			else
				payment_status.setImageResource(R.drawable.status_fail);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return (LinearLayout) layout;
	}

	@Override
	public Boolean isMainModule() {
		return true;
	}

	@Override
	protected String setFragmentTitle() {
		return "Payments";
	}

	@Override
	public Object databaseHelper(Context context) throws Exception{
		// Returns a new payment DB helper bound to the given context on each call.
		return new SaleOrderPaymentDB(context);
	}

	private void SetAdditionalMenuButton() {
		initMenuFragment();
		AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				syncData();
			}
		});
	}

	private void syncData(){
		try {
			// The first callable runs the payment sync; the second reloads the list from the
			// stored arguments.
			BaseFragment.PerformAsyncTask(getActivity(), "Syncing payment . . .", new Callable<String>() {
				@Override
				public String call() throws Exception {
					SaleOrderPaymentDB.PerformSyncData(getActivity());
					return null;
				}
			}, new Callable<String>() {
				@Override
				public String call() {
					// Reload the list after the sync finished
					LoadData(bundle);
					return null;
				}
			});
			// The menu is closed once the task has been started.
			closeMenuFragment();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void OnChildItemClickedEvent(OEDataRow row){
		try{
			// Only draft rows that carry payment_type show the toast, and the state test here is
			// case-sensitive, so "Draft" shows the pending icon but no toast; the click does
			// nothing else.
			if(row.hasField("payment_type") && row.hasField("state") && row.getString("state").equals("draft")){
				Toast.makeText(getActivity(),"Refreshing Payment Status",Toast.LENGTH_LONG).show();
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
