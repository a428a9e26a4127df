/*
 * Defines the local table behind the survey screens: the remote model name, the table name and the
 * column list. Product, sales officer and partner are many-to-one links to other tables.
 * CreateNewOrEdit keeps one row per partner/product pair by counting matches before inserting,
 * then reading the matching row back. Rows are grouped by partner by default.
 */
package com.renroza.salesdiary.surveys;

import android.content.Context;

import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.surveyproduct.SurveyProductDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class SurveysDB extends TrackEventDB {
	/**
	 * Kept so getModelColumns can build the helpers for the linked tables each time it is called.
	 */
	Context mContext = null;
	public SurveysDB(Context context) throws Exception{
		super(context);
		mContext=context;
	}
	@Override
	public String getModelName() {
		return "retail.surveys";
	}

	@Override
	public String getTableName() {
		return "retail_survey";
	}
	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		// A fresh list is built on each call, replacing whatever mColumns held before.
		mColumns=new ArrayList<OEColumn>();
		mColumns.add(new OEColumn("product_id", "Survey Product Name ", BaseFields.manyToOne(new SurveyProductDB(mContext)),2));
		mColumns.add(new OEColumn("price_range", "Price Range", BaseFields.varchar(20)));
		mColumns.add(new OEColumn("price_margin", "Price Margin", BaseFields.numeric(),4));
		mColumns.add(new OEColumn("source", "Supplier Source", BaseFields.varchar(20),4));
		mColumns.add(new OEColumn("quality_attributes", "Sale Description", BaseFields.text()));
		mColumns.add(new OEColumn("consumption", "Consumption Qty / week", BaseFields.numeric(),4));
		mColumns.add(new OEColumn("order_freq", "Ordering frequency / Month", BaseFields.numeric(),4));
		mColumns.add(new OEColumn("satisfaction_level", "Product Satisfaction Level", BaseFields.varchar(10),4));
		mColumns.add(new OEColumn("credit_period", "Credit_period (0-30 days)", BaseFields.numeric()));
		mColumns.add(new OEColumn("return_facility", "Return facility available", BaseFields.bool()));
		mColumns.add(new OEColumn("reward_programs", "Reward Program available", BaseFields.bool()));
		mColumns.add(new OEColumn("mode_of_delivery", "Prefered Mode of Delivery", BaseFields.varchar(10),4));
		mColumns.add(new OEColumn("major_concern", "Major Concern", BaseFields.text()));
		mColumns.add(new OEColumn("user_id", "Sales Officer", BaseFields.manyToOne(new ResUsersDB(mContext)),514));
		// This partner link is the column RetailerSurveyList filters on and DefaultGroupKey groups
		// by.
		mColumns.add(new OEColumn("partner_id", "Partner", BaseFields.manyToOne(new RetailerDB(mContext)),2));
		return mColumns;
	}
	// Creates a survey line for the partner/product pair if none exists yet
	public OEDataRow CreateNewOrEdit(int partner_id,int product_id) throws Exception{
		int OE_id =getNewId();
		// The ids are turned into strings for the ? placeholders; for example, partner 7 and
		// product 3 give {"7","3"}.
		int count=count("partner_id = ? and product_id =?", new String[]{""+partner_id,""+product_id});
		// Only a missing pair is inserted and an existing row is left untouched, so two calls for
		// the same pair still leave one row.
		if (count<=0){
			OEValues vals=new OEValues();
			// The new row carries only the id from getNewId and the two link ids; all other
			// columns are left unset.
			vals.put("id", OE_id);
			vals.put("product_id", product_id);
			vals.put("partner_id", partner_id);
			create(vals);
		}
		// The row matching the partner/product pair is returned whether or not it was just created.
		List<OEDataRow> rows = select("partner_id = ? and product_id = ?", new String[]{""+partner_id,""+product_id});
		// Returns the first match, or null if the select finds nothing.
		return rows.size() > 0 ? rows.get(0) : null;
	}
	@Override
	public String DefaultGroupKey(){
		// Using "partner_id" as the default group key groups survey lines by retailer.
		return "partner_id";
		
	}
}
