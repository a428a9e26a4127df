/*
 * Describes partner_inspection_lines, the per-question answer rows of an inspection, synced as
 * partner.inspection.lines. Each line links by many-to-one to its parent inspection, the chosen
 * answer, the retailer, the question, the questionnaire and the user, and carries free remarks of
 * up to 50 characters. The parent's inspection_line_ids column is resolved through this table's
 * inspection_id, and the list screen reads question_id and answer_id here to fetch display names.
 */
package com.renroza.salesdiary.PartnerInspection;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class PartnerInspectionLinesDB extends OEDatabase {
    Context mContext;

    public PartnerInspectionLinesDB(Context context) throws Exception {
        super(context);
        mContext =  context;
    }

    @Override
    public String getTableName() {
        return "partner_inspection_lines";
    }


    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        // This key ties the line to its PartnerInspectionDB row; the list screen filters on it
        // with raw SQL.
        cols.add(new OEColumn("inspection_id",  "Inspection",
                BaseFields.manyToOne(new PartnerInspectionDB(mContext))));
        cols.add(new OEColumn("answer_id", "Answers",
                BaseFields.manyToOne(new SaleInspectionAnswerDB(mContext))));
        cols.add(new OEColumn("partner_id", "Partner",
                BaseFields.manyToOne(new RetailerDB(mContext))));
        cols.add(new OEColumn("question_id", "Question",
                BaseFields.manyToOne(new SaleInspectionQuestionDB(mContext))));
        cols.add(new OEColumn("questionnaire_id", "Question",
                BaseFields.manyToOne(new SaleInspectionQuestionnareDB(mContext))));
        cols.add(new OEColumn("user_id", "SalesPerson",
                BaseFields.manyToOne(new ResUsersDB(mContext))));
        cols.add(new OEColumn("remarks", "Remarks",
                BaseFields.varchar(50)));

        return cols;
    }


    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        List<OEColumn> cols =  new ArrayList<OEColumn>();
        for (OEColumn col: getModelColumns()){
            if (col.isFilter()){
                cols.add(col);
            }
        }
        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        // Grouping by questionnaire keeps the lines of one questionnaire together.
        return "questionnaire_id";
    }


    @Override
    public String getModelName() {
        return "partner.inspection.lines";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }
}
