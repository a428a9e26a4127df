/*
 * Declares the local table and server model for training contents, as the column list the ORM base
 * class works from. Each content links to one topic through topic_id, and TopicDB mirrors this
 * with a one-to-many content_ids column keyed on the same field, so the two classes reference each
 * other.
 */
package com.renroza.salesdiary.training;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ContentDB extends OEDatabase {
	/**
	 * Kept so getModelColumns can build the TopicDB that backs the topic_id relation.
	 */
	Context mContext = null;

	public ContentDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> cols = new ArrayList<OEColumn>();
		cols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
		cols.add(new OEColumn("description", "Description", BaseFields.text()));
		cols.add(new OEColumn("type", "Type", BaseFields.varchar(20)));
		cols.add(new OEColumn("store_fname", "Stored file name",
				BaseFields.text()));
		cols.add(new OEColumn("datas_fname", "Datas File name",
				BaseFields.text()));
		cols.add(new OEColumn("file_size", "File Size",BaseFields.integer()));
		// A new TopicDB is built each time the column list is requested.
		cols.add(new OEColumn("topic_id", "Topic", BaseFields
				.manyToOne(new TopicDB(mContext))));
		cols.add(new OEColumn("download", "Download",BaseFields.bool(),3));
		cols.add(new OEColumn("write_date", "write_date",BaseFields.datetime(),2));
		cols.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
		cols.add(new OEColumn("active", "Active", BaseFields.bool()));
		cols.add(new OEColumn("content_url", "Content URL", BaseFields.text()));
		cols.add(new OEColumn("image_url", "Image URL", BaseFields.text()));
		return cols;
	}

	@Override
	public boolean IsMaster() {
		return true;
	}

	@Override
	public String getModelName() {
		// Server model name; getTableName gives the separate local table name.
		return "training.contents";
	}
	@Override
	public String getTableName() {
		return "training_content";
	}
}
