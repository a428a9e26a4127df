/*
 * Turns taps on a TableView into short toasts of the tapped view's text. Each of the three click
 * callbacks (cell, column header, row header) passes its holder to showText, and the column and
 * row numbers are ignored. The three long-press callbacks do nothing.
 */
package com.renroza.salesdiary.tableview;

import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.listener.ITableViewListener;
import com.renroza.salesdiary.tableview.holder.CellViewHolder;

/**
 * Taps on a report table: a tapped cell or header shows its full text, which the narrow cells may
 * cut short. Long presses do nothing.
 */
public class TableViewListener implements ITableViewListener {
    /**
     * Kept only so showText has a Context for its toast.
     */
    private TableView mTableView;

    public TableViewListener(TableView tableView) {
        mTableView = tableView;
    }

    private void showText(RecyclerView.ViewHolder holder) {
        // Holders of any other type are skipped without a toast, so a header shows its text only
        // when it is bound through CellViewHolder.
        if (holder instanceof CellViewHolder) {
            Toast.makeText(mTableView.getContext(), ((CellViewHolder) holder).cell_textview.getText(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCellClicked(RecyclerView.ViewHolder cellView, int column, int row) {
        showText(cellView);
    }

    @Override
    public void onCellLongPressed(RecyclerView.ViewHolder cellView, int column, int row) {
    }

    @Override
    public void onColumnHeaderClicked(RecyclerView.ViewHolder columnHeaderView, int column) {
        showText(columnHeaderView);
    }

    @Override
    public void onColumnHeaderLongPressed(RecyclerView.ViewHolder columnHeaderView, int column) {
    }

    @Override
    public void onRowHeaderClicked(RecyclerView.ViewHolder rowHeaderView, int row) {
        showText(rowHeaderView);
    }

    @Override
    public void onRowHeaderLongPressed(RecyclerView.ViewHolder rowHeaderView, int row) {
    }
}
