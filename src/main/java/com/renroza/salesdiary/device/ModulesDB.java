/*
 * Describes the device_module table for the local ORM under the model name device.modules. A
 * module has a name, a display name, a sequence, a feature flag and a many-to-many link to
 * ContentDB rows, plus a parent/child link back to its own table, so modules can nest features
 * beneath them.
 */
package com.renroza.salesdiary.device;

import android.content.Context;

import com.renroza.salesdiary.training.ContentDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ModulesDB extends OEDatabase {

	/**
	 * Static, so the context of the most recently constructed instance is the one getModelColumns
	 * hands to the ContentDB and ModulesDB helpers it builds for the relations.
	 */
	private static Context mContext = null;

	public ModulesDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	@Override
	public String getTableName() {
		return "device_module";
	}

	@Override
	public String getModelName() {
		return "device.modules";
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> cols = new ArrayList<OEColumn>();
		cols.add(new OEColumn("name", "Name",
				BaseFields.varchar(128)));
		cols.add(new OEColumn("display", "Display Name",
				BaseFields.varchar(128)));
		cols.add(new OEColumn("sequence", "Sequence",
				BaseFields.integer()));
		cols.add(new OEColumn("content_ids", "Content ID",
				BaseFields.manyToMany(new ContentDB(mContext),
						"module_content_rel", "module_id", "content_id")));
		// feature_ids and parent_module_id are two sides of one self-relation: each child row
		// points at its parent through parent_module_id.
		cols.add(new OEColumn("feature_ids", "Child Features",
				BaseFields.oneToMany(new ModulesDB(mContext),
						"parent_module_id")));
		cols.add(new OEColumn("is_feature", "Is Feature",
				BaseFields.bool(false)));
		cols.add(new OEColumn("parent_module_id", "Parent Module",
				BaseFields.manyToOne(new ModulesDB(mContext))));
		return cols;
	}
}
