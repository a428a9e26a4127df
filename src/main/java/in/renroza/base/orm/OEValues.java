/*
 * Wraps a string-keyed HashMap of arbitrary values with typed getters that convert each stored
 * value through its toString text, where the text "false" reads as -1 for getLong and getInt.
 * setAll and Copy are built from keys, get and put. Copy gives a new map, but the value objects
 * themselves are shared with the source.
 */
package in.renroza.base.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OEValues {

	private HashMap<String, Object> _values;

	public OEValues() {
		if (_values != null) {
			_values.clear();
		}
		_values = new HashMap<String, Object>();
	}

	public HashMap<String, Object> get_values() {
		return _values;
	}

	/**
	 * The given map is kept by reference, so later puts and removes also change the caller's map.
	 */
	public void set_values(HashMap<String, Object> _values) {
		this._values = _values;
	}

	public void put(String key, Object value) {
		_values.put(key, value);
	}

	public void remove(String key) {
		_values.remove(key);
	}

	public Object get(String key) {
		return _values.get(key);
	}

	public long getLong(String key) {
		// A missing key makes get return null, and the toString call then throws
		// NullPointerException; the same holds for the other typed getters.
		if (_values.get(key).toString().equals("false")) {
			return -1;
		} else {
			return Long.parseLong(_values.get(key).toString());
		}
	}

	public Integer getInt(String key) {
		if (_values.get(key).toString().equals("false")) {
			return -1;
		} else {
			// Parsing through Double accepts decimal text: "3.7" becomes 3.7, and intValue
			// truncates it to 3.
			return (Double.valueOf(_values.get(key).toString()))
					.intValue();
		}
	}

	public String getString(String key) {
		return _values.get(key).toString();
	}

	public Boolean getBoolean(String key) {
		return Boolean.parseBoolean(_values.get(key).toString());
	}

	public boolean contains(String key) {
		return _values.containsKey(key);
	}

	public List<String> keys() {
		// A fresh list is returned, so callers can modify it without touching the map.
		List<String> keys = new ArrayList<String>();
		keys.addAll(_values.keySet());

		return keys;
	}

	public void setAll(OEValues vals) {
		// Keys already present are overwritten with the values from vals.
		for (String key : vals.keys()) {
			_values.put(key, vals.get(key));
		}
	}

	public int size() {
		return _values.size();
	}

	public OEValues Copy() {
		OEValues vals = new OEValues();
		for (String key : _values.keySet()) {
			vals.put(key, _values.get(key));
		}
		return vals;
	}

}
