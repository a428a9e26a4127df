/*
 * Content provider for beat orders; it hands the base OEContentProvider its authority and
 * content-URI strings through the two overrides.
 */
package com.renroza.salesdiary.beatorders;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class BeatOrdersProvider extends OEContentProvider {
    /**
     * Both strings are public, static and non-final, so other code can read them or reassign them.
     */
    public static String AUTHORITY = "com.renroza.salesdiary.beatorders";
    public static String CONTENTURI = "com.renroza.salesdiary.beatorders.NoOrderProvider";

    public BeatOrdersProvider()
    {
        super();
    }

    @Override
    public String authority() {
        return AUTHORITY;
    }

    @Override
    public String contentUri() {
        return CONTENTURI;
    }
}
