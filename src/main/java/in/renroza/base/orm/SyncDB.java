/*
 * Defines a master model named "sync.db" whose rows hold a table name, a master flag, a sync time
 * and auto-sync and auto-cleanup flags, and adds two read queries over it.
 * getMostRecentUpdatedTime returns the latest recorded sync time, falling back to a starting date.
 * FetchTableDetails returns a header row followed by one row per recorded table, with counts taken
 * directly from that table.
 */
package in.renroza.base.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public class SyncDB extends OEDatabase {
	Context mContext = null;

	public SyncDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	@Override
	public List<OEColumn> getModelColumns() {
		List<OEColumn> cols = new ArrayList<OEColumn>();

		cols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
		cols.add(new OEColumn("ismaster", "Master", BaseFields.bool(true)));
		cols.add(new OEColumn("synctime", "Sync Time", BaseFields.datetime()));
		cols.add(new OEColumn("auto_sync", "Auto Sync", BaseFields
				.bool(false)));
		cols.add(new OEColumn("auto_cleanup", "Auto Cleanup", BaseFields
				.bool(true)));

		return cols;
	}

	@Override
	public String getModelName() {
		return "sync.db";
	}

	@Override
	public boolean IsMaster() {
		return true;
	}

	@Override
	public String DefaultGroupKey() {
		return null;
	}
	
	public String getMostRecentUpdatedTime() {

		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		// This is the fallback when sync_db has no rows, because max over no rows yields one row
		// holding NULL.
		String lastSyncedDate = OEDate.androidStartingDate;

		// strftime rewrites each synctime as 'YYYY-MM-DD HH:MM:SS', so max compares the text
		// values in time order.
		Cursor cr = db.rawQuery(
				"SELECT max(strftime('%Y-%m-%d %H:%M:%S',synctime)) FROM sync_db", null);

		if (cr.moveToFirst()) {
			if (cr.getString(0) != null) {
				lastSyncedDate = cr.getString(0);
			}
		}

		if (cr != null)
			cr.close();

		return lastSyncedDate;
	}
	
	public List<Object> FetchTableDetails() {
		
		List<Object> rows = new ArrayList<Object>();

		// The first row holds column labels rather than data, so callers can read index 0 as a
		// header.
		OEDataRow row = new OEDataRow();
		row.put("name", "Table");
		row.put("ismaster", "Type");
		row.put("count", "Nos");
		row.put("negative", "Local");
		row.put("sync", "Sync");

		rows.add(row);

		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		// The name in each row returned by select() is used directly as the table name in the
		// three count queries below.
		List<OEDataRow> list = select();
		for (OEDataRow r : list) {

			row = new OEDataRow();

			row.put("name", r.getString("name"));
			row.put("ismaster", r.get("ismaster"));

			Cursor cm = db.query(r.getString("name"), new String[] { "count(*) as total" }, null, null,
					null, null, null);
			// count(*) yields one row even for an empty table; the moveToFirst guard falls back to
			// 0.
			row.put("count", cm.moveToFirst() ? cm.getInt(0) : 0);
			cm.close();

			Cursor cu = db.query(r.getString("name"), new String[] { "count(*) as total" },
					" id <= ?", new String[] { String.valueOf(0) }, null, null, null);
			int nLocalIds = cu.moveToFirst() ? cu.getInt(0) : 0;
			cu.close();
			row.put("negative", nLocalIds);

			Cursor cu1 = db.query(r.getString("name"), new String[] { "count(*) as total" },
					" sync_status =?", new String[] { "1" }, null, null, null);
			// nLocalIds is reused here, so if this cursor has no row, the sync column repeats the
			// local count.
			if (cu1.moveToFirst()) {
				nLocalIds = cu1.getInt(0);
			}
			row.put("sync", nLocalIds);

			if (cu1 != null)
				cu1.close();

			rows.add(row);
		}

		return rows;
	}

}
