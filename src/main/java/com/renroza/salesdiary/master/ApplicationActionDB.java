/*
 * Maps the local application_action table to the server model application.actions. Its columns
 * describe one action of an application: partner and action type, order, mandatory and landmark
 * flags, a virtual call value, frequency settings and an alternate mandatory action.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import com.renroza.salesdiary.device.ApplicationDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ApplicationActionDB extends OEDatabase {
	public ApplicationActionDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getTableName() {
		return "application_action";
	}

	@Override
	public String getModelName() {
		return "application.actions";
	}

	/**
	 * Each call rebuilds the inherited mColumns list from scratch, so repeated calls replace it
	 * rather than append. app_id is a many-to-one link resolved through ApplicationDB, and
	 * landmark_activity is the only flag given an explicit false default.
	 */
	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		mColumns = new ArrayList<OEColumn>();
		mColumns.add(new OEColumn("partner_type", "Partner Type",
				BaseFields.varchar(150)));
		mColumns.add(new OEColumn("action_type", "action_type",
				BaseFields.varchar(150)));
		mColumns.add(new OEColumn("app_id", "Application", BaseFields
				.manyToOne(new ApplicationDB(mContext)), 512));
		mColumns.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
		mColumns.add(new OEColumn("mandatory", "mandatory", BaseFields.bool(),
				1));
		mColumns.add(new OEColumn("landmark_activity", "landmark activity",
				BaseFields.bool(false), 64));

		mColumns.add(new OEColumn("virtual_call", "virtual call",
				BaseFields.varchar(50), 64));

		mColumns.add(new OEColumn("frequency_type", "Frequency Type",
				BaseFields.varchar(25)));
		mColumns.add(new OEColumn("frequency_config", "Frequency Config",
				BaseFields.varchar(100)));
		mColumns.add(new OEColumn("alternate_mandatory_action",
				"alternate mandatory action", BaseFields.varchar(150)));
		return mColumns;
	}
}
