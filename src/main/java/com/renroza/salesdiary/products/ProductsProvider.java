/*
 * Content provider for products that hands the base OEContentProvider its authority and content
 * URI strings.
 */
package com.renroza.salesdiary.products;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class ProductsProvider extends OEContentProvider {
    static public String AUTHORITY = "com.renroza.salesdiary.products";

    static public String CONTENTURI = "com.renroza.salesdiary.addon.products.ProductsProvider";

    @Override
    public String authority() {
        return AUTHORITY;
    }

    @Override
    public String contentUri() {
        return CONTENTURI;
    }

}
