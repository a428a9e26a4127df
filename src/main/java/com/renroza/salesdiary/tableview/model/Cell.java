package com.renroza.salesdiary.tableview.model;

/**
 * One cell of a report table: an id and the data it shows (text or a number).
 */
public class Cell {
    private String mId;
    private Object mData;

    public Cell(String id, Object data) {
        this.mId = id;
        this.mData = data;
    }

    public String getId() {
        return mId;
    }

    public Object getData() {
        return mData;
    }
}
