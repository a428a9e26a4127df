/*
 * Holds the raw lists for a grid: colors label the rows, available sizes label the columns,
 * groupingPriceList carries a value per row, and cellList is the grid of Cells, one inner list per
 * row. The header getters rebuild fresh header models from these lists on every call. Each header
 * id is its index as a string. getCellList flattens the grid into one list.
 */
package com.library.table.tableview;

import android.content.Context;

import com.library.table.tableview.model.Cell;
import com.library.table.tableview.model.ColumnHeader;
import com.library.table.tableview.model.RowHeader;

import java.util.ArrayList;
import java.util.List;

public class TableViewModel {
    private Context mContext;
    /**
     * colors and groupingPriceList are paired by index, so groupingPriceList must be at least as
     * long as colors.
     */
    List<String> colors, availableSizes, variantCode;
    List<List<Cell>> cellList;
    List<Integer> groupingPriceList;
    boolean selectionMode;

    public List<Cell> getCellList() {
        List<Cell> mList = new ArrayList<>();
        // Concatenates rows in order, e.g. [[a, b], [c]] gives [a, b, c]; a null cellList throws
        // NullPointerException.
        for (List<Cell> cells : cellList) {
            mList.addAll(cells);
        }

        return mList;
    }

    public TableViewModel(Context mContext, List<String> colors, List<Integer> groupingPriceList, List<String> availableSizes, List<String> variantCode, List<List<Cell>> cellList, boolean selectionMode) {
        this.mContext = mContext;
        this.colors = colors;
        this.availableSizes = availableSizes;
        this.variantCode = variantCode;
        this.cellList = cellList;
        this.groupingPriceList = groupingPriceList;
        this.selectionMode = selectionMode;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    private List<RowHeader> getSimpleRowHeaderList() {
        List<RowHeader> list = new ArrayList<>();


        for (int i = 0; i < colors.size(); i++) {
            // Row i gets id "i", colors[i] as its data and groupingPriceList[i] as the third
            // argument; e.g. the second color becomes id "1".
            RowHeader header = new RowHeader(String.valueOf(i), colors.get(i), groupingPriceList.get(i), false, null);
            list.add(header);
        }

        return list;
    }

    private List<ColumnHeader> getRandomColumnHeaderList() {

        List<ColumnHeader> list = new ArrayList<>();

        for (int i = 0; i < availableSizes.size(); i++) {
            // Every column header gets 0 as its third argument, and its data comes from the size
            // at the same index.
            ColumnHeader header = new ColumnHeader(String.valueOf(i), availableSizes.get(i), 0, false, null);
            list.add(header);
        }

        return list;
    }

    public List<RowHeader> getRowHeaderList() {
        // Returns a new list each call, so changes to the result do not reach this model.
        return getSimpleRowHeaderList();
    }

    public List<ColumnHeader> getColumnHeaderList() {
        return getRandomColumnHeaderList();
    }

}
