/*
 * Maps the local beat_travel_type table to the beat.travel.types model, with only a name of up to
 * 50 characters and an active flag.
 */
package com.renroza.salesdiary.beatplan;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class BeatTravelTypeDB extends OEDatabase {

	public BeatTravelTypeDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getTableName() {
		return "beat_travel_type";
	}

	@Override
	public String getModelName() {
		return "beat.travel.types";
	}

	@Override
	public List<OEColumn> getModelColumns() {
		mColumns = new ArrayList<OEColumn>();
		mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 4));
		mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
		return mColumns;
	}

	/**
	 * Returns false here, as BeatPlanTypeDB does; BeatRoutePointDB keeps the inherited value.
	 */
	@Override
	public boolean AllowAddNew() {
		return false;
	}

}
