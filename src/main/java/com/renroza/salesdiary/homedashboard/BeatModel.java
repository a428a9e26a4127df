/*
 * Holds one beat's figures for the home dashboard as plain values: four text fields, a set of
 * visit, order and green-call counts, two float averages, plan, schedule and territory ids, a date
 * string, a status flag and a related OEDataRow. The constructor sets every field in one call.
 * After that, each field except lastSchedule can be read and replaced through its getter and
 * setter. The class does not check, derive or recompute anything, so totals and averages stay
 * exactly as the caller supplied them, even after a related count is changed through a setter.
 */
package com.renroza.salesdiary.homedashboard;

import in.renroza.base.orm.OEDataRow;

public class BeatModel{
    private String beatName;
    private String beatClass;
    private String beatAddress;
    private String beatDistributor;
    /**
     * All thirteen counts and ids share one int declaration, so each one defaults to 0 until the
     * constructor assigns it. No setter checks the ranges, so negative values or values that do
     * not add up to total are stored as given.
     */
    private int visited,zeroOrders,productiveCall,notVisited,target,performance,total,greenOrderCount,greenLinecall,totalGreenCall,beatPlanID,beatScheduleID,territoryID;
    /**
     * These averages are taken as supplied and are never recomputed from the count fields, so
     * updating visited or total through a setter leaves them unchanged.
     */
    private float avgBillValue,avgLinePerBill;
    /**
     * This field has package access and no setter, so only the constructor or code in this package
     * can assign it, and it may be null when no row is passed.
     */
    OEDataRow lastSchedule = null;
    private boolean beatStatus;
    /**
     * The date is kept as a string with no parsing, so its format depends entirely on the caller.
     */
    private String beatDate;

    /**
     * The argument order does not follow the field order: avgBillValue comes between
     * greenOrderCount and greenLinecall, and beatDate comes between beatScheduleID and
     * territoryID. Because an int widens to float, passing a count where a float average belongs
     * still compiles, so check the positions when adding arguments.
     */
    public BeatModel(String beatName, String beatClass, String beatAddress, String beatDistributor, int visited, int zeroOrders, int productiveCall, int notVisited, int target, int performance, int total, int greenOrderCount, float avgBillValue, int greenLinecall, float avgLinePerBill, int totalGreenCall, int beatPlanID,int beatScheduleID, String beatDate,int territoryID,boolean beatStatus,OEDataRow lastSchedule) {
        this.beatName = beatName;
        this.beatClass = beatClass;
        this.beatAddress = beatAddress;
        this.beatDistributor = beatDistributor;
        this.visited = visited;
        this.zeroOrders = zeroOrders;
        this.productiveCall = productiveCall;
        this.notVisited = notVisited;
        this.target = target;
        this.performance = performance;
        this.total = total;
        this.greenOrderCount = greenOrderCount;
        this.avgBillValue = avgBillValue;
        this.greenLinecall = greenLinecall;
        this.avgLinePerBill = avgLinePerBill;
        this.totalGreenCall = totalGreenCall;
        this.beatPlanID = beatPlanID;
        this.beatScheduleID = beatScheduleID;
        this.beatDate=beatDate;
        this.territoryID=territoryID;
        this.beatStatus=beatStatus;
        this.lastSchedule=lastSchedule;
    }

    public String getBeatName() {
        return beatName;
    }

    public void setBeatName(String beatName) {
        this.beatName = beatName;
    }

    public String getBeatClass() {
        return beatClass;
    }

    public void setBeatClass(String beatClass) {
        this.beatClass = beatClass;
    }

    public String getBeatAddress() {
        return beatAddress;
    }

    public void setBeatAddress(String beatAddress) {
        this.beatAddress = beatAddress;
    }

    public String getBeatDistributor() {
        return beatDistributor;
    }

    public void setBeatDistributor(String beatDistributor) {
        this.beatDistributor = beatDistributor;
    }

    public int getVisited() {
        return visited;
    }
    /**
     * This returns the stored row reference itself, so changes made to the returned row are also
     * seen through this model.
     */
    public OEDataRow getLastSchedule() {
        return lastSchedule;
    }

    public void setVisited(int visited) {
        this.visited = visited;
    }

    public int getZeroOrders() {
        return zeroOrders;
    }

    public void setZeroOrders(int zeroOrders) {
        this.zeroOrders = zeroOrders;
    }

    public int getProductiveCall() {
        return productiveCall;
    }

    public void setProductiveCall(int productiveCall) {
        this.productiveCall = productiveCall;
    }

    public int getNotVisited() {
        return notVisited;
    }

    public void setNotVisited(int notVisited) {
        this.notVisited = notVisited;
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

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getGreenOrderCount() {
        return greenOrderCount;
    }

    public void setGreenOrderCount(int greenOrderCount) {
        this.greenOrderCount = greenOrderCount;
    }

    public float getAvgBillValue() {
        return avgBillValue;
    }

    public void setAvgBillValue(float avgBillValue) {
        this.avgBillValue = avgBillValue;
    }

    public int getGreenLinecall() {
        return greenLinecall;
    }

    public void setGreenLinecall(int greenLinecall) {
        this.greenLinecall = greenLinecall;
    }

    public float getAvgLinePerBill() {
        return avgLinePerBill;
    }

    public void setAvgLinePerBill(float avgLinePerBill) {
        this.avgLinePerBill = avgLinePerBill;
    }

    public int getTotalGreenCall() {
        return totalGreenCall;
    }

    public void setTotalGreenCall(int totalGreenCall) {
        this.totalGreenCall = totalGreenCall;
    }

    public int getBeatPlanID() {
        return beatPlanID;
    }

    public void setBeatPlanID(int beatPlanID) {
        this.beatPlanID = beatPlanID;
    }

    public int getBeatScheduleID() {
        return beatScheduleID;
    }

    public void setBeatScheduleID(int beatScheduleID) {
        this.beatScheduleID = beatScheduleID;
    }

    public String getBeatDate() {
        return beatDate;
    }

    public void setBeatDate(String beatDate) {
        this.beatDate = beatDate;
    }

    public int getTerritoryID() {
        return territoryID;
    }

    public void setTerritoryID(int territoryID) {
        this.territoryID = territoryID;
    }

    /**
     * This boolean getter uses the is-prefix; the matching setter below replaces the flag with no
     * other effect.
     */
    public boolean isBeatStatus() {
        return beatStatus;
    }

    public void setBeatStatus(boolean beatStatus) {
        this.beatStatus = beatStatus;
    }


}
