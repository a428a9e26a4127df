package in.renroza.base.sync;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OArguments extends ODomainArgsHelper<OArguments> {
    public static final String TAG = "OArguments";

    /**
     * The list's entries are copied into a JSON array. If copying fails, nothing is
     * added and this is returned unchanged.
     */
    public OArguments add(List<Object> args) {
        try {
            JSONArray array = new JSONArray((Object) args.toArray());
            add(array);
        } catch (JSONException e) {
        }
        return this;
    }

    public OArguments addNULL() {
        mObjects.add(null);
        return this;
    }

    /**
     * JSONObject entries go in as they are, and every other entry is wrapped in a one-element
     * array. For example, 5 and {"a":1} become [[5],{"a":1}].
     */
    public JSONArray get() {
        JSONArray array = new JSONArray();
        for (Object obj : getObject()) {
            JSONArray temp = new JSONArray();
            temp.put(obj);
            if (obj instanceof JSONObject) {
                array.put(obj);
            } else {
                array.put(temp);
            }
        }
        return array;
    }
}
