/*
 * Supplies the authority and content URI strings that the OEContentProvider base class asks for
 * through authority() and contentUri().
 */
package com.renroza.salesdiary.master;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class MasterDataProvider extends OEContentProvider{
	
	public static String AUTHORITY  = "com.renroza.salesdiary.master";
	public static String CONTENTURI = "com.renroza.salesdiary.master.MasterDataProvider";
	@Override
	public String authority() {
		return AUTHORITY;
	}
	@Override
	public String contentUri() {
		return CONTENTURI;
	}

}
