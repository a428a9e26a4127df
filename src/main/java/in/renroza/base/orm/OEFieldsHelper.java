package in.renroza.base.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import in.renroza.base.support.FieldsEnum;

/**
 * Turns downloaded records into OEValues for the given columns, and collects the ids each
 * relation column refers to so that missing related rows can be pulled first.
 */
public class OEFieldsHelper {
	List<OEColumn> mColumns;
	List<OEValues> mValues = new ArrayList<OEValues>();
	List<OERelationData> mRelations = new ArrayList<OERelationData>();

	public OEFieldsHelper(List<OEColumn> columns) {
		mColumns = columns;
		for (OEColumn col : columns) {
			if (col.getType() instanceof OEManyToOne) {
				mRelations.add(new OERelationData(((OEManyToOne) col.getType()).getDBHelper()));
			} else if (col.getType() instanceof OEManyToMany) {
				mRelations.add(new OERelationData(((OEManyToMany) col.getType()).getDBHelper()));
			}
		}
	}

	/**
	 * Records may be JSONObjects or Gson maps. id and mid are always kept. A many-to-one comes as
	 * an id (null or false give no value: SQL NULL in a new row); a many-to-many as an array of ids or of included records,
	 * stored as a List of ids. A null date or datetime gives no value either; other nulls are kept as their text.
	 */
	public void addAll(JSONArray records) throws Exception {
		for (int i = 0; i < records.length(); i++) {
			Object item = records.get(i);
			JSONObject record = (item instanceof JSONObject) ? (JSONObject) item : new JSONObject((Map) item);
			OEValues values = new OEValues();
			values.put("id", record.get("id"));
			if (record.has("mid")) {
				values.put("mid", record.get("mid"));
			}
			int relation = 0;
			for (OEColumn col : mColumns) {
				boolean isRelation = col.getType() instanceof OEManyToOne || col.getType() instanceof OEManyToMany;
				OERelationData data = isRelation ? mRelations.get(relation++) : null;
				if (!record.has(col.getName())) {
					continue;
				}
				Object value = record.get(col.getName());
				if (col.getType() instanceof OEManyToOne) {
					data.add(toId(value));
					value = (toId(value) == 0) ? null : toId(value);
				} else if (col.getType() instanceof OEManyToMany) {
					List<Integer> ids = new ArrayList<Integer>();
					JSONArray array = (value instanceof JSONArray) ? (JSONArray) value : new JSONArray();
					for (int j = 0; j < array.length(); j++) {
						Object linked = array.get(j);
						ids.add(toId((linked instanceof JSONObject) ? ((JSONObject) linked).opt("id") : linked));
					}
					for (Integer id : ids) {
						data.add(id);
					}
					value = ids;
				} else if ((col.getFieldType() == FieldsEnum.DATE || col.getFieldType() == FieldsEnum.DATETIME)
						&& record.isNull(col.getName())) {
					// An empty date gives no value (callers test it with hasField), never the text "null".
					value = null;
				}
				values.put(col.getName(), value);
			}
			mValues.add(values);
		}
	}

	private static Integer toId(Object value) {
		try {
			return Double.valueOf(value.toString()).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	public List<OEValues> getValues() {
		return mValues;
	}

	public List<OERelationData> getRelationData() {
		return mRelations;
	}

	/**
	 * The related model of one relation column and the distinct ids the records refer to.
	 */
	public static class OERelationData {
		OEDBHelper mDb;
		List<Object> mIds = new ArrayList<Object>();

		OERelationData(OEDBHelper db) {
			mDb = db;
		}

		void add(Integer id) {
			if (id != 0 && !mIds.contains(id)) {
				mIds.add(id);
			}
		}

		public OEDatabase getDb() {
			return (OEDatabase) mDb;
		}

		public List<Object> getIds() {
			return mIds;
		}
	}
}
