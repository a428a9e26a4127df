/*
 * Holds integer secondary-sales figures (target, performance, unplanned orders, a count and an
 * overall target), all set by the constructor and stored without checks.
 */
package com.renroza.salesdiary.homedashboard.models;

public class SecondarySalesModel {
    private int target;
    private int performance;
    private int unplannedorders;
    private int count;
    /**
     * overAllTarget has a getter but no setter, so only the constructor can set it.
     */
    private int overAllTarget;

    /**
     * The five int parameters are ordered target, performance, unplannedorders, count,
     * overAllTarget; a misordered call still compiles.
     */
    public SecondarySalesModel(int target, int performance,int unplannedorders,int count,int overAllTarget) {
        this.target = target;
        this.performance = performance;
        this.unplannedorders = unplannedorders;
        this.count = count;
        this.overAllTarget = overAllTarget;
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

    public int getUnplannedorders() { return unplannedorders; }

    public void setUnplannedorders(int unplannedorders) { this.unplannedorders = unplannedorders; }

    public int getCount() { return count; }

    public int getOverAllTarget() { return overAllTarget; }

    public void setCount(int count) { this.count = count; }
}
