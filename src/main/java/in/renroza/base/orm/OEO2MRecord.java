package in.renroza.base.orm;

import in.renroza.base.sync.ErrorObject;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A one-to-many value: the child rows of the related model whose reference column holds the
 * parent id.
 */
public class OEO2MRecord {
	OEColumn mColumn;
	int mId;

	public OEO2MRecord(OEColumn column, int id) {
		mColumn = column;
		mId = id;
	}

	public int get_Id() {
		return mId;
	}

	OEDatabase childDB() {
		return (OEDatabase) ((OEOneToMany) mColumn.getType()).getDBHelper();
	}

	String refColumn() {
		return ((OEOneToMany) mColumn.getType()).getRefTableColumnName();
	}

	public List<OEDataRow> browseEach() {
		return childDB().select(refColumn() + " = ?", new String[] { "" + mId });
	}

	/**
	 * The unsynced children in upload form, or null when there are none. A new parent's children
	 * point at its negative local id, which the server replaces; they go up all the same.
	 */
	public JSONArray GetJSONRecords() throws Exception {
		JSONObject data = childDB().SelectForUpload(refColumn() + " = ?", new String[] { "" + mId }, false, true, false);
		return (data == null) ? null : data.getJSONArray("data");
	}

	/**
	 * Marks every child with the parent's error.
	 */
	public void MarkErrorChild(ErrorObject parentError) throws Exception {
		for (OEDataRow row : browseEach()) {
			ErrorObject error = new ErrorObject();
			error.id = row.getInt("id");
			error.error = parentError.error;
			childDB().MarkError(error);
		}
	}

	/**
	 * Points the children of oldId at newId, leaving their sync state as it is.
	 */
	public void UpdateChildReference(int oldId, int newId) {
		ContentValues values = new ContentValues();
		values.put(refColumn(), newId);
		OEDatabase db = childDB();
		db.sqlHelper.getWritableDatabase().update(db.tableName(), values, refColumn() + " = ?",
				new String[] { "" + oldId });
	}
}
