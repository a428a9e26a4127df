/*
 * Unlike the library's TableView, which shows headers and cells in RecyclerViews that recycle
 * their views, this stub puts them in one TableLayout inside nested scroll views and makes and
 * binds every view again on each refresh.
 */
package com.evrencoskun.tableview;

/*
 * Stand-in for com.evrencoskun.tableview.TableView (evrencoskun TableView library, which no
 * registry serves). A grid that scrolls both ways: the adapter's corner view and column headers
 * on the first line, then one line per row header with that row's cells. Columns line up as in a
 * TableLayout. A Filter and a Pagination made on it narrow the rows shown.
 */

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.evrencoskun.tableview.filter.Filter;
import com.evrencoskun.tableview.listener.ITableViewListener;
import com.evrencoskun.tableview.pagination.Pagination;

import java.util.ArrayList;
import java.util.List;

public class TableView extends FrameLayout implements ITableView {
    private final TableLayout mTable;
    private AbstractTableAdapter mAdapter;
    private ITableViewListener mListener;
    private Filter mFilter;
    private Pagination mPagination;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTable = new TableLayout(context);
        HorizontalScrollView horizontal = new HorizontalScrollView(context);
        horizontal.addView(mTable);
        ScrollView vertical = new ScrollView(context);
        vertical.addView(horizontal);
        addView(vertical);
    }

    public void setAdapter(AbstractTableAdapter adapter) {
        mAdapter = adapter;
        adapter.setTableView(this);
        refresh();
    }

    public void setTableViewListener(ITableViewListener listener) {
        mListener = listener;
    }

    public void filter(Filter filter) {
        mFilter = filter;
        refresh();
    }

    public void setPagination(Pagination pagination) {
        mPagination = pagination;
        refresh();
    }

    public int getFilteredRowCount() {
        return filteredRows().size();
    }

    private List<Integer> filteredRows() {
        List<Integer> rows = new ArrayList<>();
        List<List> cells = mAdapter.getCellItems();
        for (int r = 0; r < mAdapter.getRowHeaderItems().size(); r++) {
            if (mFilter == null || (cells != null && r < cells.size() && mFilter.matches(cells.get(r)))) {
                rows.add(r);
            }
        }
        return rows;
    }

    /**
     * Makes and binds every view again from the adapter's items.
     */
    public void refresh() {
        mTable.removeAllViews();
        if (mAdapter == null || mAdapter.getColumnHeaderItems() == null || mAdapter.getRowHeaderItems() == null) {
            return;
        }
        TableRow header = new TableRow(getContext());
        header.addView(mAdapter.onCreateCornerView());
        List<?> columns = mAdapter.getColumnHeaderItems();
        for (int c = 0; c < columns.size(); c++) {
            AbstractViewHolder holder = mAdapter.onCreateColumnHeaderViewHolder(header, mAdapter.getColumnHeaderItemViewType(c));
            mAdapter.onBindColumnHeaderViewHolder(holder, columns.get(c), c);
            listen(holder, c, -1);
            header.addView(holder.itemView);
        }
        mTable.addView(header);

        List<Integer> rows = filteredRows();
        if (mPagination != null) {
            // Page p starts at row (p - 1) * 10 of the filtered rows; with 25 rows, page 3 shows
            // rows 20 to 24, and a page past the end shows none.
            int start = Math.min(rows.size(), (mPagination.getCurrentPage() - 1) * Pagination.ITEMS_PER_PAGE);
            rows = rows.subList(start, Math.min(rows.size(), start + Pagination.ITEMS_PER_PAGE));
        }
        List<List> cells = mAdapter.getCellItems();
        for (int r : rows) {
            TableRow line = new TableRow(getContext());
            AbstractViewHolder holder = mAdapter.onCreateRowHeaderViewHolder(line, mAdapter.getRowHeaderItemViewType(r));
            mAdapter.onBindRowHeaderViewHolder(holder, mAdapter.getRowHeaderItems().get(r), r);
            listen(holder, -1, r);
            line.addView(holder.itemView);
            List<?> rowCells = cells != null && r < cells.size() ? cells.get(r) : new ArrayList<>();
            for (int c = 0; c < rowCells.size(); c++) {
                AbstractViewHolder cell = mAdapter.onCreateCellViewHolder(line, mAdapter.getCellItemViewType(c));
                mAdapter.onBindCellViewHolder(cell, rowCells.get(c), c, r);
                listen(cell, c, r);
                line.addView(cell.itemView);
            }
            mTable.addView(line);
        }
    }

    /**
     * row -1 marks a column header, column -1 a row header.
     */
    private void listen(final AbstractViewHolder holder, final int column, final int row) {
        holder.itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null) {
                    return;
                }
                if (row < 0) {
                    mListener.onColumnHeaderClicked(holder, column);
                } else if (column < 0) {
                    mListener.onRowHeaderClicked(holder, row);
                } else {
                    mListener.onCellClicked(holder, column, row);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener == null) {
                    return false;
                }
                if (row < 0) {
                    mListener.onColumnHeaderLongPressed(holder, column);
                } else if (column < 0) {
                    mListener.onRowHeaderLongPressed(holder, row);
                } else {
                    mListener.onCellLongPressed(holder, column, row);
                }
                return true;
            }
        });
    }
}
