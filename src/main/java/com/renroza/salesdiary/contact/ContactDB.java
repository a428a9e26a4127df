/*
 * Describes the local contact table to the ORM base class. getModelColumns builds the column list
 * with a field type for each column, and the remaining overrides supply the table name, the server
 * model name and parent_id as the default grouping key, with GroupCount returning false. Zone and
 * area are many-to-one links into the region tables, and each link names the other column. The
 * type column is limited to four selection values.
 */
package com.renroza.salesdiary.contact;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResZoneDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class ContactDB extends OEDatabase {

	public static final BaseLogger aLog = BaseLogger.getLogger("ContactDB");

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		// A fresh list is assigned to the inherited mColumns field on every call, so repeated
		// calls replace the columns rather than append to them.
		mColumns = new ArrayList<>();
		mColumns.add(new OEColumn(
				"image_path",
				"Image Path",
				BaseFields.varchar(75),
				130));
		mColumns.add(new OEColumn(
				"image_local_path",
				"Local File Path",
				BaseFields.file(), 1));
		mColumns.add(new OEColumn(
				"name",
				"Name",
				BaseFields.varchar(50),
				12));
		mColumns.add(new OEColumn(
				"function",
				"Job Position",
				BaseFields.varchar(50),
				8));
		// The zone link passes "area_id" and the area link below passes "zone_id", which ties the
		// two many-to-one columns to each other by column name.
		mColumns.add(new OEColumn(
				"zone_id",
				"Zone",
				BaseFields.manyToOne(new ResZoneDB(mContext),"","area_id"),
				1288));
		mColumns.add(new OEColumn(
				"state_id",
				"State",
				BaseFields.manyToOne(new ResCountryStateDB(mContext), "",""),
				328));
		mColumns.add(new OEColumn(
				"area_id",
				"Area",
				BaseFields.manyToOne(new ResAreaDB(mContext), "zone_id",""),
				1288));
		mColumns.add(new OEColumn(
				"street",
				"Street",
				BaseFields.varchar(25),
				2));
		mColumns.add(new OEColumn(
				"street2",
				"Street 2",
				BaseFields.varchar(25),
				2));
		mColumns.add(new OEColumn(
				"city",
				"City",
				BaseFields.varchar(25),
				2));
		mColumns.add(new OEColumn(
				"zip",
				"Zip",
				BaseFields.integer(),
				2));
		mColumns.add(new OEColumn(
				"phone",
				"Phone",
				BaseFields.phone(),
				2));
		mColumns.add(new OEColumn(
				"mobile",
				"Mobile",
				BaseFields.phone()));
		mColumns.add(new OEColumn(
				"email",
				"email",
				BaseFields.email()));
		mColumns.add(new OEColumn(
				"gst_id",
				"GST ID",
				BaseFields.varchar(30)));
		mColumns.add(new OEColumn(
				"pan",
				"pan",
				BaseFields.varchar(30)));
		mColumns.add(new OEColumn(
				"active",
				"Active",
				BaseFields.bool()));
		// parent_id is a plain integer, not a link; the sync pushes only rows where it is above
		// zero, and the list screen shows a zero or missing value as "Company".
		mColumns.add(new OEColumn(
				"parent_id",
				"Parent",
				BaseFields.integer(),
				6));
		// The selection keys are stored rather than the labels, and the list screen excludes the
		// delivery and invoice keys when it loads rows.
		List<SpinnerObject> objlist = new ArrayList<>();
		objlist.add(new SpinnerObject("contact","Contact"));
		objlist.add(new SpinnerObject("invoice","Invoice"));
		objlist.add(new SpinnerObject("delivery","Delivery"));
		objlist.add(new SpinnerObject("other","Other"));
		mColumns.add(new OEColumn(
				"type",
				"Contact Type",
				BaseFields.Selection(objlist)));
		mColumns.add(new OEColumn(
				"code",
				"Code",
				BaseFields.varchar(50)));
		mColumns.add(new OEColumn(
				"partner_type",
				"partner type",
				BaseFields.varchar(50)));
		mColumns.add(new OEColumn(
				"is_verified",
				"partner type",
				BaseFields.bool()));
		mColumns.add(new OEColumn(
				"partner_latitude",
				"Latitude",
				BaseFields.location(),
				4));
		mColumns.add(new OEColumn(
				"partner_longitude",
				"Longitude",
				BaseFields.location(),
				4));
		return mColumns;
	}

	@Override
	public boolean GroupCount() {
		return false;
	}

	public ContactDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getTableName() {
		return "res_contact";
	}

	@Override
	public String getModelName() {
		return "res.partners";
	}

	@Override
	public String DefaultGroupKey() {
		return "parent_id";
	}
}
