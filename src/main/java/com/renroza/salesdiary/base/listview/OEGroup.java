package com.renroza.salesdiary.base.listview;

import in.renroza.base.orm.OEDataRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A group header of an expandable list: its key, its shown name, its rows, a running total and
 * free attributes. A new group starts with no rows and a total of 0.
 */
public class OEGroup {

    private String id;
    private String name;
    private List<OEDataRow> _childRows = new ArrayList<OEDataRow>();
    private BigDecimal value = BigDecimal.ZERO;
    private HashMap<String, Object> attributes = new HashMap<String, Object>();

    public OEGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<OEDataRow> get_childRows() {
        return _childRows;
    }

    public void set_childRows(List<OEDataRow> childRows) {
        _childRows = childRows;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * Adds the amount to the group's total.
     */
    public void updateValue(BigDecimal amount) {
        value = value.add(amount);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object attribute) {
        attributes.put(key, attribute);
    }
}
