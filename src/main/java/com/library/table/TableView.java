package com.library.table;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The variant table. It is the evrencoskun TableView under this package's name, which the audit
 * screens and their layouts use.
 */
public class TableView extends com.evrencoskun.tableview.TableView {

    public TableView(Context context) {
        super(context);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
