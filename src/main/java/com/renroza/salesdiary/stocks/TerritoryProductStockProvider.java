/*
 * Content provider whose authority TerritoryProductStockList passes to setSync, with this class's
 * canonical name as its content URI.
 */
package com.renroza.salesdiary.stocks;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class TerritoryProductStockProvider extends OEContentProvider {

	public static  String AUTHORITY = "com.renroza.salesdiary.stocks";

    public static String CONTENTURI = TerritoryProductStockProvider.class.getCanonicalName();
	
	@Override
	public String authority() {
		return AUTHORITY;
	}

	@Override
	public String contentUri() {
		return CONTENTURI;
	}
}
