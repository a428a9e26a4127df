/*
 * Adapts a report's model to the TableView library, which asks for a holder for each kind of view
 * and then binds each header or cell item to one. Cells, column headers and row headers all use
 * CellViewHolder with different layouts. Every view-type method returns 0, so each kind has a
 * single type. The corner view is inflated on each call and labelled with the title given to the
 * constructor.
 */
package com.renroza.salesdiary.tableview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.tableview.holder.CellViewHolder;
import com.renroza.salesdiary.tableview.model.Cell;
import com.renroza.salesdiary.tableview.model.ColumnHeader;
import com.renroza.salesdiary.tableview.model.RowHeader;

/**
 * Binds the column headers, row headers and cells of a report's TableViewModel to the table; the
 * corner shows the title of the row header column.
 */
public class TableViewAdapter extends AbstractTableAdapter<ColumnHeader, RowHeader, Cell> {
    private final LayoutInflater mInflater;
    private TableViewModel mTableViewModel;
    private String mTitle;

    public TableViewAdapter(Context context, TableViewModel tableViewModel, String title) {
        super(context);
        mTableViewModel = tableViewModel;
        mTitle = title;
        // Uses the inherited mContext, so this line must come after the super call.
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType) {
        View layout = mInflater.inflate(R.layout.table_view_cell_layout, parent, false);
        return new CellViewHolder(layout);
    }

    /**
     * Column and row positions are ignored, because each cell model is bound by itself through
     * setCell.
     */
    @Override
    public void onBindCellViewHolder(AbstractViewHolder holder, Object cellItemModel, int columnPosition, int rowPosition) {
        ((CellViewHolder) holder).setCell((Cell) cellItemModel);
    }

    @Override
    public AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType) {
        View layout = mInflater.inflate(R.layout.table_view_column_header_layout, parent, false);
        return new CellViewHolder(layout);
    }

    /**
     * Column headers bind through the same setCell as cells, with the model cast to ColumnHeader.
     */
    @Override
    public void onBindColumnHeaderViewHolder(AbstractViewHolder holder, Object columnHeaderItemModel, int columnPosition) {
        ((CellViewHolder) holder).setCell((ColumnHeader) columnHeaderItemModel);
    }

    @Override
    public AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType) {
        View layout = mInflater.inflate(R.layout.table_view_row_header_layout, parent, false);
        return new CellViewHolder(layout);
    }

    @Override
    public void onBindRowHeaderViewHolder(AbstractViewHolder holder, Object rowHeaderItemModel, int rowPosition) {
        ((CellViewHolder) holder).setCell((RowHeader) rowHeaderItemModel);
    }

    @Override
    public View onCreateCornerView() {
        // Inflated with no parent, so the root's layout attributes are not turned into layout
        // params.
        View corner = mInflater.inflate(R.layout.table_view_corner_layout, null);
        ((TextView) corner.findViewById(R.id.cell_data)).setText(mTitle);
        return corner;
    }

    /**
     * One view type for every column means a holder from any column can be reused for any other;
     * the row header and cell methods below do the same.
     */
    @Override
    public int getColumnHeaderItemViewType(int columnPosition) {
        return 0;
    }

    @Override
    public int getRowHeaderItemViewType(int rowPosition) {
        return 0;
    }

    @Override
    public int getCellItemViewType(int columnPosition) {
        return 0;
    }
}
