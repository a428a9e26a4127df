/*
 * Maps the local beat_plan_route_points table to the beat.plan.route.points model. Each row links
 * to a beat plan and holds latitude, longitude and a stop_point flag.
 */
package com.renroza.salesdiary.beatplan;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class BeatRoutePointDB extends OEDatabase {

    public BeatRoutePointDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "beat_plan_route_points";
    }

    @Override
    public String getModelName() {
        return "beat.plan.route.points";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();

        // A BeatPlanDB built from the inherited mContext is the target of the many-to-one
        // beat_plan_id column. The override declares throws Exception, so a failure while building
        // it reaches the caller.
        BeatPlanDB beatPlanDB = new BeatPlanDB(mContext);
        mColumns.add(new OEColumn("beat_plan_id", "Beat Plan", BaseFields.manyToOne(beatPlanDB), 2));

        mColumns.add(new OEColumn("latitude", "Latitude", BaseFields.numeric()));

        mColumns.add(new OEColumn("longitude", "Longitude", BaseFields.numeric()));

        mColumns.add(new OEColumn("stop_point", "Stop Point", BaseFields.bool()));

        return mColumns;
    }

}
