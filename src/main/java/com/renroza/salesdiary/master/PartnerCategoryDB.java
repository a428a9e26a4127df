/*
 * Stores partner categories as a tree within one table. parent_id links a category to its parent
 * in the same table, and child_ids lists the categories whose parent_id points back to it.
 * parent_left and parent_right are kept as plain integers beside the name.
 */
package com.renroza.salesdiary.master;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class PartnerCategoryDB extends OEDatabase {
	public PartnerCategoryDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getTableName() {
		return "res_partner_category";
	}

	@Override
	public String getModelName() {
		return "res.partner.categories";
	}

	/**
	 * Each relation column creates a fresh PartnerCategoryDB to describe its target table.
	 */
	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		
		mColumns = new ArrayList<OEColumn>();
		mColumns.add(new OEColumn("name", "Category Name", BaseFields
				.varchar(64)));
				mColumns.add(new OEColumn("parent_id", "Parent Category", BaseFields
						.manyToOne(new PartnerCategoryDB(mContext))));
				mColumns.add(new OEColumn("child_ids", "Child Categories", BaseFields
						.oneToMany(new PartnerCategoryDB(mContext) , "parent_id")));
				mColumns.add(new OEColumn("parent_left", "Left parent", BaseFields
						.integer()));
				mColumns.add(new OEColumn("parent_right", "Right parent", BaseFields
						.integer()));
		return mColumns;
	}
}
