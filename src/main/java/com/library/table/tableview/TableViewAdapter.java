/*
 * Connects a TableViewModel to the TableView library's three scrolling areas (cells, column
 * headers and row headers) and to a fixed corner view. The library calls each onCreate method to
 * inflate an XML layout and wrap it in a holder. It then calls the matching onBind method, which
 * casts the item to its model type and passes it to that holder. The product name given at
 * construction is shown in the corner view.
 */
package com.library.table.tableview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.table.R;
import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.library.table.tableview.holder.CellViewHolder;
import com.library.table.tableview.holder.ColumnHeaderViewHolder;
import com.library.table.tableview.holder.RowHeaderViewHolder;
import com.library.table.tableview.model.Cell;
import com.library.table.tableview.model.ColumnHeader;
import com.library.table.tableview.model.RowHeader;

public class TableViewAdapter extends AbstractTableAdapter<ColumnHeader, RowHeader, Cell> {
    private final LayoutInflater mInflater;


    /**
     * Read by both header create methods through its list sizes, so it must be non-null before the
     * library builds the first header holder.
     */
    private TableViewModel mTableViewModel;

    String productName, currencySymbol;

    public TableViewAdapter(Context p_jContext, TableViewModel p_jTableViewModel, String productName, String currencySymbol) {
        super(p_jContext);
        mTableViewModel = p_jTableViewModel;
        // Uses mContext, which the super call has just filled in, so this line has to stay after
        // super().
        mInflater = LayoutInflater.from(mContext);

        this.productName = productName;
        this.currencySymbol = currencySymbol;
    }

    @Override
    public AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType) {
        // Get cell xml layout
        View layout = mInflater.inflate(R.layout.variant_table_cell_layout, parent, false);
        // Overwritten each time a cell holder is created, so it refers only to the container of
        // the most recently created cell.
        layoutBg = layout.findViewById(R.id.cellContainer);
        return new CellViewHolder(layout);
    }


    @Override
    public void onBindCellViewHolder(AbstractViewHolder holder, Object item, int columnPosition, int rowPosition) {
        // Items arrive as Object; the cast throws ClassCastException if the cell list ever holds
        // anything other than Cell.
        Cell cell = (Cell) item;
        CellViewHolder viewHolder = (CellViewHolder) holder;

        // Check availability of cell
        if (cell.isAvailable()) {
            viewHolder.setCell(cell, rowPosition);

            // If not available then mark the cell with a different background
        } else {
            viewHolder.setCell(cell, rowPosition);

            // Change the cell drawable
            viewHolder.cell_textview.setBackground(mContext.getResources().getDrawable(R.drawable.white_rounded));
        }
        // setCell sets an image for only two cases and never clears this white background, so a
        // reused holder could keep the previous cell's image or background; turning recycling off
        // forces a fresh holder per cell.
        viewHolder.setIsRecyclable(false);

    }


    @Override
    public AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType) {
        // Get Column Header xml Layout
        View layout = mInflater.inflate(R.layout.variant_table_column_header_layout, parent, false);
        boolean[] selectionPositions = new boolean[mTableViewModel.availableSizes.size()];
        for (int i = 0; i < mTableViewModel.availableSizes.size(); i++) {
            selectionPositions[i] = false;
        }

        // Create a ColumnHeader ViewHolder
        return new ColumnHeaderViewHolder(layout, getTableView());
    }

    @Override
    public void onBindColumnHeaderViewHolder(AbstractViewHolder holder, Object item, int position) {
        ColumnHeader columnHeader = (ColumnHeader) item;
        ColumnHeaderViewHolder viewHolder = (ColumnHeaderViewHolder) holder;
        viewHolder.setColumnHeader(columnHeader);
    }

    @Override
    public AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType) {
        boolean[] selectionPositions = new boolean[mTableViewModel.cellList.size()];
        for (int i = 0; i < mTableViewModel.cellList.size(); i++) {
            selectionPositions[i] = false;
        }
        // Get row header xml layout
        View layout = mInflater.inflate(R.layout.variant_table_row_header_layout, parent, false);
        // Create a Row Header ViewHolder
        return new RowHeaderViewHolder(layout, getTableView());
    }

    @Override
    public void onBindRowHeaderViewHolder(AbstractViewHolder holder, Object item, int position) {
        RowHeader rowHeader = (RowHeader) item;
        RowHeaderViewHolder viewHolder = (RowHeaderViewHolder) holder;
        // setRowHeader expects a resolved color value, not a resource id
        viewHolder.setRowHeader(rowHeader, mContext.getResources().getColor(R.color.grey));
    }

    @Override
    public View onCreateCornerView() {
        // Get Corner xml layout
        View corner = mInflater.inflate(R.layout.variant_table_corner_layout, null);
        TextView cornorText = corner.findViewById(R.id.cornerText);
        cornorText.setText(productName);
        // A TextView only runs a marquee while selected, if its layout enables one, so long
        // product names can scroll.
        cornorText.setSelected(true);
        return corner;
    }

    @Override
    public int getCellItemViewType(int position) {
        // All cells share a single view type.
        return 0;
    }

    /**
     * A distinct view type per position means the RecyclerView pool never hands a holder built for
     * one column to another column.
     */
    @Override
    public int getColumnHeaderItemViewType(int position) {
        // Each column header gets its own view type.
        return position;
    }

    /**
     * As with column headers, using the position as the type keeps each row's holder tied to that
     * row.
     */
    @Override
    public int getRowHeaderItemViewType(int position) {
        // Each row header gets its own view type.
        return position;
    }

    RelativeLayout layoutBg;

    boolean selectionFlag;

    public void setSelectionFlag(boolean selectionFlag) {
        this.selectionFlag = selectionFlag;
    }
}
