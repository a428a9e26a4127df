package com.renroza.salesdiary.target_master;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store for the "target.lines" model: the sub-target lines of a target_master row. A line
 * targets one resource (a product for 'Focus Product' and 'Reach Product', a beat plan for 'Beat
 * Revenue' and 'Beat Visit'); TargetMasterDB recomputes achievement and planned from local data.
 */
public class TargetLinesDB extends OEDatabase {

    public TargetLinesDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {

        return "target.lines";
    }

    @Override
    public String getTableName() {

        return "target_lines";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();

        cols.add(new OEColumn("master_id", "Target Master", BaseFields.manyToOne(new TargetMasterDB(mContext))));
        cols.add(new OEColumn("resource_id", "Resource", BaseFields.integer()));
        cols.add(new OEColumn("target_type", "Target Type", BaseFields.varchar(64)));
        cols.add(new OEColumn("measure_type", "Measure Type", BaseFields.varchar(64)));
        cols.add(new OEColumn("group_name", "Group", BaseFields.varchar(128)));
        cols.add(new OEColumn("target", "Target", BaseFields.numeric()));
        cols.add(new OEColumn("planned", "Planned", BaseFields.numeric()));
        cols.add(new OEColumn("achievement", "Achievement", BaseFields.numeric()));
        cols.add(new OEColumn("write_date", "Last Update Time", BaseFields.datetime()));

        return cols;
    }
}
