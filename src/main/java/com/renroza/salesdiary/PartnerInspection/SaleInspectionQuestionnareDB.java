/*
 * Describes the local table for the sale inspection questionnaires model. It has a name, a
 * description and a many-to-many link to questions through inspection_questionnaire_quest_rel,
 * whose questionnaire and question columns hold the two sides. The filter columns are the model
 * columns that report themselves as filters, and the table is marked as master data.
 */
package com.renroza.salesdiary.PartnerInspection;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class SaleInspectionQuestionnareDB extends OEDatabase {
    /**
     * Kept so that getModelColumns can build the question table object for the many-to-many
     * column.
     */
    Context mContext;

    public SaleInspectionQuestionnareDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("name","Questionnaire", BaseFields.varchar(50), 8));
        cols.add(new OEColumn("description","Description", BaseFields.text()));
        cols.add(new OEColumn("questions_ids","Questions",BaseFields.manyToMany(new SaleInspectionQuestionDB(mContext),"inspection_questionnaire_quest_rel",
                "questionnaire","question"),64));
        return cols;
    }

    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        List<OEColumn> filters = new ArrayList<OEColumn>();
        for (OEColumn c : getModelColumns()) {
            if (c.isFilter()) {
                filters.add(c);
            }
        }
        return filters;
    }

    @Override
    public String DefaultGroupKey() {
        return "";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "sale_inspection.questionnaires";
    }

    @Override
    public String getTableName() {
        return "sale_inspection_questionnaire";
    }
}
