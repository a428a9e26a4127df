/*
 * Maps the local crm_profiling_question table to the server model crm.profiling.questions and
 * declares its columns. These include a one-to-many link to answers through their question_id and
 * a many-to-one answer link. ProfilingService pulls these rows by their synced ids and then pulls
 * the matching answers by question id.
 */
package com.renroza.salesdiary.profiling;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class QuestionDB extends OEDatabase {

	/**
	 * Stored so getModelColumns can build AnswerDB instances for the relation columns.
	 */
	Context mContext;

	public QuestionDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	// @formatter:off
	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> cols = new ArrayList<OEColumn>();
		cols.add(new OEColumn("allow_remarks", "Allow Remarks", BaseFields
				.bool(), 8)
		);
		cols.add(new OEColumn("questionnaire_name", "questionnaire",
				BaseFields.integer(), 1));

		cols.add(new OEColumn("category", "category",
				BaseFields.integer(), 1));

		cols.add(new OEColumn("name", "Name", BaseFields.varchar(50),
				8));

		// Answers point back to their question through question_id, the same field
		// ProfilingService filters on when pulling answers.
		cols.add(new OEColumn("answers_ids", "Answers", BaseFields.oneToMany(
				new AnswerDB(mContext), "question_id")));

		cols.add(new OEColumn("type", "Type", BaseFields.varchar(256)));
		cols.add(new OEColumn("note", "Note", BaseFields.varchar(256)));
		cols.add(new OEColumn("section", "Section", BaseFields.varchar(256)));

		cols.add(new OEColumn("comment_label", "comment_label", BaseFields.varchar(256)));
		cols.add(new OEColumn("selection_label", "selection_label", BaseFields.varchar(256)));

		cols.add(new OEColumn("attribute_name", "attribute_name", BaseFields.varchar(256)));
		cols.add(new OEColumn("active", "Active", BaseFields.bool()));
		cols.add(new OEColumn("multianswer", "multianswer", BaseFields.bool()));
		cols.add(new OEColumn("sequence", "sequence", BaseFields.integer()));
		cols.add(new OEColumn("mandatory", "mandatory", BaseFields.bool()));
		cols.add(new OEColumn("tagging_type", "Tagging Type", BaseFields.varchar(64)));
		cols.add(new OEColumn("resource_name", "Resource Name", BaseFields.varchar(64)));
		cols.add(new OEColumn("resource_id", "resource_id", BaseFields.integer()));
		cols.add(new OEColumn("config_json", "config json", BaseFields.json()));

		cols.add(new OEColumn("answer_id", "Answer", BaseFields.manyToOne(
				new AnswerDB(mContext))));
		return cols;
	}
	// @formatter:on

	@Override
	public List<OEColumn> getFilterColumns() throws Exception {
		List<OEColumn> filterCols = new ArrayList<OEColumn>();

		// The full column list is rebuilt on every call, and only the columns flagged by isFilter
		// are kept.
		for (OEColumn col : getModelColumns()) {
			if (col.isFilter())
				filterCols.add(col);
		}
		return filterCols;
	}

	@Override
	public String DefaultGroupKey() {
		return null;
	}

	@Override
	public boolean IsMaster() {
		return true;
	}

	@Override
	public String getModelName() {
		return "crm.profiling.questions";
	}

	@Override
	public String getTableName() {
		return "crm_profiling_question";
	}

}
