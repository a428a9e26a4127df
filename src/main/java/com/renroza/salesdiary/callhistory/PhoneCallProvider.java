/*
 * Exposes phone call data as a content provider by handing OEContentProvider its authority and
 * content URI strings, both held in public static fields.
 */
package com.renroza.salesdiary.callhistory;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class PhoneCallProvider extends OEContentProvider {
    public static String AUTHORITY = "com.renroza.salesdiary.callhistory";
    public static String CONTENTURI = "com.renroza.salesdiary.callhistory.PhoneCallProvider";

    @Override
    public String authority() {
        return AUTHORITY;
    }

    @Override
    public String contentUri() {
        return CONTENTURI;
    }

}
