package com.renroza.salesdiary.tableview.model;

/**
 * Header cell of a report table column.
 */
public class ColumnHeader extends Cell {

    public ColumnHeader(String id, String data) {
        super(id, data);
    }
}
