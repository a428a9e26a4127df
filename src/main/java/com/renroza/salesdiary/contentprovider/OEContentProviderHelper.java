/*
 * Supplies the content URI and authority that OEContentProvider reads in onCreate.
 */
package com.renroza.salesdiary.contentprovider;

interface OEContentProviderHelper {
	String contentUri();

	String authority();
}
