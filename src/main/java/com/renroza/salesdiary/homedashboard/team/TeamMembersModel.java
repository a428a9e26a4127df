/*
 * Holds one team member's report figures for a single date range as a mutable data object.
 * TeamMembers builds one per query row through the long positional constructor and passes the list
 * to MemberAdapter. Several parameters are stored under other names, for example mt into
 * monthlyTarget and secondary_target into secondaryTarget. Many fields have only a getter, and ruq
 * is final.
 */
package com.renroza.salesdiary.homedashboard.team;

public class TeamMembersModel {
    private String memberName;
    private String phoneNo;
    private int secondarySalesPerformance;
    private int secondarySalesTarget;
    private int primarySalesPerformance;
    private int primarysalesTarget;
    private int totalOutlets;
    private int coveredOutlets;
    /**
     * teamMembers is not a constructor parameter, so it stays 0 until setTeamMembers is called.
     */
    private int teamMembers;
    private int distributors;
    private int beats;
    private int newOutlets;
    private int scheduleDays;
    /**
     * Holds the role name from the LEFT JOIN on res_role, so it is null for a user with no
     * matching role.
     */
    private String level;
    private String frequency;
    private int memberId;
    private int retailerCount;
    /**
     * Filled with the user_datas column text by TeamMembers.
     */
    private String profilePic;
    private int teamid;
    private int gcc;
    private int present;
    private int leave;
    private int absent;
    private int weekly_off;
    private int total_working_days;
    private int src;
    private int pc;
    private int nv;
    private int focus_target;
    private int focus_achieved_value;
    private int focus_achieved_qty;
    private int sq;
    private int uo;
    /**
     * The boxed Double fields are set from primitive doubles in the constructor, so they are
     * non-null unless code in this package assigns null to them directly.
     */
    Double uoq;
    private int monthlyTarget;

    /**
     * Final with no setter; getRUQ boxes it into a new Double value on each call.
     */
    private final double ruq;
    Double usruq;
    Double faruq;
    Double ftruq;
    /**
     * Attendance coordinates taken from the users table with getDouble.
     */
    double att_lat;
    double att_long;

    /**
     * Tertiary target and achievement, set from the constructor and changeable through their
     * setters.
     */
    int ter_target, ter_ach;

    /**
     * Holds the secondary_target column; it is separate from secondarySalesTarget, which holds the
     * st column.
     */
    int secondaryTarget;


