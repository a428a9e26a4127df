/*
 * Exposes the request data through the base content provider under a fixed authority, which
 * PopMerchandiseList passes when it asks the main activity for a sync.
 */
package com.renroza.salesdiary.popmerchandise;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class PopRequestProvider extends OEContentProvider {
    public static String AUTHORITY = "com.renroza.salesdiary.merchandise";

    @Override
    public String authority() {
        return AUTHORITY;
    }

    public static String CONTENTURI = "com.renroza.salesdiary.merchandise.PopRequestProvider";

    @Override
    public String contentUri() {
        return CONTENTURI;
    }

}
