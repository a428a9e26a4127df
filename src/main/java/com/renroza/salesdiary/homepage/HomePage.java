/*
 * Fragment that shows the home grid of modules. onCreateView sets the title, checks offline
 * status, loads modules from HomeDB through db(), binds them to HomePageAdapter, and turns off
 * quick search and floating actions. When a sync finishes with a "module_updated" extra,
 * notifyDataChange reloads the same list object in place, so the adapter sees the new counts, and
 * then refreshes the drawer. scheduleAdapter styles rows of text by their content.
 */
package com.renroza.salesdiary.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;

import in.renroza.base.support.Module;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class HomePage extends BaseFragment {
	public final static String TAG = "HomePage";
	private View mView;

	private ArrayList<Module> homemodules;
	private HomePageAdapter homeadapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		scope = new AppScope(getActivity());
		scope.main().setTitle(setFragmentTitle());
		mView = inflater.inflate(R.layout.homepage, container, false);

		try
		{
			// This is wrapped so that a failed offline check only logs an error and the page is
			// still built.
			scope.main().CheckOfflineStatus();
		}catch (Exception e) {aLog.error("Home-> set Offline error :"+e.getMessage()); }

		try {
			// The cast relies on databaseHelper returning a HomeDB.
			homemodules    =    ((HomeDB) db(getActivity())).getModules();
		} catch (Exception e) {
			e.printStackTrace();
		}

		GridView gridview = (GridView) mView.findViewById(R.id.homepage_gridlayout);
		// The adapter keeps this exact list reference, and notifyDataChange depends on mutating it
		// rather than replacing it.
		homeadapter= new HomePageAdapter(getActivity(), homemodules);
		gridview.setAdapter(homeadapter);

		scope.main().AllowQuickSearch(false, null);
		scope.main().clearallfloatingaction();
		return mView;
	}

	@Override
	public void raiseSyncFinish(Context context, Intent intent) {
		Bundle extra = intent.getExtras();
		if (extra != null) {
			if (extra.containsKey("module_updated")) {
				notifyDataChange();
			}
		}
	}

	public void notifyDataChange()
	{
		// Using clear and addAll keeps the list instance the adapter holds, so
		// notifyDataSetChanged shows the new counts.
		homemodules.clear();
		homemodules.addAll(((HomeDB) db(getActivity())).getModules());
		homeadapter.notifyDataSetChanged();
		try
		{
			new AppScope(getActivity()).main().notifyDrawerChange();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		// A new HomeDB is created on each call, using getActivity() rather than the passed
		// context.
		Object object = new HomeDB(getActivity());

		return object;
	}

	@Override
	public void requestSync() {
	}

	@Override
	public String setFragmentTitle() {
		return "Home";
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Rows whose text marks a heading or a missing schedule are drawn black at size 18, and every
	 * other row red at size 14.
	 */
	public static class scheduleAdapter extends ArrayAdapter<String>
	{
		public scheduleAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView text = (TextView) view;

			// The two "NOT SCHEDULED" checks are whole-string and case-insensitive, while the
			// focus-target and territory checks are case-sensitive substring matches.
			if(text.getText().toString().equalsIgnoreCase("NOT SCHEDULED TODAY") || text.getText().toString().equalsIgnoreCase("NOT SCHEDULED TOMORROW") ||
					text.getText().toString().contains("FOCUS TARGET NOT SET") || text.getText().toString().contains("TERRITORY - "))
			{
				text.setTextColor(Color.BLACK);
				text.setTextSize(18);
			}
			else
			{
				text.setTextColor(Color.RED);
				text.setTextSize(14);
			}
			return view;
		}
	}
}