    /**
     * Every argument is positional and many neighbours share the int type, so swapping two
     * compiles without error. Some names differ from their fields: weeklyoff fills weekly_off,
     * totaw_working_days fills total_working_days, and mt fills monthlyTarget. focus_achieved_qty
     * comes before focus_achieved_value here, the reverse of the field order. The constructor is
     * package-private, so only classes in this package can create instances.
     */
    TeamMembersModel(String memberName, String phoneNo, int secondarySalesPerformance, int secondarySalesTarget,
                     int primarySalesPerformance, int primarysalesTarget, int totalOutlets, int coveredOutlets,
                     int distributors, int beats, int newOutlets, int scheduleDays, String level, String frequency,
                     int memberId, int retailerCount, String profilePic, int teamid,
                     int gcc, int present, int leave, int absent, int weeklyoff, int totaw_working_days, int src, int pc, int nv,
                     int focus_target, int focus_achieved_qty, int focus_achieved_value, int sq, int uo, double uoq, double ruq, double usruq,
                     double faruq, double ftruq, int mt, double att_lat, double att_long, int ter_target, int ter_ach, int secondary_target) {
        this.memberName = memberName;
        this.phoneNo = phoneNo;
        this.secondarySalesPerformance = secondarySalesPerformance;
        this.secondarySalesTarget = secondarySalesTarget;
        this.primarySalesPerformance = primarySalesPerformance;
        this.primarysalesTarget = primarysalesTarget;
        this.totalOutlets = totalOutlets;
        this.coveredOutlets = coveredOutlets;
        this.distributors = distributors;
        this.beats = beats;
        this.newOutlets = newOutlets;
        this.scheduleDays = scheduleDays;
        this.level = level;
        this.frequency = frequency;
        this.memberId = memberId;
        this.retailerCount = retailerCount;
        this.profilePic = profilePic;
        this.teamid = teamid;
        this.gcc = gcc;
        this.present = present;
        this.leave = leave;
        this.absent = absent;
        this.weekly_off = weeklyoff;
        this.total_working_days = totaw_working_days;
        this.src = src;
        this.pc = pc;
        this.nv = nv;
        this.focus_target = focus_target;
        this.focus_achieved_qty = focus_achieved_qty;
        this.focus_achieved_value = focus_achieved_value;
        this.sq = sq;
        this.uo = uo;
        this.uoq = uoq;
        this.ruq = ruq;
        this.usruq = usruq;
        this.faruq = faruq;
        this.ftruq = ftruq;
        this.monthlyTarget = mt;
        this.att_lat = att_lat;
        this.att_long = att_long;
        this.ter_target = ter_target;
        this.ter_ach = ter_ach;
        this.secondaryTarget = secondary_target;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getTerTarget() {
        return ter_target;
    }

    public int getTerAch() {
        return ter_ach;
    }

    public void setTerTarget(int ter_target) {
        this.ter_target = ter_target;
    }
    /**
     * Returns secondaryTarget, not secondarySalesTarget; the two getters return different query
     * columns.
     */
    public int getSecondaryTarget() {
        return secondaryTarget;
    }

    public void setSecondaryTarget(int secondaryTarget) {
        this.secondaryTarget = secondaryTarget;
    }

    public void setTerAch(int ter_ach) {
        this.ter_ach = ter_ach;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public double getAtt_lat() {
        return att_lat;
    }

    public void setAtt_lat(double att_lat) {
        this.att_lat = att_lat;
    }

    public double getAtt_long() {
        return att_long;
    }

    public void setAtt_long(double att_long) {
        this.att_long = att_long;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }


    public int getSecondarySalesPerformance() {
        return secondarySalesPerformance;
    }

    public void setSecondarySalesPerformance(int secondarySalesPerformance) {
        this.secondarySalesPerformance = secondarySalesPerformance;
    }

    /**
     * Returns the second constructor argument, which TeamMembers fills from the st column.
     */
    public int getSecondarySalesTarget() {
        return secondarySalesTarget;
    }

    public void setSecondarySalesTarget(int secondarySalesTarget) {
        this.secondarySalesTarget = secondarySalesTarget;
    }

    public int getPrimarySalesPerformance() {
        return primarySalesPerformance;
    }

    public void setPrimarySalesPerformance(int primarySalesPerformance) {
        this.primarySalesPerformance = primarySalesPerformance;
    }

    public int getPrimarysalesTarget() {
        return primarysalesTarget;
    }

    public void setPrimarysalesTarget(int primarysalesTarget) {
        this.primarysalesTarget = primarysalesTarget;
    }

    public int getTotalOutlets() {
        return totalOutlets;
    }

    public void setTotalOutlets(int totalOutlets) {
        this.totalOutlets = totalOutlets;
    }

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

    public int getNewOutlets() {
        return newOutlets;
    }

    public void setNewOutlets(int newOutlets) {
        this.newOutlets = newOutlets;
    }

    public int getScheduleDays() {
        return scheduleDays;
    }

    public void setScheduleDays(int scheduleDays) {
        this.scheduleDays = scheduleDays;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    /**
     * Filled from the total_outlets value that TeamMembers reads at column index 14.
     */
    public int getRetailerCount() {
        return retailerCount;
    }

    public void setRetailerCount(int retailerCount) {
        this.retailerCount = retailerCount;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public int getTeamid() {
        return teamid;
    }

    public void setTeamid(int teamid) {
        this.teamid = teamid;
    }

    public int getGcc() {
        return gcc;
    }

    public int getPresent() {
        return present;
    }

    public int getLeave() {
        return leave;
    }

    public int getAbsent() {
        return absent;
    }

    public int getWeeklyOff() {
        return weekly_off;
    }

    public int getTotal_working_days() {
        return total_working_days;
    }

    public int getSrc() {
        return src;
    }

    public int getPc() {
        return pc;
    }

    public int getNv() {
        return nv;
    }

    public int getFocusTarget() {
        return focus_target;
    }

    public int getFocusAchievedQty() {
        return focus_achieved_qty;
    }

    public int getFocusAchievedValue() {
        return focus_achieved_value;
    }

    /**
     * Returns the sq field, which TeamMembers fills from the mr.sq column.
     */
    public int getScheduledQty() {
        return sq;
    }

    /**
     * Returns uo, the mr.uo column; the matching quantity comes from getUnschQty, backed by uoq.
     */
    public int getUnSchOrder() {
        return uo;
    }

    /**
     * Returns the boxed field itself, so unboxing it throws a NullPointerException only if code in
     * this package has set the field to null.
     */
    public Double getUnschQty() {
        return uoq;
    }

    public Double getRUQ() {
        return ruq;
    }

    /**
     * Backed by usruq, which TeamMembers fills from the mr.usruq column through its local usrq.
     */
    public Double getUsruq() {
        return usruq;
    }

    public Double getFaruq() {
        return faruq;
    }

    public Double getFtruq() {
        return ftruq;
    }

    /**
     * monthlyTarget comes from the mt constructor argument and has no setter.
     */
    public int getMonthlyTarget() {
        return monthlyTarget;
    }
}
