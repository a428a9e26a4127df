package com.library.table.tableview.model;

/**
 * This class represent the header cell model for the row headers.
 */
public class RowHeader extends Cell {

    public RowHeader(String id) {
        super(id);
    }

    /**
     * Arguments go unchanged to Cell. TableViewModel passes the grouping price as the third one.
     */
    public RowHeader(String id, String data, int p_nAvailability, boolean p_bMorning, Object content) {
        super(id, data, p_nAvailability, p_bMorning, content);
    }


}
