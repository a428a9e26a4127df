/*
 * Maps questionnaire profiling results to a local table through the OEDatabase base class,
 * supplying its model name, table name, grouping key and column set. The columns link each result
 * to its questionnaire, beat activity, service request, asset activity, user, area, task and lead,
 * and reach its answers through a one-to-many on PartnerAnswerDB keyed by result_id.
 * getFilterColumns rebuilds the full column list and keeps the flagged ones. checkMandatory
 * collects a questionnaire's mandatory question ids, then counts the distinct ones answered in one
 * result using raw SQL.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.asset.AssetActivityDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestsDB;
import com.renroza.salesdiary.tasks.TaskActivityDB;
import com.renroza.salesdiary.tasks.TasksDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ResultDB extends OEDatabase {
    /**
     * Kept so getModelColumns can build the related database helpers, which all need a Context.
     */
    Context mContext = null;


    public ResultDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "crm_profiling.results";
    }

    @Override
    public String getTableName() {
        return "crm_profiling_result";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String DefaultGroupKey() {
        return "status";
    }
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("completion_date", "Completion date", BaseFields.datetime()));
        // Every call builds a fresh helper instance for each related model.
        cols.add(new OEColumn("questionnaire_id", "Questionnaire", BaseFields.manyToOne(new QuestionnaireDB(mContext))));
        cols.add(new OEColumn("activity_id", "Beat Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext)), 1024));
        cols.add(new OEColumn("partner_id", "Partner", BaseFields.integer(), 1024));
        cols.add(new OEColumn("partner_asset_id", "Asset", BaseFields.integer(), 1024));
        cols.add(new OEColumn("service_id", "Service", BaseFields.manyToOne(new ServiceRequestsDB(mContext)), 1024));
        cols.add(new OEColumn("asset_activity_id", "Asset Activity", BaseFields.manyToOne(new AssetActivityDB(mContext)), 1024));
        cols.add(new OEColumn("user_id", "User", BaseFields.manyToOne(new ResUsersDB(mContext))));
        cols.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(mContext)), 1024));
        cols.add(new OEColumn("task_activity_id", "Task Activity", BaseFields.manyToOne(new TaskActivityDB(mContext)), 1024));
        cols.add(new OEColumn("task_id", "Task", BaseFields.manyToOne(new TasksDB(mContext)), 1024));
        cols.add(new OEColumn("lead_id", "Task", BaseFields.manyToOne(new LeadsDB(mContext)), 1024));
        cols.add(new OEColumn("score", "Score", BaseFields.numeric(), 1024));
        cols.add(new OEColumn("answers_ids", "Answers", BaseFields.oneToMany(new PartnerAnswerDB(mContext), "result_id")));
        cols.add(new OEColumn("customer_name", "customer_name", BaseFields.varchar(256)));
        cols.add(new OEColumn("name", "name", BaseFields.varchar(256)));
        cols.add(new OEColumn("customer_mobile", "customer_mobile", BaseFields.varchar(256)));
        cols.add(new OEColumn("status","Status",BaseFields.varchar(256)));
        return cols;
    }


    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        List<OEColumn> filterCols = new ArrayList<OEColumn>();
        // Builds the full column list again, so each call also constructs new related helpers.
        List<OEColumn> cols = getModelColumns();

        for (OEColumn oeColumn : cols) {
            if (oeColumn.isFilter()) {
                filterCols.add(oeColumn);
            }
        }
        return filterCols;
    }

    // Returns how many mandatory questions of the result's questionnaire are still unanswered.
    public static int checkMandatory(Context con, List<OEDataRow> result) throws Exception {

        QuestionDB question = new QuestionDB(con);
        // Only the first row's questionnaire is used, so the list must hold at least one row. A
        // question counts when its mandatory and active flags hold the text 'true', its note is
        // not 'child', and profile_questionnaire_quest_rel links it to that questionnaire.
        List<OEDataRow> questions = question.selectRaw(" mandatory = 'true' and active = 'true'  and note !='child' and id in ( select question from profile_questionnaire_quest_rel where questionnaire = "
                + result.get(0).getM2ORecord("questionnaire_id").getID()+ ") ", " Order by sequence ");
        // Joins the ids with commas for the SQL IN list; for example, ids 4, 7 and 9 become
        // "4,7,9".
        String question_ids = "";
        for (OEDataRow question_id:questions) {
            if(question_ids.equalsIgnoreCase(""))
                question_ids=question_id.getString("id");
            else
                question_ids+=","+question_id.getString("id");
        }
        // Counting distinct question_id means several answers to one question count once. For
        // example, answers to questions 4, 4 and 9 give ans_count 2, so with three mandatory
        // questions the method returns 1.
        String query= "select coalesce(r.id,0) as result_id, count(distinct pa.question_id) ans_count from partner_profiling_answers pa " +
                " inner join crm_profiling_result r ON pa.result_id = r.id where r.id = "+result.get(0).getInt("id")+" and pa.question_id in ("+question_ids+")";
        PartnerAnswerDB ans = new PartnerAnswerDB(con);
        Cursor cEventList = ans.RawQuery(query);
        int answered_count=0;
        if (cEventList.moveToFirst()) {
            do {
                // The aggregate has no GROUP BY, so the loop sees one row. A value read as the
                // text "null" leaves the count at 0.
                answered_count =  (cEventList.getString(cEventList.getColumnIndex("ans_count")).equalsIgnoreCase("null"))?answered_count:cEventList.getInt(cEventList.getColumnIndex("ans_count"));

            } while (cEventList.moveToNext());
        }
        cEventList.close();
        // Equal counts return 0; otherwise the difference is the number of unanswered mandatory
        // questions.
        if(questions.size()==answered_count)
            return 0;
        else
            return questions.size()-answered_count;
    }
}
