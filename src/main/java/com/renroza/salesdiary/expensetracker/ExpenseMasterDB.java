/*
 * Describes the "expense.masters" model stored in the expense_master table. Its columns include
 * many-to-one links to a user, a beat schedule, a beat plan and a travel type, numeric totals for
 * claims and approvals, and a state chosen from new, pending or settled. New records may not be
 * added through this model.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;

import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatTravelTypeDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class ExpenseMasterDB extends OEDatabase {

    public ExpenseMasterDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Each call builds a fresh column list and creates new ResUsersDB, BeatScheduleDB,
        // BeatPlanDB and BeatTravelTypeDB instances for the links.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(128), 4));
        mColumns.add(new OEColumn("user_id", "User ID", BaseFields.manyToOne(new ResUsersDB(mContext)), 512));
        mColumns.add(new OEColumn("expense_date", "Expense Date", BaseFields.datetime(), 6));
        mColumns.add(new OEColumn("schedule_id", "Schedule", BaseFields.manyToOne(new BeatScheduleDB(mContext)), 1024));
        mColumns.add(new OEColumn("beat_id", "Beat Schedule", BaseFields.manyToOne(new BeatPlanDB(mContext)), 1024));
        mColumns.add(new OEColumn("total_claim", "Total Claim Value", BaseFields.numeric()));
        mColumns.add(new OEColumn("travel_type_id", "Beat Travel Type", BaseFields.manyToOne(new BeatTravelTypeDB(mContext)), 1536));
        mColumns.add(new OEColumn("total_approved", "Total Approved", BaseFields.numeric()));
        // Each SpinnerObject pairs a stored value with its display label, for example "pending"
        // with "Pending".
        List<SpinnerObject> listitem = new ArrayList<SpinnerObject>();
        listitem.add(new SpinnerObject("new", "New"));
        listitem.add(new SpinnerObject("pending", "Pending"));
        listitem.add(new SpinnerObject("settled", "Settled"));

        // The state column accepts only the three values listed above.
        mColumns.add(new OEColumn("state", "State", BaseFields.Selection(listitem), 64));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(128)));
        mColumns.add(new OEColumn("class_type", "Class Type", BaseFields.varchar(12)));
        return mColumns;
    }

    @Override
    public String getModelName() {
        return "expense.masters";
    }

    @Override
    public String getTableName() {
        return "expense_master";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }
}
