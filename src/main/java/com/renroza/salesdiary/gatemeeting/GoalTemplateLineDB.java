/*
 * Declares the local table goal_template_line for the model goal.template.lines. Each row holds a
 * name, an integer sequence, a type taken from a fixed list of coded choices, and a many-to-one
 * link to a goal template. It also reports false from AllowAddNew.
 */
package com.renroza.salesdiary.gatemeeting;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class GoalTemplateLineDB extends  OEDatabase {
    public GoalTemplateLineDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "goal.template.lines";
    }

    @Override
    public String getTableName() {
        return "goal_template_line";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception{
        // A new list is built on every call, so calling this again replaces the columns rather
        // than adding to them.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("sequence","Sequence", BaseFields.integer(0)));
        // There are nine choices, each given as a code and a label, for example "fss" with the
        // label "Fss Target".
        List<SpinnerObject> types = new ArrayList<>();
        types.add(new SpinnerObject("gap","Gap"));
        types.add(new SpinnerObject("key_outlet","Key Outlet"));
        types.add(new SpinnerObject("key_outlet_sales","Key Outlet Sales"));
        types.add(new SpinnerObject("productive_call","Productive Call"));
        types.add(new SpinnerObject("fss","Fss Target"));
        types.add(new SpinnerObject("mss","Mss Target"));
        types.add(new SpinnerObject("category","Category"));
        types.add(new SpinnerObject("issue","Issue in Beat"));
        types.add(new SpinnerObject("outlet_target","Outlet Target"));
        mColumns.add(new OEColumn("type","Type",BaseFields.Selection(types)));
        // The linked GoalTemplateDB is built with mContext, which is inherited from OEDatabase and
        // must already be set when the columns are built.
        mColumns.add(new OEColumn("goal_tmpl_id","Goal Template ID", BaseFields.manyToOne(new GoalTemplateDB(mContext))));
        return mColumns;
    }
}
