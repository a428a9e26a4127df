/*
 * Backs the stocks content provider by handing fixed authority and content URI strings to
 * OEContentProvider.
 */
package com.renroza.salesdiary.stocks;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class TerritoryProductProvider extends OEContentProvider {

    public static String AUTHORITY = "com.renroza.salesdiary.stocks";
    public static String CONTENTURI = "com.renroza.salesdiary.stocks.TerritoryProductProvider";

    @Override
    public String authority() {
        return AUTHORITY;
    }

    @Override
    public String contentUri() {
        return CONTENTURI;
    }
}
