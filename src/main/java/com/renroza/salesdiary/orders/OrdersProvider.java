/*
 * Content provider for orders: it only supplies its authority and content URI string to the shared
 * OEContentProvider base class.
 */
package com.renroza.salesdiary.orders;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class OrdersProvider extends OEContentProvider {
	public static String CONTENTURI="com.renroza.salesdiary.orders.OrdersProvider";
    public static String AUTHORITY = "com.renroza.salesdiary.orders";
    @Override
    public String authority() {
        return AUTHORITY;
    }

	@Override
	public String contentUri() {
		return CONTENTURI;
	}
}
