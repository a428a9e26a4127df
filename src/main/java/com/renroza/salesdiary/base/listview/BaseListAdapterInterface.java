/*
 * Common contract for list adapters that reload their rows and expose an OEFilter.
 */
package com.renroza.salesdiary.base.listview;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public interface BaseListAdapterInterface {

    void setData(List<OEDataRow> dataList) throws Exception;

    OEFilter getOEFilter();

}
