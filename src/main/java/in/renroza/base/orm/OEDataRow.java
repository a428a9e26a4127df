package in.renroza.base.orm;

import in.renroza.base.utils.OEDate;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One record as read from a table: plain columns hold their stored text (FLOAT columns a Double),
 * relation columns an OEM2ORecord, OEM2MRecord or OEO2MRecord.
 */
public class OEDataRow {
	HashMap<String, Object> _data = new HashMap<String, Object>();

	public void put(String key, Object value) {
		_data.put(key, value);
	}

	public Object get(String key) {
		return _data.get(key);
	}

	public HashMap<String, Object> getmap() {
		return _data;
	}

	/**
	 * True when the row holds a value for the column: a null value, the text "null" that a JSON
	 * null is stored as, and a many-to-one without an id count as absent.
	 */
	public Boolean hasField(String key) {
		Object value = _data.get(key);
		return (value instanceof OEM2ORecord) ? ((OEM2ORecord) value).getID() != 0 : !isNone(value);
	}

	/** No value: null, or the text "null" that a JSON null is stored as. */
	private static boolean isNone(Object value) {
		return value == null || "null".equals(value);
	}

	public boolean Contains(String key) {
		return _data.containsKey(key);
	}

	/**
	 * A missing value, "", "null" (all read as "") and "false" count as empty.
	 */
	public boolean IsFieldEmpty(String key) {
		String value = getString(key);
		return value.isEmpty() || value.equals("false");
	}

	/**
	 * The stored value as text, or "" when there is none (null, or the text "null" that a JSON null
	 * is stored as). A many-to-one gives its id text.
	 */
	public String getString(String key) {
		Object value = _data.get(key);
		if (value instanceof OEM2ORecord) {
			value = ((OEM2ORecord) value).getValue();
		}
		return isNone(value) ? "" : value.toString();
	}

	/**
	 * Decimals are truncated: "3.7" gives 3. A missing, empty, "null" or "false" value gives 0.
	 */
	public Integer getInt(String key) {
		if (_data.get(key) instanceof OEM2ORecord) {
			return getM2ORecord(key).getID();
		}
		return IsFieldEmpty(key) ? 0 : Double.valueOf(getString(key)).intValue();
	}

	public Double getDouble(String key) {
		return IsFieldEmpty(key) ? 0.0 : Double.valueOf(getString(key));
	}

	public Float getFloat(String key) {
		return IsFieldEmpty(key) ? 0f : Float.valueOf(getString(key));
	}

	public Boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}

	/**
	 * Parses the stored text. Returns null when it is missing or not a JSON object.
	 */
	public JSONObject getJSON(String key) {
		Object value = _data.get(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		try {
			return new JSONObject(getString(key));
		} catch (Exception e) {
			return null;
		}
	}

	public JSONArray getJSONArray(String key) {
		Object value = _data.get(key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		try {
			return new JSONArray(getString(key));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null when the column is not a many-to-one.
	 */
	public OEM2ORecord getM2ORecord(String key) {
		Object value = _data.get(key);
		return (value instanceof OEM2ORecord) ? (OEM2ORecord) value : null;
	}

	public OEO2MRecord getO2MRecord(String key) {
		return (OEO2MRecord) _data.get(key);
	}

	public OEM2MRecord getM2MRecord(String key) {
		return (OEM2MRecord) _data.get(key);
	}

	/**
	 * A field of the related row, e.g. ("uom_id", "name"). Null when there is no related row.
	 */
	public String getM2ORecordValue(String key, String field) {
		OEDataRow row = (getM2ORecord(key) != null) ? getM2ORecord(key).browse() : null;
		return (row != null) ? row.getString(field) : null;
	}

	/**
	 * The related row's name, or the fallback when there is no related row.
	 */
	public String getM2ORecordValueName(String key, String fallback) {
		String name = getM2ORecordValue(key, "name");
		return (name != null) ? name : fallback;
	}

	/**
	 * The stored UTC date-time converted to the device's time zone, in OEDate.androidFormat.
	 */
	public String getLocalDateTime(String key) {
		return getLocalDateTimeFromTime(getString(key));
	}

	/**
	 * The day part (OEDate.androidDayFormat) of getLocalDateTime.
	 */
	public String getLocalDate(String key) {
		return OEDate.convertToLocalDate(getString(key));
	}

	/**
	 * The value with underscores as spaces and every word capitalised, e.g. "stock_out" gives
	 * "Stock Out".
	 */
	public String getDisplay(String key) {
		return capitalizeEveryWord(getString(key).replace("_", " "));
	}

	public static String getLocalDateTimeFromTime(String time) {
		return OEDate.convertToLocalDateTime(time);
	}

	public static String capitalizeEveryWord(String text) {
		StringBuilder result = new StringBuilder();
		boolean start = true;
		for (char c : text.toCharArray()) {
			result.append(start ? Character.toUpperCase(c) : c);
			start = Character.isWhitespace(c);
		}
		return result.toString();
	}
}
