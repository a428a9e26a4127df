/*
 * Describes the local daily goal table mirrored from the server model: it lists the table's
 * columns and collects the ids of stored goals. Each call to getModelColumns rebuilds the
 * inherited mColumns. The columns include manyToOne links to users and goal templates and a
 * five-value status selection, which DefaultGroupKey names. The sync service reads getGoalIDS to
 * decide which goal lines to download. AllowAddNew returns false.
 */
package com.renroza.salesdiary.daily_goal;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class DailyGoalDB extends OEDatabase {
    public DailyGoalDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Collects the id of every row that select returns, in order. Any exception is printed and the
     * ids gathered so far are returned, so a failure gives a partial or empty list rather than
     * null.
     */
    public List<Integer> getGoalIDS() {
        List<Integer> goal_ids = new ArrayList<Integer>();
        try {
            DailyGoalDB dailyGoalDB = new DailyGoalDB(mContext);
            List<OEDataRow> records = dailyGoalDB.select();

            for (OEDataRow rec : records) {
                goal_ids.add(rec.getInt("id"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return goal_ids;
    }

    @Override
    public String getModelName() {
        return "daily.goals";
    }

    @Override
    public String getTableName() {
        return "daily_goal";
    }

    @Override
    public String DefaultGroupKey() {
        return "status";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("date", "Date", BaseFields.date(), 8));
        mColumns.add(new OEColumn("user_id", "user ids", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("goal_tmpl_id", "goal template ids", BaseFields.manyToOne(new GoalTemplateDB(mContext))));
        mColumns.add(new OEColumn("last_updated_by", "Last Updated By", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("last_updated_time", "Last Updated Time", BaseFields.varchar(50)));

        // The first string of each pair is the value the status column stores; the second is its
        // display label.
        List<SpinnerObject> selectionList = new ArrayList<SpinnerObject>();
        selectionList.add(new SpinnerObject("not_started", "Not Started"));
        selectionList.add(new SpinnerObject("pending", "Pending"));
        selectionList.add(new SpinnerObject("approved", "Approved"));
        selectionList.add(new SpinnerObject("completed", "Completed"));
        selectionList.add(new SpinnerObject("settled", "Settled"));

        mColumns.add(new OEColumn("status", "Status", BaseFields.Selection(selectionList)));

        mColumns.add(new OEColumn("next_action", "Next Action", BaseFields.varchar(500)));
        mColumns.add(new OEColumn("mngr_comment", "Review Comment", BaseFields.varchar(500)));
        mColumns.add(new OEColumn("rating", "rating", BaseFields.numeric()));
        mColumns.add(new OEColumn("mngr_id", "Review Manager ID", BaseFields.integer()));

        return mColumns;
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }
}
