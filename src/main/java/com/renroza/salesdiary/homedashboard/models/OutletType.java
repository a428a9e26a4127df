/*
 * Mutable holder of eight string figures for one outlet type. Every value, including counts and
 * amounts, is kept as text, so callers must parse them before doing any arithmetic, and a null is
 * stored as is.
 */
package com.renroza.salesdiary.homedashboard.models;

public class OutletType {
    /**
     * All eight fields are String. The accessors for upc and salesPerOutlet are named getUPC,
     * setUPC, getsalesPerOutlet and setsalesPerOutlet, which breaks the pattern the other
     * accessors follow.
     */
    private String typeName,outlets,productive,avgOrder,avgLineSold,sales,upc,salesPerOutlet;

    /**
     * The eight String parameters come in a fixed order: typeName, outlets, productive, avgOrder,
     * avgLineSold, sales, upc, salesPerOutlet. Because every type is the same, passing them in the
     * wrong order compiles silently.
     */
    public OutletType(String typeName,String outlets,String productive,String avgOrder,String avgLineSold,
                      String sales,String upc,String salesPerOutlet) {
        this.typeName = typeName;
        this.outlets = outlets;
        this.productive = productive;
        this.avgOrder = avgOrder;
        this.avgLineSold = avgLineSold;
        this.sales = sales;
        this.upc = upc;
        this.salesPerOutlet = salesPerOutlet;
    }
    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getOutlets() {
        return outlets;
    }

    public void setOutlets(String outlets) {
        this.outlets = outlets;
    }
    public String getUPC() {
        return upc;
    }

    public void setUPC(String upc) {
        this.upc = upc;
    }
    public String getsalesPerOutlet() {
        return salesPerOutlet;
    }

    public void setsalesPerOutlet(String salesPerOutlet) {
        this.salesPerOutlet = salesPerOutlet;
    }
    public String getProductive() {
        return productive;
    }

    public void setProductive(String productive) {
        this.productive = productive;
    }

    public String getSales() {
        return sales;
    }

    public void setSales(String sales) {
        this.sales = sales;
    }

    public String getAvgOrder() {
        return avgOrder;
    }

    public void setAvgOrder(String avgOrder) {
        this.avgOrder = avgOrder;
    }

    public String getAvgLineSold() {
        return avgLineSold;
    }

    public void setAvgLineSold(String avgLineSold) {
        this.avgLineSold = avgLineSold;
    }
}
