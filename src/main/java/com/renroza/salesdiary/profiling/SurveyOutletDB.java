/*
 * Declares the local table survey_outlet, with model name survey.outlet, whose rows link a
 * questionnaire to a retailer through two many-to-one columns that the OEDatabase base reads from
 * getModelColumns.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;

import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class SurveyOutletDB extends OEDatabase {
    public SurveyOutletDB(Context context) throws Exception {
        super(context);

    }
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> columns = new ArrayList<OEColumn>();
        // survey_id points at QuestionnaireDB rows and outlet_id at RetailerDB rows.
        columns.add(new OEColumn("survey_id", "Questionnaire", BaseFields.manyToOne(new QuestionnaireDB(mContext))));
        columns.add(new OEColumn("outlet_id", "Retailer", BaseFields.manyToOne(new RetailerDB(mContext))));
        return columns;
    }
    @Override
    public String getModelName() {
        return "survey.outlet";
    }
    @Override
    public String getTableName() {
        return "survey_outlet";
    }
}
