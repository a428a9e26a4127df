/*
 * Maps the server's mail.message model to a local table and syncs it for one related model.
 * performMessageSync first uploads local rows. It then pulls rows matching a domain built from the
 * model name and either a record id or the last update time, and broadcasts SYNC_FINISH with a
 * status text. getModelColumns defines the stored fields, including a parent link back to this
 * same model, and IsMaster marks the table as non-master.
 */
package com.renroza.salesdiary.message;

import android.content.Context;
import android.content.Intent;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

public class MessageDB extends OEDatabase {

	public MessageDB(Context context) throws Exception {
		super(context);
	}

	/**
	 * Exceptions from the upload, pull or success broadcast are logged and turned into a failure
	 * broadcast instead of reaching the caller.
	 */
	public static void performMessageSync(Context context, String model, int res_id) {
		try {
			MessageDB db = new com.renroza.salesdiary.message.MessageDB(context);
			// The upload runs before the pull, so local changes reach the server before server
			// rows are fetched back.
			db.getOEInstance().PushToServer(db.SelectForUpload());
			ODomain domain = new ODomain();
			domain.add("model", "=", model);
			// A positive res_id limits the pull to messages of that one record. Zero or a negative
			// value fetches every message of the model written after the last recorded update:
			// res_id 0 gives model = m and write_date > last time.
			if (res_id > 0)
				domain.add("res_id", "=", res_id);
			else
				domain.add("write_date", ">", db.getLastUpdatedTime());

			db.getOEInstance().PullFromServer(domain, true);
			Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
			// Setting the package limits delivery of the broadcast to this app's own receivers.
			intent.setPackage(context.getPackageName());
			intent.putExtra("status", "Messages Sync Complete");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			aLog.error("performMessageSync(" + model + ", " + res_id + ") - Error -" + e.getMessage());
			Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
			intent.setPackage(context.getPackageName());
			intent.putExtra("status", "Failed to Sync messages");
			context.sendBroadcast(intent);
		}
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		// Assigns the inherited mColumns field rather than a local list, so each call replaces the
		// columns kept on the object.
		mColumns = new ArrayList<OEColumn>();
		mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));

		List<SpinnerObject> mSelection = new ArrayList<SpinnerObject>();
		mSelection.add(new SpinnerObject("email", "Email"));
		mSelection.add(new SpinnerObject("comment", "Comment"));
		mSelection.add(new SpinnerObject("notification", "Notification"));

		mColumns.add(new OEColumn("type", "Type", BaseFields.Selection(mSelection)));

		mColumns.add(new OEColumn("author_id", "Author", BaseFields.manyToOne(new ResUsersDB(mContext)), 512));
		// The parent column points at mail.message itself, so a message can reference another
		// message as its parent.
		mColumns.add(new OEColumn("parent_id", "Parent", BaseFields.manyToOne(new MessageDB(mContext))));

		mColumns.add(new OEColumn("model", "Related Model", BaseFields.varchar(128)));
		mColumns.add(new OEColumn("res_id", "Related Resource ID", BaseFields.integer()));

		mColumns.add(new OEColumn("record_name", "Related Resource Name", BaseFields.text()));
		mColumns.add(new OEColumn("subject", "Subject", BaseFields.text()));
		mColumns.add(new OEColumn("body", "Body", BaseFields.text()));
		mColumns.add(new OEColumn("date", "Date", BaseFields.datetime()));

		mColumns.add(new OEColumn("message_id", "Message ID", BaseFields.text()));
		return mColumns;
	}

	@Override
	public String getModelName() {
		return "mail.message";
	}

	@Override
	public boolean IsMaster() {
		return false;
	}
}
