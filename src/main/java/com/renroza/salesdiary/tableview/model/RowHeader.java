package com.renroza.salesdiary.tableview.model;

/**
 * Header cell of a report table row.
 */
public class RowHeader extends Cell {

    public RowHeader(String id, String data) {
        super(id, data);
    }
}
