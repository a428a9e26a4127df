/*
 * Registers the inspection content provider under AUTHORITY, the name the inspection list uses to
 * enable and request syncs; all provider behaviour comes from OEContentProvider.
 */
package com.renroza.salesdiary.PartnerInspection;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class PartnerInspectionProvider extends OEContentProvider {

    public static String AUTHORITY = "com.renroza.salesdiary.PartnerInspection";
    public static String CONTENTURI = "com.renroza.salesdiary.retailer.PartnerInspectionProvider";

    public PartnerInspectionProvider() {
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
