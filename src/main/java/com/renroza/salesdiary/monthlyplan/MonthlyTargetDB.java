/*
 * Declares the local table for monthly sales targets, linking each target to a salesman and a
 * sales team, and marks it as master data.
 */
package com.renroza.salesdiary.monthlyplan;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class MonthlyTargetDB extends OEDatabase {
	public MonthlyTargetDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> mColumns = new ArrayList<OEColumn>();
		// The salesman and team columns are many-to-one links into the user and sales team tables.
		mColumns.add(new OEColumn("salesman_id", "Sales Man", BaseFields.manyToOne(new ResUsersDB(mContext))));
		mColumns.add(new OEColumn("team_id", "Sales Team", BaseFields.manyToOne(new SalesTeamDB(mContext))));
		mColumns.add(new OEColumn("target", "Target", BaseFields.integer()));
		mColumns.add(new OEColumn("month", "Month", BaseFields.datetime()));
		mColumns.add(new OEColumn("type", "Type", BaseFields.varchar(256)));
		return mColumns;
	}

	@Override
	public String getModelName() {
		return "monthly.target";
	}

	@Override
	public String getTableName() {
		// Replaces dots in the model name, so monthly.target becomes the table name
		// monthly_target.
		return getModelName().replace(".", "_");
	}

	@Override
	public boolean IsMaster() {
		return true;
	}
}
