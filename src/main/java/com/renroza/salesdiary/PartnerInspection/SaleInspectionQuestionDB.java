/*
 * Describes the sale_inspection_question table, synced as sale_inspection.questions. A question
 * has its text, a flag for whether remarks are allowed, an integer questionnaire_name, and its
 * answer choices as a one-to-many over SaleInspectionAnswerDB matched on question_id. Answer lines
 * reference questions here, and the list screen reads name as each row's title.
 */
package com.renroza.salesdiary.PartnerInspection;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class SaleInspectionQuestionDB extends OEDatabase {
    Context mContext;


    public SaleInspectionQuestionDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getTableName() {
        return "sale_inspection_question";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("allow_remarks", "Allow Remarks",
                BaseFields.bool(), 8));
        cols.add(new OEColumn("name", "Question",
                BaseFields.varchar(50), 8));
        cols.add(new OEColumn("answers_ids", "Available Answers",
                BaseFields.oneToMany(new SaleInspectionAnswerDB(mContext), "question_id")));
        cols.add(new OEColumn("questionnaire_name", "questionnaire",
                BaseFields.integer(), 1));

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
        // Questions are grouped by the integer questionnaire_name, so questions of one
        // questionnaire sit together.
        return "questionnaire_name";
    }


    @Override
    public String getModelName() {
        return "sale_inspection.questions";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }
}
