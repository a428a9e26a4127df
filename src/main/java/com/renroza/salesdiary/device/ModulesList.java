/*
 * Lists device modules in a list fragment backed by ModulesDB, showing each row by its name only.
 * The base fragment asks databaseHelper for its data source and calls CreateListItemView for each
 * row. The fragment is flagged as a main module, titled Modules, and has no options menu.
 */
package com.renroza.salesdiary.device;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;

public class ModulesList extends BaseListFragment {

	public static final String TAG = "ModulesList";
	public static final BaseLogger aLog = BaseLogger.getLogger(ModulesList.class);

	public static int UpdatedRecords = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scope = new AppScope(getActivity());
		setHasOptionsMenu(false);
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new ModulesDB(context);
	}

	@Override
	public void OnChildItemClickedEvent(OEDataRow row) {}

	@Override
	public LinearLayout CreateListItemView(Context context, final OEDataRow row, View convertView) {
		// Any failure while building the row is logged, and the view is still returned, cast to
		// LinearLayout, with whatever the base class had already filled in.
		try {
			convertView = super.CreateListItemView(context, row, convertView);
			String ModuleName = row.getString("name");
			RenderNameField(convertView, ModuleName);
			ShowContextImages(false, convertView);
		} catch (Exception e) {
			aLog.error(e);
		}
		return (LinearLayout) convertView;
	}

	@Override
	public String setFragmentTitle() {
		return "Modules";
	}

	@Override
	public Boolean isMainModule() {
		return true;
	}
}
