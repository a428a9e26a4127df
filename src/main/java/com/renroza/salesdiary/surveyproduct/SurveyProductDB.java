/*
 * Defines local storage for survey products: an active flag, name, note, and many-to-one links to
 * survey brands and product categories, each resolved through its own database class built with
 * the same context. Rows are grouped by category by default. getFilterColumns picks filter columns
 * from a freshly rebuilt list, so it reflects the current definitions.
 */
package com.renroza.salesdiary.surveyproduct;

import android.content.Context;

import com.renroza.salesdiary.master.ProductCatagoryDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class SurveyProductDB extends OEDatabase {
    Context mContext = null;

    public SurveyProductDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Replaces mColumns on each call, so the related database objects are created anew every
        // time.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool(), 2));
        mColumns.add(new OEColumn("name", "Survey Product Name", BaseFields.varchar(40), 12));
        mColumns.add(new OEColumn("brand_id", "Survey Brand Name", BaseFields
                .manyToOne(new SurveyBrandDB(mContext), 8)));
        mColumns.add(new OEColumn("categ_id", "Name", BaseFields
                .manyToOne(new ProductCatagoryDB(mContext)), 12));
        mColumns.add(new OEColumn("note", "Survey Product Note", BaseFields.text()));
        return mColumns;
    }

    @Override
    public List<OEColumn> getFilterColumns() throws Exception {
        List<OEColumn> filtercolumns = new ArrayList<OEColumn>();
        for (OEColumn col : getModelColumns()) {
            if (col.isFilter()) {
                filtercolumns.add(col);
            }
        }
        return filtercolumns;
    }

    @Override
    public String getModelName() {
        return "retail.survey.products";
    }

    @Override
    public String getTableName() {
        return "retail_survey_product";
    }

    @Override
    public String DefaultGroupKey(){
        // Products are grouped by their category link unless another key is chosen.
        return "categ_id";
    }
}
