/*
 * Feeds a grid of actions for a distributor record. The name list and the icon list are read in
 * parallel by position, and each cell uses the home page grid item layout with its notification
 * and update-count badges hidden.
 */
package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class DistributorContextGridAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	OEDataRow mRow;
	List<String> mActionsNameList;
	List<Integer> mActionsIconsList;
	private Context myContext;
	AppScope scope;

	/**
	 * mIconsList needs at least as many entries as mActionsList, because getCount uses the name
	 * list while getView indexes the icon list at the same position.
	 */
	public DistributorContextGridAdapter(Context context,
			List<String> mActionsList, List<Integer> mIconsList, OEDataRow row) {
		this.myContext = context;
		this.mRow = row;
		this.mActionsNameList = mActionsList;
		this.mActionsIconsList = mIconsList;
		mInflater = LayoutInflater.from(context);
		scope = new AppScope(context);
	}

	@Override
	public int getCount() {
		return mActionsNameList.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is returned; the item id is simply the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// A fresh view is inflated on every call and any recycled convertView is ignored. If a
			// lookup or index fails, the error is printed and the partly filled view is returned.
			convertView = mInflater.inflate(R.layout.homepage_griditem, null);
			ImageView ModuleIcon = (ImageView) convertView
					.findViewById(R.id.homepage_moduleicon);
			TextView ModuleName = (TextView) convertView
					.findViewById(R.id.homepage_modulename);
			TextView UpdateNumber = (TextView) convertView
					.findViewById(R.id.homepage_moduleupdatenumber);
			ModuleName.setText(mActionsNameList.get(position));
			LinearLayout NotificationLV = (LinearLayout) convertView
					.findViewById(R.id.homepage_module_notificationitem);
			LinearLayout ErrorNotificationLV = (LinearLayout) convertView
					.findViewById(R.id.homepage_module_notification_error);
			ErrorNotificationLV.setVisibility(View.GONE);
			UpdateNumber.setVisibility(View.GONE);
			NotificationLV.setVisibility(View.GONE);
			ModuleIcon.setImageResource(mActionsIconsList.get(position));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
