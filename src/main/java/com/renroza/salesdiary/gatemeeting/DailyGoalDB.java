/*
 * Stores daily goals locally under the server model "daily.goals" in table daily_goal. Each goal
 * has a name, a date, the user it belongs to, a goal template, who last updated it and when, and a
 * status. The list groups goals by status, and AllowAddNew returns false. getGoalIDS reads every
 * stored goal and collects its id, and the sync service uses those ids to decide which goal lines
 * to pull from the server.
 */
package com.renroza.salesdiary.gatemeeting;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DailyGoalDB extends OEDatabase {

	public DailyGoalDB(Context Context) throws Exception {
		super(Context);
	}

	@Override
	public String getModelName() {
		return "daily.goals";
	}

	@Override
	public String getTableName() {
		return "daily_goal";
	}

	@Override
	public String DefaultGroupKey() {
		return "status";
	}

	@Override
	public boolean AllowAddNew() {
		return false;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		// A fresh column list is built on every call. Each many-to-one column gets its own new
		// ResUsersDB or GoalTemplateDB instance, created with this instance's context.
		mColumns = new ArrayList<OEColumn>();
		mColumns.add(new OEColumn("name", "Name", BaseFields
				.varchar(256)));
		mColumns.add(new OEColumn("date", "Date", BaseFields.date(),
				8));
		mColumns.add(new OEColumn("user_id", "user ids", BaseFields
				.manyToOne(new ResUsersDB(mContext))));
		mColumns.add(new OEColumn("goal_tmpl_id", "goal template ids", BaseFields
				.manyToOne(new GoalTemplateDB(mContext))));
		mColumns.add(new OEColumn("last_updated_by", "Last Updated By",
				BaseFields.manyToOne(new ResUsersDB(mContext))));
		mColumns.add(new OEColumn("last_updated_time", "Last Updated Time",
				BaseFields.varchar(50)));

		// Status stores the key, such as "pending", and the spinner shows the label. The team list
		// matches these keys to pick its icon and colour.
		List<SpinnerObject> statusSO = new ArrayList<>();
		statusSO.add(new SpinnerObject("not_started","Not Started"));
		statusSO.add(new SpinnerObject("pending","Pending"));
		statusSO.add(new SpinnerObject("approved","Approved"));
		mColumns.add(new OEColumn("status","Status",BaseFields.Selection(statusSO)));
		return mColumns;
	}

	public List<Integer> getGoalIDS(){
		List<Integer> goalIDS = new ArrayList<>();
		try {
			// A new DailyGoalDB is opened and select() runs with no filter, so every row in the
			// table is read. If an exception occurs, it is printed, and the ids collected up to
			// that point are still returned. An empty list can therefore mean an empty table or a
			// failure before the first row.
			Iterator<OEDataRow> dataRow = new DailyGoalDB(mContext).select().iterator();
			while (dataRow.hasNext()) {
				OEDataRow row = dataRow.next();
				goalIDS.add(row.getInt("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return goalIDS;
	}
}
