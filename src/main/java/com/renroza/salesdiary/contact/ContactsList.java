/*
 * Lists contacts from ContactDB, optionally limited to one parent given in the fragment arguments,
 * and keeps them current through a background contact sync. onCreateView starts a sync, reads
 * parent_id and type into fields, and loads rows with loadData. When the sync finishes,
 * raiseSyncFinish reloads the rows and pushes them into the adapter. The arguments bundle is kept
 * and reused by the Create button and by item clicks, which both open CreateContact.
 */
package com.renroza.salesdiary.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.customer.CustomerDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;
import java.util.concurrent.Callable;

public class ContactsList extends BaseListFragment {
	public static final String TAG = "ContactsList";
	public static final BaseLogger aLog = BaseLogger.getLogger(ContactsList.class);

	Bundle bundle;
	private Boolean isMainModule = true;
	int parent_id = 0;
	String type ="";
	public static int UpdatedRecords = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scope = new AppScope(getActivity());
		_AllowSearch = false;
		mRecordsList = null;
		// The sync runs in the background, so loadData below shows the rows already stored
		// locally, and the list is reloaded when the sync completes.
		synccontacts();
		try {
			bundle = getArguments();
			if (bundle == null)
				bundle = new Bundle();

			// With no arguments, an empty bundle is used and all contacts are loaded.
			if(bundle.containsKey("parent_id")){
				// With a parent given, grouping is turned off and the fragment reports itself as
				// not the main module.
				SetGroupKey("");
				isMainModule = false;
				parent_id =bundle.getInt("parent_id");
			}

			if(bundle.containsKey("type")){
				type = bundle.getString("type");
			}
			loadData();

		} catch (Exception e) {
			aLog.error(e);
		}
		View v = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		SetAdditionalMenuButton();
		return v;
	}

	private void SetAdditionalMenuButton(){

		initMenuFragment();
		AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
			@Override
			public void onClicked(View view) {
				synccontacts();
				closeMenuFragment();
			}
		});
		AddMenuButton("Create", R.drawable.ic_add_white, new SingleClickListener() {
			@Override
			public void onClicked(View view) {
				try {
					// The stored bundle is passed on with detail_mode false, so any parent_id and
					// type it holds reach the create screen.
					bundle.putBoolean("detail_mode", false);
					new AppScope(getActivity()).main()
							.startDetailFragment(new CreateContact(), bundle, 0);
					closeMenuFragment();
				} catch (Exception e) {
					MainActivity.aLog.error("Distributor Create Error", e);
				}
				closeMenuFragment();
			}
		});
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new ContactDB(context);
	}

	@Override
	public LinearLayout CreateListItemView(Context context,
										   OEDataRow record, View convertView) throws Exception {

		LinearLayout baseLayout = super.CreateListItemView(context, record,
				convertView);
		ShowContextImages(false,baseLayout);
		RenderNameField(baseLayout,record.getString("name"));
		RenderDetailsField(baseLayout,"Mobile : "+record.getString("mobile"));
		RenderDescriptionField(baseLayout, "Email : "+record.getString("email"));
		try {
			// The small image is preferred, then the full image. The strings "false", "null" and
			// empty all count as no image, and decoding errors are ignored so the row still
			// renders.
			if(!record.getString("image_small").equalsIgnoreCase("false") && !record.getString("image_small").equalsIgnoreCase("null") && !
					record.getString("image_small").equalsIgnoreCase("")) {
				RenderImageField(baseLayout, Base64Helper.getBitmapImage(context,record.getString("image_small")));
			}else if(!record.getString("image").equalsIgnoreCase("false") && !record.getString("image").equalsIgnoreCase("null") && !
					record.getString("image").equalsIgnoreCase("")){
				RenderImageField(baseLayout, Base64Helper.getBitmapImage(context,record.getString("image")));
			}
		}catch (Exception e){

		}
		// A non-zero parent_id is shown as the parent's name, looked up in the retailer or
		// customer table according to the list's type; any other type adds no tag. A missing or
		// zero parent shows the blue "Company" tag.
		if (record.hasField("parent_id") && record.get("parent_id") != null && record.getInt("parent_id") != 0){
			if (type.equalsIgnoreCase("retailer"))
			ShowBottomTag(new RetailerDB(mContext).select(record.getInt("parent_id")).getString("name"), Color.BLACK,baseLayout);
			else if (type.equalsIgnoreCase("customer"))
				ShowBottomTag(new CustomerDB(mContext).select(record.getInt("parent_id")).getString("name"), Color.BLACK,baseLayout);
		}else {
			ShowBottomTag("Company", Color.BLUE,baseLayout);
		}
		if (record.hasField("isInfluencer") && record.getBoolean("isInfluencer")) {
			ShowBottomAlertTag("Influencer", Color.BLACK, baseLayout);
		}

		LinearLayout base = baseLayout;
		return baseLayout;
	}

	@Override
	public void OnChildItemClickedEvent(OEDataRow record) {
		// id and detail_mode are written into the shared bundle, so CreateContact opens the chosen
		// record in detail mode.
		bundle.putInt("id", record.getInt("id"));
		bundle.putBoolean("detail_mode", true);
		scope.main().startDetailFragment(new CreateContact(), bundle);
	}

	@Override
	public Boolean isMainModule() {
		return isMainModule;
	}

	@Override
	public String setFragmentTitle() {
		return "Contacts";
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		return null;
	}

	public void synccontacts(){
		// The first callable runs the sync for all parents. The second broadcasts SYNC_FINISH and
		// also calls raiseSyncFinish directly so that this list reloads.
		BaseFragment.PerformBackGroundTask(getActivity(), "Syncing Contacts . . .",
				new Callable<String>() {
					@Override
					public String call() throws Exception {
						ContactService.performSyncData(getActivity(), null);
						return null;
					}
				}, new Callable<String>() {
					@Override
					public String call() {
						Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
						intent.setPackage(getActivity()
								.getPackageName());
						intent.putExtra("status",
								"Contact Sync Completed");
						getActivity().sendBroadcast(intent);
						raiseSyncFinish(getActivity(), intent);
						return null;
					}
				});
	}

	@Override
	public void raiseSyncFinish(Context context, Intent intent) {
		loadData();
		listAdapter.setData(mRecordsList);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Delivery and invoice contacts are always excluded; a non-zero parent_id such as 7 adds "and
	 * parent_id = 7" to the raw filter.
	 */
	private void loadData(){
		String pid = "";
		if (parent_id != 0)
			pid = " and parent_id = " + parent_id;
		mRecordsList = db(getActivity()).selectRaw(
				" type not in ('delivery','invoice')  "+pid);
	}
}
