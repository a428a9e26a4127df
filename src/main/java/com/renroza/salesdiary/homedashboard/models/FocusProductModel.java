/*
 * Mutable pair of integer target and performance values for focus products, stored as passed with
 * no checks and no computed ratio.
 */
package com.renroza.salesdiary.homedashboard.models;

public class FocusProductModel {
    private int target;
    private int performance;

    /**
     * Both parameters are int, so reversing them compiles without error.
     */
    public FocusProductModel(int target, int performance) {
        this.target = target;
        this.performance = performance;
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
}
