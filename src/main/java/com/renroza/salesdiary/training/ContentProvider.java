/*
 * Supplies the authority and content URI strings that the shared OEContentProvider base uses for
 * the training data.
 */
package com.renroza.salesdiary.training;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class ContentProvider extends OEContentProvider {
	
	public static String AUTHORITY = "com.renroza.salesdiary.training";
	public static String CONTENTURI = "com.renroza.salesdiary.training.SaleExpenseProvider";
	@Override
	public String authority() {
		return AUTHORITY;
	}
	
	@Override
	public String contentUri() {
		return CONTENTURI;
	}
	
}
