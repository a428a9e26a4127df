/*
 * Mutable integer target and performance pair for primary sales, stored as given with no
 * validation and no computed achievement.
 */
package com.renroza.salesdiary.homedashboard.models;

public class PrimarySalesModel {
    private int target;
    private int performance;

    /**
     * target comes first, then performance; both are int, so a swap is not caught when compiling.
     */
    public PrimarySalesModel(int target, int performance) {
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
