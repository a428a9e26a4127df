/*
 * Declares the local table and server model for training topics. Each topic holds a name and a
 * one-to-many list of ContentDB rows linked back through their topic_id.
 */
package com.renroza.salesdiary.training;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class TopicDB extends OEDatabase {
	Context mContext = null;

	public TopicDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	@Override
	public String getModelName() {
		return "training.topic";
	}

	@Override
	public boolean IsMaster() {
		return true;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> cols = new ArrayList<OEColumn>();
		cols.add(new OEColumn("name", "Name", BaseFields.varchar(50),8));
		cols.add(new OEColumn("content_ids", "Contents", BaseFields.oneToMany(new ContentDB
				(mContext),"topic_id")));
		return cols;
	}

	@Override
	public List<OEColumn> getFilterColumns() throws Exception {
		List<OEColumn> cols = new ArrayList<OEColumn>();
		// Rebuilds the full column list on each call, including a new ContentDB, and keeps only
		// the columns marked as filters.
		for (OEColumn col : getModelColumns()) {
			if(col.isFilter()){
				cols.add(col);
			}
		}
		return cols;
	}

	@Override
	public String DefaultGroupKey() {
		return "topic_id";
	}

}
