/*
 * Shows the messages tied to one record of one model, newest first, inside the shared list
 * fragment. The model name and record id come from the fragment arguments. They feed the same SQL
 * filter used when the view is created, after a menu sync, and after a sync-finish broadcast. A
 * Sync menu button runs MessageDB.performMessageSync through PerformAsyncTask and then reloads the
 * rows.
 */
package com.renroza.salesdiary.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.List;
import java.util.concurrent.Callable;

public class MessageHome extends BaseListFragment {

	/**
	 * Stays 0 when the arguments lack a model or id. The query then looks for res_id=0, and a sync
	 * pulls by write date instead of by record.
	 */
	private int resource_id = 0;
	private String model;
	public static final String TAG = "MessageHome";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			Bundle extra = getArguments();

			// Both keys must be present; otherwise an alert is shown, but loading still continues
			// with the current field values.
			if (extra != null && extra.containsKey("model") && extra.containsKey("resource_id")) {
				model = extra.getString("model");
				resource_id = extra.getInt("resource_id");
			} else {
				BaseFragment.ShowAlertDialog(getActivity(), "Error", "Invalid Arguments or Model");
			}
			// The model goes through escapedModel so that a name containing an apostrophe still
			// forms one SQL string literal.
			mRecordsList = db(getActivity()).selectRaw("model='" + escapedModel() + "' and res_id=" + resource_id
					+ " ORDER BY date DESC");

			View view = super.onCreateView(inflater, container, savedInstanceState);
			setHasOptionsMenu(true);
			SetupMenuButton();
			return view;

		} catch (Exception e) {
			BaseFragment.ShowAlertDialog(getActivity(), "Error", "Invalid Arguments or Model");
			return null;
		}

	}

	// Model name quoted for use inside an SQL string literal
	private String escapedModel() {
		// Doubles each single quote, so o'm becomes o''m; a null model becomes the text null.
		return String.valueOf(model).replace("'", "''");
	}

	private void SetupMenuButton() {
		initMenuFragment();
		AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				// The first callable performs the sync for this fragment's model and record, and
				// the second reloads the list from the local table.
				BaseFragment.PerformAsyncTask(getActivity(), "Syncing Messages . . ", new Callable<String>() {

					@Override
					public String call() throws Exception {
						MessageDB.performMessageSync(getActivity(), model, resource_id);
						return null;
					}
				}, new Callable<String>() {

					@Override
					public String call() throws Exception {
						notifyDatasetChanged();
						return null;
					}
				});
				// Closes the menu right after the task is handed to PerformAsyncTask.
				closeMenuFragment();

			}
		});
	}

	@Override
	public String setFragmentTitle() {
		return "Messages";
	}

	@Override
	public LinearLayout CreateListItemView(Context context, OEDataRow data, View view) throws Exception {
		LinearLayout layout = super.CreateListItemView(context, data, view);
		// Each row shows the related record name, the message body and the date, with both image
		// areas hidden.
		RenderNameField(layout, data.getString("record_name"));
		RenderDetailsField(layout, data.getString("body"));
		RenderDescriptionField(layout, data.getString("date"));
		ShowContextImages(false, layout);
		ShowMainImage(false, layout);
		return layout;
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new MessageDB(getActivity());
	}

	@Override
	public void OnChildItemClickedEvent(OEDataRow data) throws Exception {
		super.OnChildItemClickedEvent(data);
	}

	@Override
	public Boolean isMainModule() {
		return false;
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		return null;
	}

	@Override
	public void raiseSyncFinish(Context context, Intent intent) {
		// Reloads the list once a sync finishes, newest first as when it opened.
		notifyDatasetChanged();
	}

	private void notifyDatasetChanged() {
		mRecordsList = db(getActivity()).selectRaw("model='" + escapedModel() + "' and res_id=" + resource_id
				+ " ORDER BY date DESC");
		// A non-empty default group key means the expandable adapter is in use, so the new rows go
		// to it; otherwise the flat list adapter receives them.
		if (db(getActivity()).DefaultGroupKey() != null && !db(getActivity()).DefaultGroupKey().equals(""))
			expandableListAdapter.setData(mRecordsList);
		else
			listAdapter.setData(mRecordsList);
	}

	@Override
	public void requestSync() {

	}
}
