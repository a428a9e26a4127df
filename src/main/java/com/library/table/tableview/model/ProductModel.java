/*
 * A plain mutable pair of a product variant and a size, read and replaced through getters and
 * setters.
 */
package com.library.table.tableview.model;

/**
 * Holds a product's variant and size.
 */
public class ProductModel {

    /**
     * Neither value is checked, so both may be null or empty.
     */
    String productVariant, productSize;

    public ProductModel(String productVariant, String productSize) {
        this.productVariant = productVariant;
        this.productSize = productSize;
    }

    public String getProductVariant() {
        return productVariant;
    }

    public void setProductVariant(String productVariant) {
        this.productVariant = productVariant;
    }

    public String getProductSize() {
        return productSize;
    }

    public void setProductSize(String productSize) {
        this.productSize = productSize;
    }
}
