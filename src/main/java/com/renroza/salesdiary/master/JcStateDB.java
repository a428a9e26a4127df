/*
 * Holds state-specific period ranges, each tying a start and end date to a jc_period record and an
 * integer state_id. DownloadJCPeriodState pulls only one state's rows from the server and clears
 * the local table in the pull callback. JcPeriodDB calls it with the current user's state and
 * later joins this table on that state_id.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class JcStateDB extends OEDatabase {
	public JcStateDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getTableName() {
		return "jc_state";
	}

	@Override
	public String getModelName() {
		return "jc.states";
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		mColumns = new ArrayList<OEColumn>();
		mColumns.add(new OEColumn("period_id", "Period", BaseFields
				.manyToOne(new JcPeriodDB(mContext))));
		mColumns.add(new OEColumn("start_date", "start_date",
				BaseFields.date()));
		mColumns.add(new OEColumn("end_date", "end_date", BaseFields
				.date()));
		mColumns.add(new OEColumn("state_id", "State", BaseFields
				.integer()));
		return mColumns;
	}	
	/**
	 * Returns true once the pull call completes without an exception. It returns false after
	 * printing any exception thrown while building the database or pulling.
	 */
	public static boolean DownloadJCPeriodState(final Context context, int stateId) {
		try {
			final JcStateDB jcStateDB = new JcStateDB(context);
			final ODomain domain = new ODomain();
			domain.add("state_id", "=", stateId);
			
			jcStateDB.getOEInstance().PullFromServer(domain, false,new BaseSyncHandleCallBack() {
				@Override
				public boolean SyncHandleCallBack(OdooResult status)
						throws Exception {
					jcStateDB.RemoveAllData();
					
					return true;
				}
				
				
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

}
	

}
