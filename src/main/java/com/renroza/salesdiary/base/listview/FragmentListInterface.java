/*
 * Contract for a fragment that backs a list: it builds each row's view from a data row, handles
 * child clicks and group expansion, and syncs its page.
 */
package com.renroza.salesdiary.base.listview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import in.renroza.base.orm.OEDataRow;

public interface FragmentListInterface {
    public Boolean isMainModule();
    public void OnChildItemClickedEvent(final OEDataRow rowData) throws Exception;
    public LinearLayout CreateListItemView(Context context, final OEDataRow rowData, final View currentView) throws Exception;
    public void PerformPageSync(final Context context);
    public void OnGroupExpandListenerEvent(OEGroup oeGroup);
}
