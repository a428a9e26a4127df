/*
 * Describes the sale_inspection_answer table, synced as sale_inspection.answers, which holds the
 * answer choices offered for each question. Each answer carries its text and a many-to-one
 * question_id, which the question table's answers_ids one-to-many is matched against. The service
 * pulls this table in full, and the list screen reads name to show the chosen answers.
 */
package com.renroza.salesdiary.PartnerInspection;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class SaleInspectionAnswerDB extends OEDatabase {
    Context mContext;


    public SaleInspectionAnswerDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getTableName() {
        return "sale_inspection_answer";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("name", "Answer",
                BaseFields.varchar(50), 8));
        cols.add(new OEColumn("question_id", "Questions",
                BaseFields.manyToOne(new SaleInspectionQuestionDB(mContext))));


        return cols;

    }


    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        // Keeps only filter-flagged columns, rebuilt from a fresh column list on each call.
        for (OEColumn col : getModelColumns()) {
            if (col.isFilter()) {
                cols.add(col);
            }
        }
        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        return "name";
    }


    @Override
    public String getModelName() {
        return "sale_inspection.answers";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }
}
