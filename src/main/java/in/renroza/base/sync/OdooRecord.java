/*
 * Abstract map view of a record with typed readers. Subclasses supply put and the entry set.
 */
package in.renroza.base.sync;

import com.google.gson.internal.LinkedTreeMap;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public abstract class OdooRecord<K,V>  extends AbstractMap<K, V> {
    @Override
    public abstract V put(K key, V value);


    /**
     * A missing key yields "false", which getM20 and getO2M treat as no value.
     */
    public String getString(String key) {
        return (containsKey(key)) ? get(key).toString() : "false";
    }

    public Double getDouble(String key){
        return (Double) get(key);
    }
    /**
     * The number is read as a Double and truncated, so 3.0 gives 3. A missing key throws
     * NullPointerException.
     */
    public Integer getInt(String key) {
        return getDouble(key).intValue();
    }

    public Boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    /**
     * A two-element list value such as [7, "Name"] gives the map {id: 7, name: "Name"}. A missing
     * or "false" value gives null.
     */
    public LinkedTreeMap getM20(String key) {
        if (!getString(key).equals("false")) {

            LinkedTreeMap m2o = new LinkedTreeMap();
            List array = getArray(key);
            m2o.put("id", array.get(0));
            m2o.put("name", array.get(1));
            return m2o;
        }

        return null;
    }

    public List<Integer> getM2M(String key) {
        return getO2M(key);
    }

    public List<Integer> getO2M(String key) {
        // A missing or "false" value gives a new empty list instead of null.
        return (!getString(key).equals("false")) ? getArray(key) : new ArrayList<>();
    }

    public <T> List<T> getArray(String key) {

        return (List) get(key);
    }

}
