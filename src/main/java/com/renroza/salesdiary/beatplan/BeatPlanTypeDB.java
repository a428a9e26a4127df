/*
 * Maps the local beat_plan_type table to the beat.plan.types server model, with name, description,
 * category and active columns. AllowAddNew returns false.
 */
package com.renroza.salesdiary.beatplan;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class BeatPlanTypeDB extends OEDatabase {

	public BeatPlanTypeDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getTableName() {
		return "beat_plan_type";
	}

	@Override
	public String getModelName() {
		return "beat.plan.types";
	}

	/**
	 * Builds a new list on each call and stores it in the inherited mColumns field before
	 * returning it. name holds at most 50 characters; description and category hold at most 150.
	 */
	@Override
	public List<OEColumn> getModelColumns() {
		mColumns = new ArrayList<OEColumn>();
		mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 4));
		mColumns.add(new OEColumn("description", "Description", BaseFields.varchar(150)));
		mColumns.add(new OEColumn("category", "Category", BaseFields.varchar(150)));
		mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
		return mColumns;
	}

	@Override
	public boolean AllowAddNew() {
		return false;
	}

}
