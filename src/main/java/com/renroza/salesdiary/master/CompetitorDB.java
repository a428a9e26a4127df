/*
 * Maps the local res_competitor table to the server model res.competitor with two text columns,
 * name and code, each up to 150 characters. The column list is rebuilt into the inherited mColumns
 * on each call.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class CompetitorDB extends OEDatabase {
	public CompetitorDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getTableName() {
		return "res_competitor";
	}

	@Override
	public String getModelName() {
		return "res.competitor";
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		mColumns = new ArrayList<OEColumn>();
		mColumns.add(new OEColumn("name", "Sequence", BaseFields
				.varchar(150)));
		mColumns.add(new OEColumn("code", "Sequence", BaseFields
				.varchar(150)));
		return mColumns;
	}
}
