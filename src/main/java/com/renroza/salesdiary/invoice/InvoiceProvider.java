package com.renroza.salesdiary.invoice;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class InvoiceProvider extends OEContentProvider {

	/**
	 * The authority must match the provider authority the app declares. CONTENTURI is this class's
	 * full name.
	 */
	public static String AUTHORITY = "com.renroza.salesdiary.invoice";
	public static String CONTENTURI = "com.renroza.salesdiary.invoice.InvoiceProvider";

	@Override
	public String authority() {
		return AUTHORITY;
	}

	@Override
	public String contentUri() {
		return CONTENTURI;
	}

}
