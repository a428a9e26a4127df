package com.renroza.salesdiary.productcomplaint;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

/**
 * The table name and the model name differ (singular table, plural model), and each must match its
 * own side.
 */
public class ProductComplaintTypeDB extends OEDatabase {
    public ProductComplaintTypeDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getTableName() {
        /**
         * Return database table name
         */
        return "product_complaint_type";
    }

    @Override
    public String getModelName() {
        /**
         * Return model name, like project.issue,
         * project.project, stock.picking and etc.
         */
        return "product.complaint.types";
    }

    /**
     * The list is rebuilt on each call and replaces the previous one.
     */
    @Override
    public List<OEColumn> getModelColumns() {
        /**
         * Returns the model columns, used to
         * create database table schema.
         */
        mColumns = new ArrayList<OEColumn>();
        // Name is the only declared column, so it is the only field in the table schema.
        mColumns.add(new OEColumn("name", "Name", BaseFields.text()));
        return mColumns;
    }
}
