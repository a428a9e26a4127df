package in.renroza.base.orm;

/**
 * A many-to-one value: the stored id text, resolved on demand through the related model.
 */
public class OEM2ORecord {
	OEColumn mColumn;
	String mValue;

	public OEM2ORecord(OEColumn column, String value) {
		mColumn = column;
		mValue = value;
	}

	/**
	 * The stored id text; null when the column is empty.
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * 0 when there is no id (empty, "null" or "false").
	 */
	public int getID() {
		try {
			return Double.valueOf(mValue).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The related row, or null when it is not stored locally.
	 */
	public OEDataRow browse() {
		OEDatabase db = (OEDatabase) ((OEManyToOne) mColumn.getType()).getDBHelper();
		return db.select(getID());
	}

	public static String CheckMany2OneFieldData(OEDataRow row, String column) {
		return CheckMany2OneFieldData(row, column, "name");
	}

	/**
	 * A field of the row's related record, or "" when the row, the relation or the field is
	 * missing.
	 */
	public static String CheckMany2OneFieldData(OEDataRow row, String column, String field) {
		String value = null;
		try {
			value = row.getM2ORecordValue(column, field);
		} catch (Exception e) {
		}
		return (value == null) ? "" : value;
	}
}
