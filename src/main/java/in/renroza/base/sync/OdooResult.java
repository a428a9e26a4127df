/*
 * JSONObject subclass that reads a reply body. It gives the record count from "length", the
 * "records" and "result" entries, and the nested error message. Some readers expect a Java List
 * under a key and others a JSONArray, and each casts to the type it expects. getResultJSONArray
 * turns a "result" list into a fresh JSONArray of JSONObjects.
 */
package in.renroza.base.sync;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OdooResult extends JSONObject {

    public OdooResult(JSONObject obj) throws JSONException {
        super(obj.toString());
    }

    public OdooResult(String obj) throws JSONException {
        super(obj);
    }

    public OdooResult() {
    }

    /**
     * A missing "length" gives 0; a value that is present but not numeric makes getInt throw
     * JSONException.
     */
    public int getTotalRecords() throws JSONException {
        return (has("length")) ? getInt("length") : 0;
    }

    public int getSize() throws JSONException {

        // The stored value is cast to List, so a Java list is expected under "records".
        return (has("records")) ? ((List) getArray("records")).size() : 0;
    }

    public List<OdooRecord> getRecords() throws JSONException {
        List<OdooRecord> i = new ArrayList();
        if (has("records")) {
            i = getArray("records");
        }
        return i;
    }

    /**
     * Returns an empty string when there is no "error" object or it has no "message".
     */
    public String getErrorMessage() throws JSONException {
        if (has("error")) {
            JSONObject error = getJSONObject("error");
            if (error.has("message")) {
                return error.getString("message");
            }
        }
        return "";
    }

    public OdooResult getMap(String key) throws JSONException {
        return new OdooResult(getJSONObject(key));
    }

    /**
     * Unchecked cast: the stored value must be a java.util.List, and the element type T is not
     * checked.
     */
    public <T> List<T> getArray(String key) throws JSONException {
        return (List) get(key);
    }

    public int getResultSize() throws JSONException {
        // "result" is checked before "records", and the value found must be a JSONArray.
        return (has("result")) ? ((JSONArray) get("result")).length() : (has("records")) ? ((JSONArray) get("records")).length() : 0;
    }

    public JSONArray getResultJSONArray() throws Exception {
        JSONArray jsonArray = null;
        try {
            if (has("result")) {
                // The stored list is wrapped in a new JSONArray. Each element is read as a
                // JSONObject, or, if that read fails, cast to a LinkedTreeMap and converted.
                JSONArray result = new JSONArray((ArrayList<OdooRecord>) get("result"));
                jsonArray = new JSONArray();
                for (int i = 0; i < result.length(); i++) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj = result.getJSONObject(i);
                    } catch (Exception e) {
                        LinkedTreeMap map = (LinkedTreeMap) result.get(i);
                        obj = new JSONObject(map);
                    }
                    jsonArray.put(obj);
                }
            } else {
                jsonArray = new JSONArray();
            }
        } catch (Exception e) {
            throw new Exception("Failed to serlialize respone to JSON");
        }
        return jsonArray;
    }

    public JSONArray getSyncRecordsJSONArray() throws Exception {
        JSONArray jsonArray = null;
        try {
            if (has("records")) {
                // Unlike getResultJSONArray, this returns the stored JSONArray itself; a missing
                // "records" gives a new empty array.
                jsonArray = (JSONArray) get("records");
            } else {
                jsonArray = new JSONArray();
            }
        } catch (Exception e) {
            throw new Exception("Failed to serlialize respone to JSON");
        }
        return jsonArray;
    }
}
