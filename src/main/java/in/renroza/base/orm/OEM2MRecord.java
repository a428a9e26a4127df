package in.renroza.base.orm;

import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;

/**
 * A many-to-many value: the related rows linked to this row through the relation table.
 */
public class OEM2MRecord {
	OEColumn mColumn;
	int mId;

	public OEM2MRecord(OEColumn column, int id) {
		mColumn = column;
		mId = id;
	}

	public OEManyToMany getManyToManyObject() {
		return (OEManyToMany) mColumn.getType();
	}

	/**
	 * Linked ids with no local row are left out.
	 */
	public List<OEDataRow> browseEach() {
		OEManyToMany m2m = getManyToManyObject();
		return ((OEDatabase) m2m.getDBHelper()).ModifiedselectM2M(m2m, m2m.foreign_key + " = ?",
				new String[] { "" + mId });
	}

	/**
	 * The linked ids, e.g. [3,5], for upload.
	 */
	public JSONArray GetJSONRecords() {
		OEManyToMany m2m = getManyToManyObject();
		JSONArray ids = new JSONArray();
		Cursor c = ((OEDatabase) m2m.getDBHelper()).RawQuery("SELECT " + m2m.child_key + " FROM "
				+ m2m.table_name + " WHERE " + m2m.foreign_key + " = ?", new String[] { "" + mId });
		while (c.moveToNext()) {
			ids.put(c.getInt(0));
		}
		c.close();
		return ids;
	}
}
