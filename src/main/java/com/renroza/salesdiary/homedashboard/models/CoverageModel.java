/*
 * Plain mutable holder for six integer coverage figures, filled by the constructor and changed
 * through getters and setters. Nothing is validated or derived, so any int, including a negative
 * one, is stored exactly as given.
 */
package com.renroza.salesdiary.homedashboard.models;

public class CoverageModel {
    private int target;
    private int performance;
    private int zeroorders;
    private int nevervisited;
    private int productiveoutlets;
    private int count;

    /**
     * All six parameters are int, so their order matters: target, performance, zeroorders,
     * nevervisited, productiveoutlets, count. Swapping two of them still compiles, and the mistake
     * goes unnoticed.
     */
    public CoverageModel(int target, int performance,int zeroorders,int nevervisited,int productiveoutlets,int count) {
        this.target = target;
        this.performance = performance;
        this.zeroorders = zeroorders;
        this.nevervisited = nevervisited;
        this.productiveoutlets = productiveoutlets;
        this.count = count;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getPerformance() {
        return performance;
    }

    public void setPerformance(int performance) {
        this.performance = performance;
    }
    public int getZeroorders() { return zeroorders; }

    public void setZeroorders(int zeroorders) { this.zeroorders = zeroorders; }

    public int getNevervisited() { return nevervisited; }

    public void setNevervisited(int nevervisited) { this.nevervisited = nevervisited; }

    public int getProductiveoutlets() { return productiveoutlets; }

    public void setProductiveoutlets(int productiveoutlets) { this.productiveoutlets = productiveoutlets; }

    public int getCount() { return count; }

    public void setCount(int count) { this.count = count; }
}
