package com.library.table.tableview.model;

/**
 * This class represent the header cell model for the column headers.
 */
public class ColumnHeader extends Cell {

    /**
     * Header for a single column. TableViewModel builds these with the column index as the id.
     */
    public ColumnHeader(String p_sId) {
        super(p_sId);
    }

    /**
     * Every argument goes unchanged to the Cell constructor.
     */
    public ColumnHeader(String p_sId, String p_jData, int p_nAvailability, boolean p_bMorning, Object p_jContent) {
        super(p_sId, p_jData, p_nAvailability, p_bMorning, p_jContent);
    }

}
