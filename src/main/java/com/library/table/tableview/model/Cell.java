package com.library.table.tableview.model;

/**
 * One cell of the variant table: the data it shows, a priority that picks its border and whether it
 * is available. ColumnHeader and RowHeader are cells too.
 */
public class Cell {
    private String mId;
    private Object mData;
    private int mPriority;
    private boolean mAvailable;
    private Object mContent;

    public Cell(String id) {
        this.mId = id;
    }

    public Cell(String id, String data, int priority, boolean available, Object content) {
        this.mId = id;
        this.mData = data;
        this.mPriority = priority;
        this.mAvailable = available;
        this.mContent = content;
    }

    public Object getData() {
        return mData;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean isAvailable() {
        return mAvailable;
    }
}
