package com.evrencoskun.tableview.pagination;

/*
 * Stand-in for com.evrencoskun.tableview.pagination.Pagination (evrencoskun TableView library,
 * which no registry serves). Once made, the table shows one page of ITEMS_PER_PAGE rows (after
 * filtering), starting at page 1.
 */

import com.evrencoskun.tableview.TableView;

public class Pagination {
    public static final int ITEMS_PER_PAGE = 10;

    private final TableView mTableView;
    private int mCurrentPage = 1;

    public interface OnTableViewPageTurnedListener {
        void onPageTurned(int numItems, int itemsCurrentStart, int itemsCurrentEnd);
    }

    public Pagination(TableView tableView) {
        mTableView = tableView;
        tableView.setPagination(this);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPageCount() {
        return Math.max(1, (mTableView.getFilteredRowCount() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
    }
}
