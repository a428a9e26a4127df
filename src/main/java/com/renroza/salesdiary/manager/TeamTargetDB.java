/*
 * Maps the server model "team.totaldistributorvisit" to the local table "team_target". Each row
 * holds a team's target and achieved counts for a week number, a type and a date range, with the
 * team linked through `SalesTeamDB`.
 */
package com.renroza.salesdiary.manager;

import android.content.Context;

import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class TeamTargetDB extends OEDatabase {
    Context mContext;

    public TeamTargetDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "team.totaldistributorvisit";
    }

    @Override
    public String getTableName() {
        return "team_target";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The column list is rebuilt on each call and stored in the inherited `mColumns`,
        // replacing any earlier list.
        mColumns = new ArrayList<>();
        List<SpinnerObject> typeValues = new ArrayList<>();
        typeValues.add(new SpinnerObject("res_partner_type","Outlet Type"));
        typeValues.add(new SpinnerObject("product_category","Product Category"));
        typeValues.add(new SpinnerObject("product_product","SKU"));
        List<SpinnerObject> weekValues = new ArrayList<>();
        // Week keys are stored as quoted text ('1' to '4'), while type keys are plain table names,
        // so week values must be compared with the quotes included.
        weekValues.add(new SpinnerObject("'1'","Week1"));
        weekValues.add(new SpinnerObject("'2'","Week2"));
        weekValues.add(new SpinnerObject("'3'","Week3"));
        weekValues.add(new SpinnerObject("'4'","Week4"));
        mColumns.add(new OEColumn("week", "Week", BaseFields.Selection(weekValues)));
        mColumns.add(new OEColumn("type", "Type", BaseFields.Selection(typeValues)));
        // `team_id` is a many-to-one link whose related model comes from a new `SalesTeamDB` built
        // with the context saved in the constructor.
        mColumns.add(new OEColumn("team_id", "Team ID", BaseFields.manyToOne(new SalesTeamDB(mContext))));
        mColumns.add(new OEColumn("target", "Target", BaseFields.integer(), 4));
        mColumns.add(new OEColumn("achieved", "Achieved", BaseFields.integer()));
        mColumns.add(new OEColumn("from_date", "From Date", BaseFields.datetime(), 4));
        mColumns.add(new OEColumn("to_date", "To Date", BaseFields.datetime(), 4));
        mColumns.add(new OEColumn("resource_id", "Resource ID", BaseFields.integer()));
        mColumns.add(new OEColumn("resource_name", "Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool(), 2));
        return mColumns;
    }

}
