/*
 * Supplies the sales team content provider's authority and content URI strings to the
 * OEContentProvider base class.
 */
package com.renroza.salesdiary.salesteam;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class SalesTeamProvider extends OEContentProvider {

	public static String AUTHORITY = "com.renroza.salesdiary.salesteam";
	public static String CONTENTURI = "com.renroza.salesdiary.salesteam.SalesTeamProvider";
	
	@Override
	public String authority() {
		return AUTHORITY;
	}

	@Override
	public String contentUri() {
		return CONTENTURI;
	}

}
