/*
 * Keeps named query strings, up to 256 characters each, received from the mobile.queries model in
 * the local mobile_query table.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class MobileQueryDB extends OEDatabase {
	public MobileQueryDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getTableName() {
		return "mobile_query";
	}

	@Override
	public String getModelName() {
		return "mobile.queries";
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> columns = new ArrayList<OEColumn>();
		columns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
		columns.add(new OEColumn("query", "Query", BaseFields.varchar(256)));
		return columns;
	}

	/**
	 * Passes a null domain, so the pull is not filtered, and the callback handed to PullFromServer
	 * removes every local row and returns true. Any exception, including one from constructing the
	 * database, is printed, and the method returns normally either way.
	 */
	public static void performDownload(final Context mContext) {
		try {
			final MobileQueryDB mobileQueryDB = new MobileQueryDB(mContext);

			mobileQueryDB.getOEInstance().PullFromServer(null, false,
									new BaseSyncHandleCallBack() {
										@Override
										public boolean SyncHandleCallBack(
												OdooResult status)
												throws Exception {

											mobileQueryDB.RemoveAllData();
											return true;
										}
									});

		} catch (Exception e) {
			e.printStackTrace();

		}

	}
}
