/*
 * Shows the local customers as a searchable list inside the customer_list layout and adds Sync,
 * Filter and Referrers buttons to its menu. Sync runs CustomerDB.PerformSyncData as a background
 * task and then raises the sync-finish event. Each row shows the name and phone, plus the salesman
 * and distributor names looked up by id. Tapping a row opens CustomerPreview, but only for rows
 * that already have a positive server id.
 */
package com.renroza.salesdiary.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.referrer.ReferrerList;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;
import java.util.concurrent.Callable;

public class CustomerList extends BaseListFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		scope =new AppScope(getActivity());
		// Quick search matches on the name column.
		AllowQuickSearch(true, "Search","name");
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.customer_list,container, false);
		// Loads every local customer row, with no filter, before the base class builds its list
		// view.
		this.mRecordsList = this.db(getActivity()).select();
		View view = super.onCreateView(inflater, container, savedInstanceState);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.customer_list_layout);
		// The base list view is nested inside this fragment's own layout instead of being returned
		// directly.
		layout.addView(view);
		setHasOptionsMenu(true);

		SetAdditionalMenuButton();

		return v;
	}
	
	@Override
	protected String setFragmentTitle() 
	{
		return "Customers";
	}

	private void SetAdditionalMenuButton() {
		// The menu fragment is set up before any AddMenuButton call adds to it.
		super.initMenuFragment();
		AddMenuButton("Sync",R.drawable.ic_sync,new SingleClickListener() {
			@Override
			public void onClicked(View view) {
				try {
					// The first Callable does the push and pull. The second runs afterwards and
					// raises the sync-finish event with a null argument.
					BaseFragment.PerformAsyncTask(getActivity(), "Fetching referrers . . .",
							new Callable<String>() {
								@Override
								public String call() throws Exception {
									CustomerDB.PerformSyncData(mContext);
									return null;
								}
							}, new Callable<String>() {
								@Override
								public String call() {
									raiseSyncFinish(getActivity(),null);
									return null;
								}
							});
					closeMenuFragment();
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
		AddMenuButton("Filter",R.drawable.filter_white,new SingleClickListener() {
			@Override
			public void onClicked(View view) {
				try {
					showSearchView();
					closeMenuFragment();
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});

		AddMenuButton("Referrers",R.drawable.filter_white,new SingleClickListener() {
			@Override
			public void onClicked(View view) {
				try {
					// Opens the referrer list as a child fragment with an empty Bundle.
					new AppScope(mContext).main().startChildFragment(new ReferrerList(), new Bundle(), false);
					closeMenuFragment();
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}


	@Override
	public LinearLayout CreateListItemView(Context context, OEDataRow row,
			View convertView) throws Exception {
		// A recycled row view is reused; only a null one is inflated from customer_listitem.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.customer_listitem,null);
		}
		TextView tvName = (TextView)convertView.findViewById(R.id.customer_listitem_name);
		TextView tvPhone = (TextView)convertView.findViewById(R.id.customer_listitem_phone);
		TextView tvSalesman = (TextView)convertView.findViewById(R.id.customer_listitem_salesman);
		TextView tvDistributor = (TextView) convertView.findViewById(R.id.customer_listitem_distributor);

		tvName.setText(row.getString("name"));
		tvPhone.setText(row.getString("phone"));

		ResUsersDB userDB = new ResUsersDB(mContext);
		// The salesman and distributor names are looked up from the many-to-one ids each time a
		// row is bound. The text is cleared when the lookup finds no row.
		OEDataRow userRow = userDB.select(row.getM2ORecord("user_id").getID());
		if(userRow != null){
			tvSalesman.setText(userRow.getString("user_name"));
		} else {
			tvSalesman.setText("");
		}

		DistributorDB distributorDB = new DistributorDB(mContext);
		OEDataRow distributorRow = distributorDB.select(row.getM2ORecord("supplier_id").getID());
		if(distributorRow != null)
			tvDistributor.setText(distributorRow.getString("name"));
		else
			tvDistributor.setText("");
		return (LinearLayout)convertView;
	}

	@Override
	public void OnChildItemClickedEvent(OEDataRow row) throws Exception 
	{
		// Ids of zero or below belong to rows not yet pushed to the server. A row with id -2, for
		// example, shows the alert instead of the preview.
		if(row.getInt("id")>0)
		{
			Bundle data =new Bundle();
			data.putInt("id", row.getInt("id"));
			AppScope scope = new AppScope(mContext);
			scope.main().startChildFragment(new CustomerPreview(),data,false);
		}
		else
		{
			BaseFragment.ShowAlertDialog(getActivity(), "Unsynced!", "Kindly Sync the before opening. . .");
		}
	}

	/**
	 * Returns a new CustomerDB for the given context on each call.
	 */
	@Override
	public Object databaseHelper(Context context) throws Exception
	{
		return new CustomerDB(context);
	}

	@Override
	public Boolean isMainModule()
	{
		return true;
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context)
	{
		return null;
	}
}
