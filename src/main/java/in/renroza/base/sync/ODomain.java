/*
 * Builds a list of column, operator and value triples, each a JSONArray. It returns them wrapped
 * under a "domain" key, or looks one up by column name.
 */
package in.renroza.base.sync;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ODomain extends ODomainArgsHelper<ODomain> {
    public static final String TAG = "ODomain";

    public ODomain add(String col, String op, Object value) {
        JSONArray array = new JSONArray();
        array.put(col);
        array.put(op);
        // A List value becomes a nested JSONArray. For example, add("id", "in", a list of 1 and 2)
        // stores ["id","in",[1,2]].
        if (value instanceof List) {
            array.put(listToArray(value));
        } else {
            array.put(value);
        }
        add(array);
        return this;
    }

    public JSONObject get() {
        JSONObject obj = new JSONObject();
        try {
            // getArray builds a new JSONArray, so later add calls do not change the object
            // returned here.
            obj.put("domain", getArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns the first triple whose column equals key, ignoring case, as an object with column,
     * operator and value. It returns null when nothing matches or when reading an entry throws
     * JSONException.
     */
    public JSONObject getField(String key) {
        JSONArray array = getArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONArray obj = (JSONArray) array.get(i);
                if (obj.get(0).toString().equalsIgnoreCase(key)) {
                    JSONObject newOBJ = new JSONObject();
                    newOBJ.put("column", obj.get(0));
                    newOBJ.put("operator", obj.get(1));
                    newOBJ.put("value", obj.get(2));
                    return newOBJ;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
