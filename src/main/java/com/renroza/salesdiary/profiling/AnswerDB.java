/*
 * Defines the database model for profiling answer choices, stored in the crm_profiling_answer
 * table under the model name crm.profiling.answers. Each answer has a name of up to 50 characters,
 * a many-to-one link to a question row and a numeric score. The filter columns are taken from the
 * model columns on each call, keeping only those whose isFilter flag is set.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class AnswerDB extends OEDatabase {
    Context mContext;

    public AnswerDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String DefaultGroupKey() {
        return null;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(50), 8));
        // A new QuestionDB is built from mContext each time the column list is requested, so the
        // link always targets the question model.
        cols.add(new OEColumn("question_id", "Question", BaseFields.manyToOne(new QuestionDB(mContext))));
        cols.add(new OEColumn("score", "Score", BaseFields.numeric()));
        return cols;
    }

    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        // The full model column list is rebuilt here, so adding a column with its filter flag set
        // in getModelColumns makes it a filter column with no other change.
        for (OEColumn col : getModelColumns()) {
            if (col.isFilter()) cols.add(col);
        }
        return cols;
    }

    @Override
    public String getModelName() {
        return "crm.profiling.answers";
    }

    @Override
    public String getTableName() {
        return "crm_profiling_answer";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

}
