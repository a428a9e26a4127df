/*
 * Abstract filter taking a key-to-value query; O2MListAdapter's row filter implements it.
 */
package com.renroza.salesdiary.base.listview;

import java.util.Dictionary;

public abstract class OEFilter {
    public abstract void performFiltering(Dictionary<String, Object> filterQuery)throws Exception;
}
