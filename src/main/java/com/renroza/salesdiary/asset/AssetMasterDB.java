/*
 * Declares the local "asset_master" table for the "asset.masters" model, holding name,
 * description, code, type and state as text columns, with no behaviour beyond naming the schema,
 * model and table.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class AssetMasterDB extends OEDatabase {

	public AssetMasterDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		// A fresh list is built on every call and, unlike AssetGalleryDB, is not stored in
		// mColumns.
		List<OEColumn> list = new ArrayList<OEColumn>();
		list.add(new OEColumn("name", "Name", BaseFields.varchar(256),4));
		list.add(new OEColumn("description", "Description", BaseFields.varchar(256)));
		list.add(new OEColumn("code", "Code", BaseFields.varchar(64),2));
		list.add(new OEColumn("type", "Type", BaseFields.varchar(50),2));
		list.add(new OEColumn("state", "State", BaseFields.varchar(50),2));
		return list;
	}

	@Override
	public String getModelName() {
		return "asset.masters";
	}

	@Override
	public String getTableName() {
		return "asset_master";
	}

}
