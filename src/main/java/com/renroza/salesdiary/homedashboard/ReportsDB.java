/*
 * Defines the local report table that caches server report JSON. Each row holds a type label, a
 * last_updated time, the JSON text in analysis_data and a res_id integer. The report activities
 * insert rows with create and read them back by type and last_updated.
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ReportsDB extends OEDatabase {
    public ReportsDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    @Override
    public String getTableName() {
        return "report";
    }

    @Override
    public String getModelName() {
        return "analysis";
    }

    @Override
    public String DefaultGroupKey() {
        return "last_updated";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Builds a fresh column list on each call. type is capped at varchar(20), which fits the
        // product_data and program_type labels the activities write.
        this.mColumns = new ArrayList<>();
        this.mColumns.add(new OEColumn("type", "Analysis Type", BaseFields.varchar(20)));
        this.mColumns.add(new OEColumn("res_id", "Resource ID", BaseFields.integer()));
        this.mColumns.add(new OEColumn("last_updated", "Last Updated Time", BaseFields.datetime()));
        this.mColumns.add(new OEColumn("analysis_data", "Analysis Data", BaseFields.text()));
        return this.mColumns;
    }
}
