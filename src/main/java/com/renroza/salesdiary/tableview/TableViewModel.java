/*
 * Carries the row header, column header and cell lists a table is built from, handed in once
 * through the constructor. Each getter returns the same list object it was given, so edits made
 * through a getter change the model itself.
 */
package com.renroza.salesdiary.tableview;

import android.content.Context;

import com.renroza.salesdiary.tableview.model.Cell;
import com.renroza.salesdiary.tableview.model.ColumnHeader;
import com.renroza.salesdiary.tableview.model.RowHeader;

import java.util.List;

/**
 * Holds the data of a report table: its row headers, column headers and one list of cells per row.
 */
public class TableViewModel {
    private Context mContext;
    private List<RowHeader> mRowHeaderList;
    private List<ColumnHeader> mColumnHeaderList;
    private List<List<Cell>> mCellList;

    /**
     * No list is checked or copied, so a null argument is stored as it is and comes back from its
     * getter.
     */
    public TableViewModel(Context context, List<RowHeader> rowHeaderList, List<ColumnHeader> columnHeaderList, List<List<Cell>> cellList) {
        mContext = context;
        mRowHeaderList = rowHeaderList;
        mColumnHeaderList = columnHeaderList;
        mCellList = cellList;
    }

    public List<RowHeader> getRowHeaderList() {
        return mRowHeaderList;
    }

    public List<ColumnHeader> getColumnHeaderList() {
        return mColumnHeaderList;
    }

    public List<List<Cell>> getCellList() {
        return mCellList;
    }
}
