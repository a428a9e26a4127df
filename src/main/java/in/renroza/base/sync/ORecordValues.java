/*
 * String-keyed map of record values. Its typed getters parse each value's string form, and it
 * converts the whole map to ContentValues.
 */
package in.renroza.base.sync;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ORecordValues extends HashMap<String, Object> {

    /**
     * The string "false" maps to -1. Any other value goes through Long.parseLong, so a missing key
     * or non-numeric text throws.
     */
    public long getLong(String key) {
        if (get(key).toString().equals("false")) {
            return -1l;
        }
        return Long.parseLong(get(key).toString());
    }

    public Integer getInt(String key) {
        if (get(key).toString().equals("false")) {
            return -1;
        }
        return Integer.parseInt(get(key).toString());
    }

    public String getString(String key) {
        return get(key).toString();
    }

    /**
     * Only text equal to "true", ignoring case, gives true.
     */
    public Boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key).toString());
    }

    public boolean contains(String key) {
        return containsKey(key);
    }

    public List<String> keys() {
        List<String> keys = new ArrayList<>();
        keys.addAll(keySet());
        return keys;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        for (String key : keySet()) {
            Object value = get(key);
            // Null values are written as "false", which getLong and getInt read back as -1. Each
            // value is stored as its string form.
            if (value == null) value = "false";
            values.put(key, value.toString());
        }
        return values;
    }

    public void addAll(HashMap<String, Object> data) {
        putAll(data);
    }
}
