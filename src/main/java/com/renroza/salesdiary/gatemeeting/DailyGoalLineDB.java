/*
 * Stores the lines of a daily goal locally under the server model "daily.goal.lines" in table
 * daily_goal_line. Each line points to its parent goal and to a product category, carries an
 * integer target and achievement, a note and two flags, and is classified by one of eight type
 * keys. AllowAddNew returns false. The sync service rewrites goal_id on these rows when a parent
 * goal's temporary local id is replaced by the server id.
 */
package com.renroza.salesdiary.gatemeeting;

import android.content.Context;

import com.renroza.salesdiary.master.ProductCatagoryDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class DailyGoalLineDB extends OEDatabase {

	public DailyGoalLineDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getModelName() {
		return "daily.goal.lines";
	}

	@Override
	public String getTableName() {
		return "daily_goal_line";
	}

	@Override
	public boolean AllowAddNew() {
		return false;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		mColumns = new ArrayList<OEColumn>();
		// This is the link to the parent daily goal. GateMeetingService rewrites it from a
		// negative local id to the server id after the goal is pushed.
		mColumns.add(new OEColumn("goal_id", "goal ID", BaseFields
				.manyToOne(new DailyGoalDB(mContext))));
		mColumns.add(new OEColumn("categ_id", "product category ID", BaseFields
				.manyToOne(new ProductCatagoryDB(mContext)),
				1024));
		mColumns.add(new OEColumn("name", "Name", BaseFields
				.varchar(256)));
		// Target and achievement are integers. GoalCategoryListAdapter divides achievement by
		// target to draw each category's progress bar.
		mColumns.add(new OEColumn("target", "Target", BaseFields.integer()));
		mColumns
				.add(new OEColumn("achievement", "Achievement", BaseFields.integer()));
		mColumns.add(new OEColumn("note", "Note", BaseFields.text(),
				2));
		// Both flags default to false when a row omits them.
		mColumns.add(new OEColumn("is_checked", "Is checked", BaseFields.bool(false) ));
		mColumns.add(new OEColumn("completed", "Completed", BaseFields.bool(false) ));

		// Type keys are what get stored. The labels are only what the spinner displays.
		List<SpinnerObject> typeSO = new ArrayList<>();
		typeSO.add(new SpinnerObject("gap","Gap"));
		typeSO.add(new SpinnerObject("key_outlet","key outlet"));
		typeSO.add(new SpinnerObject("productive_call","productive call"));
		typeSO.add(new SpinnerObject("fss","fss target"));
		typeSO.add(new SpinnerObject("mss","mss target"));
		typeSO.add(new SpinnerObject("category","Category"));
		typeSO.add(new SpinnerObject("issue","Issue in Beat"));
		typeSO.add(new SpinnerObject("outlet_target","Outlet Target"));

		mColumns.add(new OEColumn("type", "Type", BaseFields.Selection(typeSO)));

		return mColumns;
	}
}
