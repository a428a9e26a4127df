/*
 * Describes the local table for survey brands and the server model it mirrors, with a name column
 * and a company column, each a 40-character varchar.
 */
package com.renroza.salesdiary.surveyproduct;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class SurveyBrandDB extends OEDatabase {
	Context mContext = null;

	public SurveyBrandDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	@Override
	public List<OEColumn> getModelColumns() {
		// Rebuilds the list on each call and replaces mColumns with it.
		mColumns = new ArrayList<OEColumn>();

		mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(40)));
		mColumns.add(new OEColumn("company_id", "Company Name", BaseFields
				.varchar(40)));
		return mColumns;
	}

	@Override
	public List<OEColumn> getFilterColumns() {
		List<OEColumn> filtercolumns = new ArrayList<OEColumn>();
		// Filters a freshly built column list by isFilter and keeps the original column order.
		for (OEColumn col : getModelColumns()) {
			if (col.isFilter()) {
				filtercolumns.add(col);
			}
		}
		return filtercolumns;
	}

	@Override
	public String getModelName() {
		return "retail.survey.brand";
	}

	@Override
	public String getTableName() {
		return "retail_survey_brand";
	}

}
