/*
 * Base for the domain and argument builders. It keeps an ordered list of entries, returns this
 * typed as T so calls can be chained, and turns the list into a JSONArray on demand.
 */
package in.renroza.base.sync;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ODomainArgsHelper<T> {
    public static final String TAG = "ODomainArgsHelper";
    protected List<Object> mObjects = new ArrayList<>();

    public T add(Object object) {
        mObjects.add(object);
        return (T) this;
    }

    /**
     * Copies the other domain's entries in order; a null domain is ignored.
     */
    public T append(ODomain domain) {
        if (domain != null) {
            for (Object ob : domain.getObject()) {
                add(ob);
            }
        }
        return (T) this;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this builder.
     */
    public List<Object> getObject() {
        return mObjects;
    }

    public JSONArray getArray() {
        JSONArray array = new JSONArray();
        for (Object object : mObjects) {
            array.put(object);
        }
        return array;
    }

    public List<Object> getAsList() {
        return mObjects;
    }

    /**
     * If iteration throws, copying stops and the entries gathered so far are returned.
     */
    public JSONArray listToArray(Object value) {
        JSONArray array = new JSONArray();
        List temp = (List) value;
        try {
            for (Object obj : temp) {
                array.put(obj);
            }
        } catch (Exception e) {
        }
        return array;
    }
}
