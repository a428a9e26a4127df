/*
 * Declares the model device.error.log, whose table keeps one error entry per row with device,
 * title, message and log time.
 */
package in.renroza.base.errorlog;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Errors kept by BaseLogger for upload, one row per entry.
 */
public class ErrorLogDB extends OEDatabase {

	public ErrorLogDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getModelName() {
		return "device.error.log";
	}

	@Override
	public List<OEColumn> getModelColumns() {
		List<OEColumn> cols = new ArrayList<OEColumn>();
		// These column names must match the keys that BaseLogger.performLogging puts in its
		// OEValues.
		cols.add(new OEColumn("device_id", "Device", BaseFields.integer()));
		cols.add(new OEColumn("name", "Title", BaseFields.varchar(256)));
		cols.add(new OEColumn("message", "Message", BaseFields.text()));
		cols.add(new OEColumn("log_time", "Log Time", BaseFields.datetime()));
		return cols;
	}
}
