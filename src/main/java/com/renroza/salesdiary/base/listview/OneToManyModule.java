/*
 * Callbacks a one-to-many list screen implements: add and delete buttons pass their object name,
 * and records are fetched through a database helper.
 */
package com.renroza.salesdiary.base.listview;

import android.content.Context;
import android.widget.LinearLayout;

import in.renroza.base.orm.OEDBHelper;
import in.renroza.base.orm.OEDataRow;

import java.util.List;

public interface OneToManyModule {
    void onO2MAddButtonclick(String objectName);
    void onO2MDeleteButtonclick(String objectName);
    /**
     * O2MListAdapter.getView calls this for each row and logs any exception, then returning a null
     * view.
     */
    LinearLayout CreateListItemView(Context context, final OEDataRow rowData);
    List<OEDataRow> FetchOneTomanyRecords(OEDBHelper db) throws Exception;
}
