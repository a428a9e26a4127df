/*
 * Exposes beat plan data through the app's content provider base by supplying its authority and
 * content URI strings.
 */
package com.renroza.salesdiary.beatplan;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

/**
 * Content-Provider for BeatPlan
 */
public class BeatPlanProvider  extends OEContentProvider {

    public static String CONTENTURI = "com.renroza.salesdiary.beatplan.BeatPlanProvider";
    public static String AUTHORITY = "com.renroza.salesdiary.beatplan";
    @Override
    public String authority() {
        return AUTHORITY;
    }

    @Override
    public String contentUri() {
        return CONTENTURI;
    }
}
