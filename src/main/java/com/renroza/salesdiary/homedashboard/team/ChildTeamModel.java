/*
 * Row holder for one team or member in a team dashboard list. It combines sales figures held as
 * long, counts held as int, and level, frequency and hierarchy strings. The constructor fills most
 * fields, but totalOutlets, coveredOutlets and newRetailerCount are not constructor parameters, so
 * they stay 0 until their setters are called. total_working_days and src have getters but no
 * setters.
 */
package com.renroza.salesdiary.homedashboard.team;

public class ChildTeamModel {
    private String teamName;
    private String phoneNo;
    /**
     * The sales performance and target fields are long, but the primary setters further down take
     * int, so primary values outside int range can only arrive through the constructor.
     */
    private long secondarySalesPerformance;
    private long secondarySalesTarget;
    private long primarySalesPerformance;
    private long primarysalesTarget;
    private int totalOutlets;
    private int coveredOutlets;
    private int teamMembers;
    private int distributors;
    private int beats;
    private int childTeam;
    /**
     * These four share one declaration; of them, newRetailerCount alone is not assigned by the
     * constructor and defaults to 0.
     */
    private int visited,scheduleDays,teamid,newRetailerCount;
    private String level;
    private String frequency;
    private String hirarchy;
    private int retailerCount;
    private int userId;
    /**
     * Read through getTotalWorkingDays; with no setter, it keeps the value passed to the
     * constructor.
     */
    private int total_working_days;

    /**
     * Returns src, which the constructor sets from its last argument.
     */
    public int getSrc() {
        return src;
    }
    /**
     * Has no access modifier, so classes in this package can write it directly; code outside the
     * package can only read it through getSrc.
     */
    int src;

    /**
     * Twenty parameters mixing String, long and int, and positions must match exactly. For
     * example, visited comes right after primarysalesTarget and before teamMembers. The run of
     * adjacent int arguments (teamMembers, distributors, beats, childTeam, scheduleDays, teamid)
     * would swap silently if reordered.
     */
    public ChildTeamModel(String teamName,String phoneNo,long secondarySalesPerformance,long secondarySalesTarget,long primarySalesPerformance,long primarysalesTarget,
                          int visited,int teamMembers,int distributors,int beats,int childTeam,int scheduleDays,int teamid,String level,String frequency,String hirarchy,int retailerCount
    ,int userId,int total_working_days,int src) {
        this.teamName = teamName;
        this.phoneNo = phoneNo;
        this.secondarySalesPerformance = secondarySalesPerformance;
        this.secondarySalesTarget = secondarySalesTarget;
        this.primarySalesPerformance = primarySalesPerformance;
        this.primarysalesTarget = primarysalesTarget;
        this.visited = visited;
        this.teamMembers = teamMembers;
        this.distributors = distributors;
        this.beats = beats;
        this.childTeam = childTeam;
        this.scheduleDays = scheduleDays;
        this.teamid = teamid;
        this.level = level;
        this.frequency = frequency;
        this.hirarchy = hirarchy;
        this.retailerCount = retailerCount;
        this.userId = userId;
        this.total_working_days = total_working_days;
        this.src = src;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public long getSecondarySalesPerformance() {
        return secondarySalesPerformance;
    }

    public void setSecondarySalesPerformance(long secondarySalesPerformance) {
        this.secondarySalesPerformance = secondarySalesPerformance;
    }

    public long getSecondarySalesTarget() {
        return secondarySalesTarget;
    }

    public void setSecondarySalesTarget(long secondarySalesTarget) {
        this.secondarySalesTarget = secondarySalesTarget;
    }

    public long getPrimarySalesPerformance() {
        return primarySalesPerformance;
    }

    /**
     * Takes int although the field is long, so the argument is widened on assignment; a caller
     * holding a long must narrow it before passing it.
     */
    public void setPrimarySalesPerformance(int primarySalesPerformance) {
        this.primarySalesPerformance = primarySalesPerformance;
    }

    public long getPrimarysalesTarget() {
        return primarysalesTarget;
    }

    /**
     * Widens an int into the long field, the same way setPrimarySalesPerformance does.
     */
    public void setPrimarysalesTarget(int primarysalesTarget) {
        this.primarysalesTarget = primarysalesTarget;
    }

    /**
     * totalOutlets has no constructor parameter, so this returns 0 unless setTotalOutlets has been
     * called.
     */
    public int getTotalOutlets() {
        return totalOutlets;
    }

    public void setTotalOutlets(int totalOutlets) {
        this.totalOutlets = totalOutlets;
    }

    /**
     * coveredOutlets is likewise 0 until setCoveredOutlets is called.
     */
    public int getCoveredOutlets() {
        return coveredOutlets;
    }

    public void setCoveredOutlets(int coveredOutlets) {
        this.coveredOutlets = coveredOutlets;
    }

    public int getTeamMembers() {
        return teamMembers;
    }

    public void setTeamMembers(int teamMembers) {
        this.teamMembers = teamMembers;
    }

    public int getDistributors() {
        return distributors;
    }

    public void setDistributors(int distributors) {
        this.distributors = distributors;
    }

    public int getBeats() {
        return beats;
    }

    public void setBeats(int beats) {
        this.beats = beats;
    }

    public int getChildTeam() {
        return childTeam;
    }

    public void setChildTeam(int childTeam) {
        this.childTeam = childTeam;
    }

    public int getVisited() { return visited; }

    public void setVisited(int visited) { this.visited = visited; }

    public int getTeamid() { return teamid; }

    public void setTeamid(int teamid) { this.teamid = teamid; }

    public int getScheduleDays() { return scheduleDays; }

    public void setScheduleDays(int scheduleDays) { this.scheduleDays = scheduleDays; }

    /**
     * Returns 0 unless setNewRetailerCount has been called, since the constructor leaves this
     * field unset.
     */
    public int getNewRetailerCount() { return newRetailerCount; }

    public void setNewRetailerCount(int newRetailerCount) { this.newRetailerCount = newRetailerCount; }

    public String getLevel() { return level; }

    public void setLevel(String level) { this.level = level; }

    public String getFrequency() { return frequency; }

    public void setFrequency(String frequency) { this.frequency = frequency; }

    public String getHirarchy() { return hirarchy; }

    public void setHirarchy(String hirarchy) { this.hirarchy = hirarchy; }

    public int getRetailerCount() { return retailerCount; }

    public void setRetailerCount(int retailerCount) { this.retailerCount = retailerCount; }

    public int getUserId() { return userId; }

    public void setUserId(int userId) { this.userId = userId; }

    public int getTotalWorkingDays() { return total_working_days; }
}
