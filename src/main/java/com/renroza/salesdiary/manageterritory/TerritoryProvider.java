/*
 * Registers the territory content provider by giving its authority and content URI strings to the
 * OEContentProvider base class.
 */
package com.renroza.salesdiary.manageterritory;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class TerritoryProvider extends OEContentProvider {

    public static String AUTHORITY = "com.renroza.salesdiary.manageterritory";
    public static String CONTENTURI = "com.renroza.salesdiary.manageterritory.TerritoryProvider";

    @Override
    public String authority() {
        return AUTHORITY;
    }

    @Override
    public String contentUri() {
        return CONTENTURI;
    }

}
