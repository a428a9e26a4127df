package com.evrencoskun.tableview.filter;

/*
 * Stand-in for com.evrencoskun.tableview.filter.Filter (evrencoskun TableView library, which no
 * registry serves). The table keeps the rows with a cell whose keyword contains the filter text,
 * ignoring case; an empty text keeps every row.
 */

import com.evrencoskun.tableview.TableView;

import java.util.List;
import java.util.Locale;

public class Filter {
    private final TableView mTableView;
    private String mText = "";

    public Filter(TableView tableView) {
        mTableView = tableView;
    }

    public void set(String filter) {
        mText = filter.toLowerCase(Locale.ROOT);
        mTableView.filter(this);
    }

    public boolean matches(List<?> rowCells) {
        if (mText.isEmpty()) {
            return true;
        }
        for (Object cell : rowCells) {
            String keyword = cell instanceof IFilterableModel ? ((IFilterableModel) cell).getFilterableKeyword() : String.valueOf(cell);
            if (keyword != null && keyword.toLowerCase(Locale.ROOT).contains(mText)) {
                return true;
            }
        }
        return false;
    }
}
