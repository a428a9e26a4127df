/*
 * Local table definition for per-member report rows, grouped by team. The column list links each
 * row to a user and a sales team through many-to-one references and stores the report period as
 * start and end datetimes. It also holds integer and numeric figures for targets, achievements,
 * visits, counts, attendance and focus products under short column names. DefaultGroupKey names
 * team_id as the grouping column.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class MemberReportDB extends OEDatabase {
    /**
     * Kept because getModelColumns needs a context to build the ResUsersDB and SalesTeamDB
     * definitions that the references point to.
     */
    Context mContext;

    public MemberReportDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    @Override
    public String getTableName() {
        return "member_reports";
    }

    @Override
    public String getModelName() {
        // This model name is members.reports, unlike member.reports in CollectionAnalysisDB, so
        // the two tables name different server models.
        return "members.reports";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> mColumn = new ArrayList<>();
        // Every call to getModelColumns constructs new ResUsersDB and SalesTeamDB instances for
        // these references. An exception from either constructor propagates through the method's
        // throws clause.
        mColumn.add(new OEColumn("member_id", "Team Member Id", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumn.add(new OEColumn("team_id", "Team Id", BaseFields.manyToOne(new SalesTeamDB(mContext))));
        mColumn.add(new OEColumn("frequency", "Frequency", BaseFields.varchar(10)));
        mColumn.add(new OEColumn("start_date", "Start Date", BaseFields.datetime()));
        mColumn.add(new OEColumn("end_date", "End Date", BaseFields.datetime()));
        // The count, target and achievement columns from here are integer; most quantity and
        // reporting-unit columns further down switch to numeric so they can hold fractional
        // values.
        mColumn.add(new OEColumn("st", "Planned Secondary Target", BaseFields.integer()));
        mColumn.add(new OEColumn("sa", "Secondary Achievement", BaseFields.integer()));
        mColumn.add(new OEColumn("pt", "Primary Target", BaseFields.integer()));
        mColumn.add(new OEColumn("pa", "Primary Achievement", BaseFields.integer()));
        mColumn.add(new OEColumn("sd", "Schedule Days", BaseFields.integer()));
        mColumn.add(new OEColumn("vc", "Visited Count", BaseFields.integer()));
        mColumn.add(new OEColumn("tc", "Retailer Count", BaseFields.integer()));
        mColumn.add(new OEColumn("bc", "Beat Count", BaseFields.integer()));
        mColumn.add(new OEColumn("dc", "Distributor Count", BaseFields.integer()));
        mColumn.add(new OEColumn("nrc", "New Retailer Count", BaseFields.integer()));
        mColumn.add(new OEColumn("gcc", "gcc", BaseFields.integer()));
        mColumn.add(new OEColumn("present", "present", BaseFields.integer()));
        mColumn.add(new OEColumn("leave", "leave", BaseFields.integer()));
        mColumn.add(new OEColumn("absent", "absent", BaseFields.integer()));
        mColumn.add(new OEColumn("weekly_off", "weekly_off", BaseFields.integer()));
        mColumn.add(new OEColumn("total_working_days", "total_working_days", BaseFields.integer()));
        mColumn.add(new OEColumn("src", "Scheduled Retailer Count", BaseFields.integer()));
        mColumn.add(new OEColumn("pc", "Productive Call", BaseFields.integer()));
        mColumn.add(new OEColumn("nv", "Not Visited", BaseFields.integer()));
        mColumn.add(new OEColumn("sq", "Scheduled Qty", BaseFields.integer()));
        mColumn.add(new OEColumn("uo", "Unsheduled Order", BaseFields.integer()));
        // uoq is numeric while its neighbours sq and uo are integer, so unscheduled quantity may
        // be fractional where scheduled quantity is a whole number.
        mColumn.add(new OEColumn("uoq", "Unscheduled Qty", BaseFields.numeric()));
        mColumn.add(new OEColumn("focus_target", "Focus Target", BaseFields.integer()));
        mColumn.add(new OEColumn("focus_achieved_value", "Focus Achieved Value", BaseFields.integer()));
        mColumn.add(new OEColumn("focus_achieved_qty", "Focus Achieved Qty", BaseFields.integer()));
        // The rest of the columns are numeric, including every target from mt onward, unlike the
        // integer st and pt targets above.
        mColumn.add(new OEColumn("ruq", "Reporting UOM Quantity", BaseFields.numeric()));
        mColumn.add(new OEColumn("usruq", "Unscheduled Reporting UOM Quantity", BaseFields.numeric()));
        mColumn.add(new OEColumn("faruq", "Focus Achieved RUQ", BaseFields.numeric()));
        mColumn.add(new OEColumn("ftruq", "Focus Target RUQ", BaseFields.numeric()));
        mColumn.add(new OEColumn("mt", "Monthly Target", BaseFields.numeric()));
        mColumn.add(new OEColumn("tertiary_target", "Tertiary Target", BaseFields.numeric()));
        mColumn.add(new OEColumn("tertiary_ach", "Tertiary Achieved", BaseFields.numeric()));
        // secondary_target is a numeric column kept separate from the integer st planned target
        // defined earlier.
        mColumn.add(new OEColumn("secondary_target", "Actual Secondary Target", BaseFields.numeric()));
        return mColumn;
    }

    @Override
    public String DefaultGroupKey() {
        return "team_id";
    }
}
