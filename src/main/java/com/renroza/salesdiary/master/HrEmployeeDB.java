/*
 * Describes master employee records with a name, a work phone and a many-to-one link to a user,
 * and narrows them to the current user's sales team. getEmployees reads team member ids from
 * SalesTeamDB and selects the employees whose user_id is among them. getEmployeeIDs then reduces
 * those rows to their ids.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class HrEmployeeDB extends OEDatabase {
	public HrEmployeeDB(Context mContext) throws Exception {
		super(mContext);
		this.mContext = mContext;
	}

	@Override
	public String getTableName() {
		return "hr_employee";
	}

	@Override
	public String getModelName() {
		return "hr.employees";
	}

	@Override
	public boolean IsMaster() {
		return true;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> columns = new ArrayList<OEColumn>();
		columns.add(new OEColumn("name_related", "Name", BaseFields.varchar(
				64)));
		columns.add(new OEColumn("work_phone", "Phone",
				BaseFields.phone()));
		columns.add(new OEColumn("user_id", "user", BaseFields
				.manyToOne(new ResUsersDB(this.mContext)), 512));
		return columns;
	}
	/**
	 * The ids are joined with ", " between them, so members 4 and 9 give the filter user_id in (4,
	 * 9). When the team has no members, no query runs and an empty list is returned.
	 */
	public List<OEDataRow> getEmployees() throws Exception {
		List<OEDataRow> employees = new ArrayList<OEDataRow>();
		SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
		String user_ids = "";
		List<OEDataRow> users = salesTeamDB.getMyTeamMembers();
		for (OEDataRow row : users) {
			if(user_ids.length()==0)
				user_ids += row.getInt("id");
			else
				user_ids += ", "+row.getInt("id");

		}

		if(user_ids.length()>0)
			employees = selectRaw("user_id in ("+user_ids+")");
		return employees;
	}
	public List<Integer> getEmployeeIDs()throws Exception{
		List<Integer> employees = new ArrayList<Integer>();
		List<OEDataRow> empRows = getEmployees();
		for(OEDataRow row : empRows){
			employees.add(row.getInt("id"));
		}
		return employees;
	}

}
